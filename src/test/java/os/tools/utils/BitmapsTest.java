/*
 * Checks that Bitmaps.addBitmap returns a new bitmap with a small image drawn over a copy of an
 * immutable base, leaving the base bitmap's pixels unchanged.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** Drawn for real (native graphics); nothing here reaches Exec and its library. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapsTest {

	@Test
	public void addBitmapDrawsOverACopyOfAnImmutableBitmap() {
		Bitmap a = Bitmap.createBitmap(new int[64 * 64], 64, 64, Bitmap.Config.ARGB_8888);
		int[] red = new int[8 * 8];
		Arrays.fill(red, Color.RED);
		// Here the red image is 8x8 and the arguments are 2 and 1. The test expects the 64x64
		// result to be red at (32,32) but still 0 at (31,31), so the overlay starts at (32,32).
		// The source bitmap must still be 0 at (32,32).
		Bitmap r = Bitmaps.addBitmap(a, Bitmap.createBitmap(red, 8, 8, Bitmap.Config.ARGB_8888), 2, 1);
		assertEquals(Color.RED, r.getPixel(32, 32));
		assertEquals(0, r.getPixel(31, 31));
		assertEquals(0, a.getPixel(32, 32));
	}
}
