package os.tools.browser;

import android.graphics.Bitmap;

/**
 * Holds an extension with its icon and its link variant, with hasApp kept alongside.
 */
class MimeType$ExtIconPair {
	String ext;
	boolean hasApp;
	Bitmap icon;
	Bitmap linkicon;
}
