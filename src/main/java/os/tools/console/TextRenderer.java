package os.tools.console;

import android.graphics.Canvas;

/**
 * Draws runs of one row's cells; TranscriptScreen draws through it.
 */
interface TextRenderer {
    /**
     * @param lineOffset first cell of the run, in cells from the row start
     * @param textAttributes foreground colour 0-7, plus 8 when bold
     * @param baseDrawingAttributes background colour 0-7, plus 8 when underlined
     */
    void drawTextRun(Canvas canvas, float x, float y, int lineOffset, char[] text,
            int index, int count, boolean cursor, int textAttributes, int baseDrawingAttributes);

    int getCharacterHeight();

    int getCharacterWidth();
}
