/*
 * Static helpers that convert between dp, sp and pixels using the display's density factors, check
 * whether a package is installed or on external storage, and count a character in a string.
 */
package os.tools.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

/** Unit conversions and package queries. */
public final class Misc {

	private Misc() {
	}

	private static DisplayMetrics metrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getDipToPixel(Context context, int dip) {
		// Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.
		return Math.round(dip * metrics(context).density);
	}

	public static int getPixelToDip(Context context, int pixel) {
		// The division is done in float because density is a float, so 15 px at 1.5 gives 10.
		return Math.round(pixel / metrics(context).density);
	}

	public static int getSpToPixel(Context context, int sp) {
		// scaledDensity also includes the user's font scale.
		return Math.round(sp * metrics(context).scaledDensity);
	}

	public static int getPixelToSp(Context context, int pixel) {
		return Math.round(pixel / metrics(context).scaledDensity);
	}

	public static boolean isInstalled(Context context, String pkg) {
		try {
			context.getPackageManager().getApplicationInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isInstalledOnSdCard(Context context, String pkg) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
			return (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static int countOccurrences(String s, char c) {
		int n = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == c)
				n++;
		return n;
	}
}
