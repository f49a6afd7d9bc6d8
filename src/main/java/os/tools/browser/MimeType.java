package os.tools.browser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.HashMap;

import os.tools.scriptmanager.R;
import os.tools.utils.Bitmaps;

public class MimeType {

	private static final ExtensionMimeMap extensionMimeMap = new ExtensionMimeMap();
	private static structTiposMime[] tipos = null;
	private static Bitmap unknownIcon = null;
	/** Per extension: whether an app views it, and that app's icon. */
	private static final HashMap<String, ExtIconPair> extIcons = new HashMap<String, ExtIconPair>();

	/**
	 * Built on first use, when the application context that Bitmaps reads is there. Entries made
	 * with two arguments take the icon of the first entry of their kind.
	 */
	private static synchronized structTiposMime[] getTipos() {
		if (tipos == null) {
			tipos = new structTiposMime[] {
				new structTiposMime(TiposMime.T_FOLDER, "inode/directory", R.drawable.file_folder),
				new structTiposMime(TiposMime.T_SCRIPT, "text/x-shellscript", R.drawable.script),
				new structTiposMime(TiposMime.T_ELF, "application/x-executable", R.drawable.mime_elf),
				new structTiposMime(TiposMime.T_ELF, "application/x-sharedlib"),
				new structTiposMime(TiposMime.T_APK, "application/apk", R.drawable.mime_apk),
				new structTiposMime(TiposMime.T_AUDIO, "audio/*", R.drawable.mime_audio),
				new structTiposMime(TiposMime.T_IMAGE, "image/*", R.drawable.mime_image),
				new structTiposMime(TiposMime.T_VIDEO, "video/*", R.drawable.mime_video),
				new structTiposMime(TiposMime.T_COMPRESS, "SMWPRcompressed/*", R.drawable.mime_compress),
				new structTiposMime(TiposMime.T_COMPRESS, "application/zip"),
			};
			unknownIcon = Bitmaps.getZoomSquaredBitmapResource(R.drawable.mime_unknown, Bitmaps.Sizes.DPI32);
		}
		return tipos;
	}

	private static structTiposMime find(String mime) {
		for (structTiposMime s : getTipos()) {
			if (s.engloba(mime))
				return s;
		}
		return null;
	}

	/** The MIME type the extension stands for, or "UNK". */
	public static String getExtensionMimetype(Fileroot f) {
		String mime = (String) extensionMimeMap.get(f.getextension());
		return mime == null ? "UNK" : mime;
	}

	/**
	 * The kind of f. A MIME type not yet looked at is read now; one not recognised is taken from
	 * the extension.
	 */
	public static TiposMime getType(Fileroot f) {
		if (f.isDirectory())
			return TiposMime.T_FOLDER;
		synchronized (f) {
			if (f.getMime().equals("UND") && f instanceof FilerootAux)
				f.reload();
		}
		String mime = f.getMime();
		if (mime.equals("UND") || mime.equals("UNK"))
			mime = getExtensionMimetype(f);
		structTiposMime s = find(mime);
		return s == null ? TiposMime.T_UNKNOWN : s.Tipo;
	}

	/**
	 * The type to hand to other apps: the one read from the file when it is a real one, else the
	 * one Android gives the extension; null when neither is known.
	 */
	public static String getAndroidMimetype(Fileroot f) {
		String mime = f.getMime();
		if (mime.indexOf('/') < 0 || mime.indexOf('*') >= 0 || mime.startsWith("inode/") || mime.equals("application/apk"))
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.getextension().toLowerCase());
		return mime;
	}

	private static ExtIconPair getExtIconPair(Context context, Fileroot f) {
		getTipos();
		String ext = f.getextension().toLowerCase();
		synchronized (extIcons) {
			ExtIconPair p = extIcons.get(ext);
			if (p == null) {
				p = new ExtIconPair();
				p.ext = ext;
				p.icon = unknownIcon;
				String mime = getAndroidMimetype(f);
				if (mime != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.parse(f.getEncodedPath()), mime);
					PackageManager pm = context.getPackageManager();
					ResolveInfo ri = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
					p.hasApp = ri != null;
					if (ri != null) {
						Drawable d = ri.loadIcon(pm);
						if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0)
							p.icon = Bitmaps.getZoomSquaredBitmap(Bitmaps.drawableToBitmap(d), Bitmaps.Sizes.DPI32);
					}
				}
				p.linkicon = Bitmaps.convertToLink(p.icon);
				extIcons.put(ext, p);
			}
			return p;
		}
	}

	/** Whether some app views files with the extension of f. */
	public static boolean hasDefaultApp(Context context, Fileroot f) {
		return getExtIconPair(context, f).hasApp;
	}

	/**
	 * The icon of the kind of f (its link variant for links); files of no known kind get the icon
	 * of the app that views them.
	 */
	public static Bitmap getIcon(Context context, Fileroot f) {
		structTiposMime s = find(f.isDirectory() ? "inode/directory" : f.getMime());
		if (s != null) {
			for (structTiposMime t : getTipos()) {
				if (t.Tipo == s.Tipo && t.getIcon(false) != null)
					return t.getIcon(f.isLink());
			}
		}
		ExtIconPair p = getExtIconPair(context, f);
		return f.isLink() ? p.linkicon : p.icon;
	}

	/** Apps were installed or removed: which app views what is asked again. */
	public static void updateMimes() {
		synchronized (extIcons) {
			extIcons.clear();
		}
	}

	/**
	 * Tipos MIME representa las cabeceras de identificación de un objeto Fileroot
	 * a nivel de GUI para asignar posteriormente los iconos
	 */
	public enum TiposMime {
		/**
		 * Categories that MimeType.structTiposMime entries map MIME patterns onto.
		 */
		T_UNKNOWN, T_SCRIPT, T_ELF, T_FOLDER, T_AUDIO, T_IMAGE, T_VIDEO, T_APK, T_COMPRESS, T_UNDEFINED
	}

	static class structTiposMime {
		MimeType.TiposMime Tipo;
		String Mime;
		private boolean englobaMultiple = false;
		private Bitmap linkIcon;
		private Bitmap icon;

		structTiposMime(MimeType.TiposMime llamado, String buscaMime) {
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
		private structTiposMime(MimeType.TiposMime llamado, String buscaMime, int mimeIcono) {
			this(llamado, buscaMime);
			icon = Bitmaps.getZoomSquaredBitmapResource(mimeIcono, Bitmaps.Sizes.DPI32);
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

	/**
	 * Holds an extension with its icon and its link variant, with hasApp kept alongside.
	 */
	static class ExtIconPair {
		String ext;
		boolean hasApp;
		Bitmap icon;
		Bitmap linkicon;
	}
}
