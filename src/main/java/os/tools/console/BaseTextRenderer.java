/*
 * Holds eight-entry foreground and background color tables and a fixed gray cursor color for
 * renderers to index; the constructor puts the caller's colors into foreground slot 7 and
 * background slot 0.
 */
package os.tools.console;

abstract class BaseTextRenderer implements TextRenderer {
	
    protected int[] mForePaint = {
            0xff000000, 0xffff0000, 0xff00ff00, 0xffffff00,
            0xff0000ff, 0xffff00ff, 0xff00ffff, 0xffffffff
    };

    protected int[] mBackPaint = {
            0xff000000, 0xffCC0000, 0xff00CC00, 0xffCCCC00,
            0xff0000CC, 0xffFF00CC, 0xff00CCCC, 0xffFFFFFF
    };
    
    protected static final int mCursorPaint = 0xff808080;

    public BaseTextRenderer(int foreColor, int backColor) {
        mForePaint[7] = foreColor;
        mBackPaint[0] = backColor;
    }
}
