/*
 * Builds and reshapes Android bitmaps for icons. It decodes app resources through the application
 * context and scales them to squares measured in dp, optionally enlarged by the browser zoom
 * preference. It can also draw one bitmap over another, build a wider slanted copy, or render a
 * drawable. All size lookups go through getPxSize(Sizes,int), and all squaring helpers end in the
 * private getSquaredBitmap(Bitmap,int).
 */
package os.tools.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import os.tools.main.SManagerApp;
import os.tools.manager.Preferences;

public class Bitmaps {

	private static final String LOG_TAG=Bitmaps.class.getName();
	
	public enum Sizes{
		DPI16,
		DPI32,
	}
	
	/**
	 * Returns a mutable copy of a with b drawn over it, leaving a untouched. x picks a
	 * quarter-width step (0..2) and y a half-height step (0..1); for a 64x64 base, x=2,y=1 puts
	 * b's top-left at (32,32) and x=1,y=0 at (16,0).
	 */
	public static Bitmap addBitmap(Bitmap a,Bitmap b,int x,int y){
		
		if (x<0||x>2||y<0||y>1){
			throw new RuntimeException("Invalid values");
		}
		int px2 = a.getWidth()/2;
		int py2 = a.getHeight()/2;
		
		Bitmap result=a.copy(a.getConfig(), true);
		Canvas canvas = new Canvas(result);
	    // DENSITY_NONE keeps drawBitmap from rescaling b by density, so b is drawn at its own
	    // pixel size.
	    canvas.setDensity(Bitmap.DENSITY_NONE);
		
		canvas.drawBitmap(b, px2*x/2, py2*y, null);
		return result;
	}
	
	public static Bitmap getBitmapResource(int resId){
		return BitmapFactory.decodeResource(SManagerApp.getContext().getResources(), resId);
	}
	
	public static Bitmap getSquaredBitmapResource(int resId,Sizes sz){
		return getSquaredBitmap(getBitmapResource(resId), sz);
	}
	
	public static Bitmap getZoomSquaredBitmapResource(int resId,Sizes sz){
		return getZoomSquaredBitmap(getBitmapResource(resId), sz);
	}

	public static int getPxSize(Sizes sz,int inc){
		int px=0;

		switch(sz){
		case DPI16:
			px=Misc.getDipToPixel(SManagerApp.getContext(), 16+inc);
			break;
		case DPI32:
			px=Misc.getDipToPixel(SManagerApp.getContext(), 32+inc);
			break;
		default:
			throw new RuntimeException("Unexpected");
		}
		return px;		
	}

	/**
	 * The zoom value is added to the dp count before conversion, so DPI16 with a zoom of 4 asks
	 * for 20 dp.
	 */
	private static int getPxSize(Sizes sz,boolean zoom){
		return getPxSize(sz, zoom?Preferences.getBrowserZoom(SManagerApp.getContext()):0);
	}
	
	public static int getPxSize(Sizes sz){
		return getPxSize(sz,false);		
	}
	
	public static int getZoomPxSize(Sizes sz){
		return getPxSize(sz,true);
	}


	public static Bitmap getZoomSquaredBitmap(Bitmap src, Sizes sz) {
		return getSquaredBitmap(src, getZoomPxSize(sz));
	}

	public static Bitmap getSquaredBitmap(Bitmap src, Sizes sz) {
		return getSquaredBitmap(src, getPxSize(sz));
	}
	
	private static Bitmap getSquaredBitmap(Bitmap src, int targetSize) {

		int w= targetSize;
		int h= w;

		// Returns src itself when it is already targetSize square; otherwise returns a new
		// filtered scale that ignores the aspect ratio.
		return ((src.getWidth()!=w)||(src.getHeight()!=h))?Bitmap.createScaledBitmap(src,w, h
				, true) : src;
	}
	

	public static Bitmap convertToLink(Bitmap src) {

		int w=src.getWidth();
		int h=src.getHeight();

		double k=0.20;
		
		// The width grows by 20%, and each row splits the extra columns between its two sides. For
		// w=100: dw=120 and dx=20, row 0 gets 20 fill pixels on the left and 0 on the right, and
		// the last row gets 0 and 20. Every row totals exactly dw, so pos ends at dw*dh.
		int dw=(int)(w*(1+k));
		int dh=h;

		int[] pixels=new int[dw*dh];

		int pos=0;

		float dx=dw-w;

		// each row is shifted further right the lower it is, giving a slanted look
		for (int i=0;i<dh;i++){
			int wm=(int) (i/(dh-1f)*dx);

			for (int j=wm;j<dx;j++){
				pixels[pos++]=0xff;
			}
			for (int j=0;j<w;j++){
				pixels[pos++]=src.getPixel(j, i);
			}
			for (int j=0;j<wm;j++){
				pixels[pos++]=0xff;
			}
		}

		return Bitmap.createBitmap(pixels, dw, dh,Bitmap.Config.ARGB_8888);
	}

	/**
	 * Draws the drawable at its intrinsic size into a new ARGB_4444 bitmap, so the drawable must
	 * report a positive intrinsic width and height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {// create a new bitmap
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(),
				Bitmap.Config.ARGB_4444);

		// create a canvas where we can draw on
		Canvas canvas = new Canvas(bitmap);

		// set the drawable bounds to our new bitmap
		drawable.setBounds(new Rect(0, 0,
				drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight()));

		// draw the contents of the drawable onto our bitmap
		drawable.draw(canvas);

		// return the output bitmap
		return bitmap;
	}

}
