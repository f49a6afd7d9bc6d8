package os.tools.browser;

import android.graphics.Bitmap;

/**
 * Returning null keeps the MimeType icon. updateIconLink is used for links.
 */
public interface filerootAdapter$ExtraIcons {
	public Bitmap updateIcon(Fileroot f);
	public Bitmap updateIconLink(Fileroot f);
}
