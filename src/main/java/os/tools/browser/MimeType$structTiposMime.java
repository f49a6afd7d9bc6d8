package os.tools.browser;

import android.graphics.Bitmap;

import os.tools.utils.Bitmaps;
import os.tools.utils.Bitmaps$Sizes;

class MimeType$structTiposMime {
	MimeType$TiposMime Tipo;
	String Mime;
	private boolean englobaMultiple = false;
	private Bitmap linkIcon;
	private Bitmap icon;

	MimeType$structTiposMime(MimeType$TiposMime llamado, String buscaMime) {
		Tipo = llamado;
		Mime = buscaMime;
		if (Mime.endsWith("*")) {
			englobaMultiple = true;
			Mime = Mime.substring(0, Mime.indexOf('*'));
		}
		linkIcon = null;
		icon = null;
	}

	/**
	 * The icon is scaled to the DPI32 zoom size and its link variant is derived once, here. With
	 * the two-argument constructor both icons stay null.
	 */
	private MimeType$structTiposMime(MimeType$TiposMime llamado, String buscaMime, int mimeIcono) {
		this(llamado, buscaMime);
		icon = Bitmaps.getZoomSquaredBitmapResource(mimeIcono, Bitmaps$Sizes.DPI32);
		linkIcon = Bitmaps.convertToLink(icon);
	}

	public boolean engloba(String otroMime) {
		if (englobaMultiple)
			return otroMime.startsWith(Mime);
		else
			return otroMime.equals(Mime);
	}

	public Bitmap getIcon(boolean esLink) {
		if (esLink)
			return linkIcon;
		return icon;
	}
}
