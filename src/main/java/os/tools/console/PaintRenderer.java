/*
 * Measures a monospace font sized in density-independent pixels and draws runs of terminal text
 * over filled background cells, using the inherited color tables. Static helpers work out how many
 * columns fit across the display for a font size and build the short list of sizes that
 * FontSizeSelector offers. A font size of zero or less selects a proportional fallback.
 */
package os.tools.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.util.Vector;

public class PaintRenderer extends BaseTextRenderer {
    private Paint mTextPaint = new Paint();
    private int mCharWidth;
    private int mCharHeight;
    private int mCharAscent;
    private int mCharDescent;

    public final static int DEFAULT_FONT = 11;

    /**
     * Sizes of zero or less are labeled as the deprecated proportional mode; otherwise the label
     * reads, for example, "11 => 40 Columns".
     */
    public static String composeFSInfo(int fontSize, int nColsPor) {
                String textoPan;
                if ( fontSize <= 0 )
                        textoPan = "Proportional-Deprecated";
                else
                        textoPan = fontSize + " => " + nColsPor + " Columns";
                return textoPan;
    }

    /**
     * Scales dp by display density and truncates, so 11 dp at density 2.0 gives 22 px.
     */
    private static int convertToDIP(Context context,int todip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, todip, context.getResources().getDisplayMetrics());
    }
    /**
     * Portrait column count: the shorter display side divided by the truncated width of 'X', for
     * example 720 / 13 = 55.
     */
    public static int getColsForFont(Context context,int fontSize) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        paint.setTextSize(convertToDIP(context,fontSize));
        //Dimensiones de la pantalla
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int mXPixels = display.getHeight();
        int mYPixels = display.getWidth();
        int ncols;
        ncols = Math.min(mXPixels, mYPixels);
        ncols = ncols / (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
        return ncols;
    }

    /**
     * Scans every size from 4 up to a quarter of the short side and keeps the first size for each
     * new portrait column count in the range 36 to short/5. It then reduces the list to the
     * smallest size, the midpoint of smallest and default, the default, the midpoint of default
     * and largest, and the largest, in that order. If nothing qualified, only the default size is
     * returned.
     */
    public static Vector getAvailablesFonts(Context context) {
        Paint paint = new Paint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        Vector retorno = new Vector();

        //Dimensiones de la pantalla
        int preNCols = -1;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int mXPixels = Math.min(display.getHeight(), display.getWidth());
        int mYPixels = Math.max(display.getHeight(), display.getWidth());
        // Upper column limit: 720 px gives 144, which rejects glyphs narrower than 5 px.
        int ncols = mXPixels/5;
        int fontSize = 4;
        while (fontSize < mXPixels/4)  { 
                        paint.setTextSize(convertToDIP(context,fontSize));
                        int textWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);

                        int nColPor = mXPixels / textWidth;
                        int nColLand = mYPixels / textWidth;

                        // Sizes are scanned in ascending order, so only the smallest size that
                        // produces each column count is recorded.
                        if ( nColPor != preNCols ) {
                                // Antes de añadir compruebo que no
                                // hay demasiadas o muy pocas
                                if ( (nColPor <= ncols) && (nColPor >= 36) ){
                                        retorno.add(new fontSizeCols(fontSize,nColPor,nColLand));
                                }
                        } else {
                                nColPor = preNCols;
                        }
                        preNCols = nColPor;
                        fontSize++;
        }
        if ( retorno.size() <= 0 ) { // Si no ha seleccionado ninguna tamaño lo escojo manualmente
                        paint.setTextSize(convertToDIP(context,DEFAULT_FONT));
                        int textWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);

                        int nColPor = mXPixels / textWidth;
                        int nColLand = mYPixels / textWidth;

                        retorno.add(new fontSizeCols(DEFAULT_FONT,nColPor,nColLand));

        } else { // Se ofrecen el menor, el mayor, el de por defecto y los tamaños intermedios
                 //    entre el de por defecto y los extremos
                 //
                 // Si hay por debajo o por encima mayores que ese muy pequeño añado uno nuevo con la media del tamaño

                 paint.setTextSize(convertToDIP(context,DEFAULT_FONT));
                 int textWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
                 int nColPor = mXPixels / textWidth;
                 int nColLand = mYPixels / textWidth;
                 fontSizeCols fontSizeDef = new fontSizeCols(DEFAULT_FONT,nColPor,nColLand);

                 fontSizeCols fontSizeMin = (fontSizeCols) retorno.get(0);
                 int middleSizeFontDef;
                 // Integer midpoint, for example smallest 6 and default 11 give 8.
                 middleSizeFontDef = (fontSizeDef.fontSize + fontSizeMin.fontSize) / 2;

                 Vector aux = new Vector();
                 // Each candidate apart from the default is dropped when its portrait column count
                 // matches the default's. The largest is instead compared with the upper midpoint,
                 // so the offered sizes differ in columns from their neighbours.
                 if ( fontSizeDef.nColsPor != fontSizeMin.nColsPor) {
                         aux.add(fontSizeMin);
                 }
                 paint.setTextSize(convertToDIP(context,middleSizeFontDef));
                 textWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
                 nColPor = mXPixels / textWidth;
                 nColLand = mYPixels / textWidth;
                 fontSizeCols middleSizeMin = new fontSizeCols(middleSizeFontDef,nColPor,nColLand);
                 
                 if ( fontSizeDef.nColsPor != middleSizeMin.nColsPor) {
                         aux.add(middleSizeMin);
                 }

                 aux.add(fontSizeDef);

                 fontSizeCols fontSizeMax = (fontSizeCols) retorno.get(retorno.size()-1);
                 int middleSizeFontMax = (fontSizeDef.fontSize + fontSizeMax.fontSize) / 2;
                 
                 paint.setTextSize(convertToDIP(context,middleSizeFontMax));
                 textWidth = (int) paint.measureText(EXAMPLE_CHAR, 0, 1);
                 nColPor = mXPixels / textWidth;
                 nColLand = mYPixels / textWidth;
                 fontSizeCols middleSizeMax = new fontSizeCols(middleSizeFontMax,nColPor,nColLand);

                 if ( fontSizeDef.nColsPor != middleSizeMax.nColsPor) { 
                         aux.add(middleSizeMax);
                 }

                 if ( fontSizeMax.nColsPor != middleSizeMax.nColsPor) {
                         aux.add(fontSizeMax);
                 }
                 retorno = aux;

                 
        }
        return retorno;
    }


    /**
     * A positive size gives an antialiased monospace font, with the cell width taken from 'X'.
     * Otherwise the default typeface is used at a raw 21 px.
     */
    public PaintRenderer(Context context, int fontSize, int foreColor, int backColor) {
        super(foreColor, backColor);
        if (fontSize > 0) {
            mTextPaint.setTypeface(Typeface.MONOSPACE);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(convertToDIP(context,fontSize));
            mCharWidth = (int) mTextPaint.measureText(EXAMPLE_CHAR, 0, 1);
        } else {                                                                                                            //Modo paliativo
            // Proportional mode: default typeface with a fixed text size
            mTextPaint.setTextSize(21);
            mTextPaint.setAntiAlias(true);
        }
        // The ascent is negative, so ceil rounds it toward zero. For example, height 20 and ascent
        // -16 give descent 4, and the background rect from y+ascent to y+descent spans one row
        // height.
        mCharHeight = (int) Math.ceil(mTextPaint.getFontSpacing());
        mCharAscent = (int) Math.ceil(mTextPaint.ascent());
        mCharDescent = mCharHeight + mCharAscent;

        if (fontSize <= 0) {
            // Estimate character width from the widest printable ASCII character
            char[] data = new char[1];
            mCharWidth = -1;
            for (int i = 32; i < 127; i++) {
                data[0] = (char) i;
                int measure = (int) mTextPaint.measureText(data, 0, 1);
                if (measure > mCharWidth) mCharWidth = measure;
            }
            mCharWidth = mCharWidth * 7 / 10;
            mCharWidth = 6;
        }
    }

    /**
     * The run starts lineOffset cells right of x. Its count cells are filled with the cursor gray
     * or with the background color from the low 3 bits of baseDrawingAttributes. The text is then
     * drawn in the foreground color from the low 3 bits of textAttributes. Bit 8 of textAttributes
     * means bold and bit 8 of baseDrawingAttributes means underline, so textAttributes 0x0B draws
     * bold in color 3.
     */
    public void drawTextRun(Canvas canvas, float x, float y, int lineOffset,
        char[] text, int index, int count, boolean cursor,
        int textAttributes, int baseDrawingAttributes) {
        if (cursor) {
            mTextPaint.setColor(mCursorPaint);
        }else {
            mTextPaint.setColor(mBackPaint[baseDrawingAttributes & 7]);
        }

        x += lineOffset * mCharWidth;

        canvas.drawRect(x, y + mCharAscent, x + count * mCharWidth, 
                y + mCharDescent, mTextPaint);

        boolean textBold = (textAttributes & 8) !=0;
        boolean textUnderline = (baseDrawingAttributes & 8) !=0;
        if (textBold) {
          mTextPaint.setFakeBoldText(true);
        }
        if (textUnderline) {
          mTextPaint.setUnderlineText(true);
        }

        mTextPaint.setColor(mForePaint[textAttributes & 7]);
        canvas.drawText(text, index, count, x, y, mTextPaint);

        // mTextPaint is shared by every run, so bold and underline are cleared again to keep them
        // from leaking into the next run.
        if (textBold) {
          mTextPaint.setFakeBoldText(false);
        }
        if (textUnderline) {
          mTextPaint.setUnderlineText(false);
        }	
    }

    public int getCharacterHeight(){
        return mCharHeight;
    }

    public int getCharacterWidth(){
        return mCharWidth;
    }

    private static final char[] EXAMPLE_CHAR = {'X'};
}
