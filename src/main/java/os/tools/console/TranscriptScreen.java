/*
 * Keeps a terminal's screen and its scrollback as one Vector of TRow rows, with the newest row at
 * index 0 and the oldest at the end. Writes go through getScreenRow, which maps a screen row
 * counted from the top onto that reversed order. drawText, getSelectedText and the transcript
 * reader take raw vector indexes instead. Each cell is a char with the byte in its low 8 bits and
 * the two colors above it. scroll inserts at the front and trims the old end, and setConfig must
 * run before any drawing or character metric call because it creates the renderer.
 */
package os.tools.console;

import android.content.Context;
import android.graphics.Canvas;

import java.util.Vector;

import os.tools.manager.Preferences;

class TranscriptScreen implements Screen {
    // Vector<TRow>
    private Vector mData = null;
    private int mColumns;
    private int mScreenRows;

    /**
     * Read from the console max lines preference; zero or less turns off trimming in scroll.
     */
    private int mMaxRows;
    /**
     * mMaxRows but never fewer than the screen rows.
     */
    private int mMaxRowsEfective;
    /**
     * Scratch array for one row, reused by drawText, getSelectedText and the transcript reader;
     * consistencyCheck requires its length to equal mColumns.
     */
    private char[] mRowBuffer;

    /**
     * Default colors passed to TRow.get in drawText; resize and resizeRows replace them.
     */
    int mForeColor;
    int mBackColor;

    private TextRenderer mTextRenderer;

    Context mContext;

    public TranscriptScreen(Context context, int columns, int screenRows, int foreColor, int backColor) {
        constructorInit(context, columns, screenRows, foreColor, backColor);
    }

    private void constructorInit(Context context, int columns, int screenRows, int foreColor, int backColor) {
        mMaxRows=Preferences.getConMaxLines(context);

        mContext = context;
        mColumns = columns;
        mScreenRows = screenRows;
        // mData must still be null, so this runs once per object; the screen starts as screenRows
        // blank rows.
        if (mData != null) throw new RuntimeException("null expected");
        mData = new Vector();
        for (int i = 0; i < screenRows; i++)
            mData.add(new TRow());
        mRowBuffer = new char[columns];
        // With 24 screen rows and a limit of 10 this gives 24, so trimming never cuts into the
        // visible screen.
        mMaxRowsEfective = Math.max(screenRows, mMaxRows);
        mForeColor = foreColor;
        mBackColor = backColor;
        consistencyCheck();
    }

    private TRow getScreenRow(int index) {
        if (index >= mScreenRows) {
            throw new IllegalArgumentException();
        }
        // Screen row 0, the top, is mData index mScreenRows - 1; with 24 rows, screen row 23 is
        // index 0, the newest row.
        return (TRow) mData.get(mScreenRows - 1 - index);
    }

    @Override
    public void set(int column, int row, byte code, int mForeColor, int mBackColor) {
        if (column >= mColumns || row >= mScreenRows) throw new RuntimeException("Out of buffer");
        TRow line = getScreenRow(row);

        char encoded = encode(code & 0xff, mForeColor, mBackColor);
        line.set(column, encoded, mForeColor, mBackColor);
    }

    /**
     * Puts the foreground at bit 12 and the background at bit 8 over the byte, so foreground 7,
     * background 0 and 'A' (0x41) give 0x7041. Colors fit only in 0 to 15, the range drawText
     * reads back.
     */
    protected static char encode(int b, int mForeColor, int mBackColor) {
        return (char) ((mForeColor << 12) | (mBackColor << 8) | b);
    }

    @Override
    public void scroll() {
        // Drop the oldest lines once the transcript limit is reached
        //
        if (mMaxRows > 0) {
            // With an effective limit of 100 and 101 rows, one row is removed to leave 100, and
            // the new row makes 101 again, so the vector stays at most one row over the limit.
            do {
                int lastLine = mData.size() - 1;
                if (lastLine < mMaxRowsEfective)
                    break;
                mData.remove(lastLine);
            }
            while (true);
        }

        // The new row becomes the bottom screen row, and the former top screen row moves into
        // scrollback.
        mData.add(0, new TRow());
    }

    private void consistencyCheck() {
        // Zero columns pass; only negative counts are rejected.
        checkPositive(mColumns);
        checkEqual(mColumns, mRowBuffer.length);
    }

    private void checkPositive(int c) {
        if (c < 0) throw new IllegalArgumentException("checkPositive " + c);
    }

    private void checkEqual(int c1, int c2) {
        if (c1 != c2) throw new IllegalArgumentException("checkEqual " + c1 + " == " + c2);
    }

    @Override
    public void blockScreenCopy(int sx, int sy, int w, int h, int dx, int dy) {
        // Both rectangles must lie fully inside the screen, or IllegalArgumentException is thrown;
        // a zero height copies nothing.
        if (sx < 0 || sx + w > mColumns ||
                sy < 0 || sy + h > mScreenRows ||
                dx < 0 || dx + w > mColumns ||
                dy < 0 || dy + h > mScreenRows) {
            throw new IllegalArgumentException();
        }

        // Rows are paired at the same offset into each block, and TRow.replace copies w cells from
        // column sx to column dx; this branch visits the pairs from the top of the block down.
        if (sy <= dy) {
            for (int y = 0; y < h; y++) {
                TRow srcLine = getScreenRow(sy + y);
                TRow dstLine = getScreenRow(dy + y);
                dstLine.replace(srcLine, sx, dx, w);
            }
        } else {
            // Visits the pairs from the bottom of the block upward instead.
            for (int y = 0; y < h; y++) {
                TRow srcLine = getScreenRow(sy + h - (y + 1));
                TRow dstLine = getScreenRow(dy + h - (y + 1));
                dstLine.replace(srcLine, sx, dx, w);
            }
        }
    }

    @Override
    public void blockScreenSet(int x, int y, int w, int h, int val, int mForeColor, int mBackColor) {
        if (x < 0 || x + w > mColumns ||
                y < 0 || y + h > mScreenRows) {
            throw new IllegalArgumentException();
        }
        char encoded = encode(val, mForeColor, mBackColor);
        // Fills w cells, starting at column x, in each of the h rows with one encoded cell.
        for (int row = 0; row < h; row++) {
            getScreenRow(y + row).replace(encoded, x, w);
        }
    }

    @Override
    public void blockScreenClear(int left, int top, int width, int height, int mForeColor, int mBackColor) {
        if (left < 0 || left + width > mColumns ||
                top < 0 || top + height > mScreenRows) {
            throw new IllegalArgumentException();
        }
        char encoded = encode(' ', mForeColor, mBackColor);
        // right is exclusive, as TRow.clear takes it, so left 2 and width 3 clear columns 2 to
        // 4. A zero width clears nothing.
        int right = left + width;
        // A negative width that passes the bounds check also clears nothing.
        if (width - 1 >= 0) {
            for (int row = 0; row < height; row++)
                getScreenRow(top + row).clear(left, right, encoded);
        }
    }

    @Override
    public final void drawText(int line, Canvas canvas, float x, float y, int cursorX, int selx1, int selx2, String imeString) {
        // line is a raw mData index, with 0 the newest row, not a screen row; an index out of
        // range draws nothing.
        if (line >= mData.size() || line < 0) {
            return;
        }
        char[] text = mRowBuffer;
        TRow lineData = (TRow) mData.get(line);

        int columns = mColumns;
        int charAttr = 0;
        int lastRunStart = -1;
        // Groups cells into runs of equal attribute: the cell's color bits, plus bit 0x10000 for
        // the cursor column or any column from selx1 to selx2 inclusive. When the attribute
        // changes, the run before it is drawn; five columns of one color with the cursor at 2 give
        // the runs 0-1, 2 and 3-4.
        for (int i = 0; i < columns; i++) {
            char cell = lineData.get(i, mForeColor, mBackColor);
            char cellColors = (char) (cell & 0xff00);
            int nextAttr;
            if ((cursorX == i) || (i >= selx1 && i <= selx2)) {
                nextAttr = (cellColors | 0x10000);
            } else {
                nextAttr = cellColors;
            }
            // The character bytes go into the shared row buffer, so each run is drawn straight
            // from it.
            text[i] = (char) (cell & 0xff);
            if (nextAttr != charAttr) {
                if (lastRunStart >= 0) {
                    int runLen = i - lastRunStart;
                    mTextRenderer.drawTextRun(canvas, x, y, lastRunStart, text, lastRunStart, runLen, (charAttr & 0x10000) != 0, (charAttr >> 12) & 0x0f, (charAttr >> 8) & 0x0f);
                }
                lastRunStart = i;
                charAttr = nextAttr;
            }
        }
        // Draws the last run, which the loop never closes.
        if (lastRunStart >= 0) {
            mTextRenderer.drawTextRun(canvas, x, y, lastRunStart, text, lastRunStart, columns - lastRunStart, (charAttr & 0x10000) != 0, (charAttr >> 12) & 0x0f, (charAttr >> 8) & 0x0f);
        }
        // imeString is read only when cursorX >= 0 and must then be non-null. The composing text
        // is drawn in cursor style, colors 15 on 0, keeping its last columns chars and shifting
        // left to fit. With 80 columns, a 10-char string and the cursor at 75, it starts at column
        // 70; a 100-char string keeps its last 80 chars, drawn from column 0.
        if (cursorX >= 0 && imeString.length() > 0) {
            int size = Math.min(columns, imeString.length());
            int offset = imeString.length() - size;
            int left = Math.min(cursorX, columns - size);
            mTextRenderer.drawTextRun(canvas, x, y, left, imeString.toCharArray(), offset, size, true, 0x0f, 0x00);
        }
    }

    @Override
    public int getActiveRows() {
        return mData.size();
    }

    @Override
    public int getActiveTranscriptRows() {
        // The rows above the screen; zero when only screen rows exist.
        return mData.size() - mScreenRows;
    }

    @Override
    public String getTranscriptText() {
        return internalGetTranscriptText(true);
    }

    @Override
    public String getSelectedText(int selx1, int sely1, int selx2, int sely2) {
        // Coordinates are raw mData indexes, so sely2 is the older, upper row and sely1 the newer
        // one; a sely2 past the oldest row is clamped to that row and starts at column 0.
        int lastRow = mData.size() - 1;
        if (sely2 > lastRow) {
            sely2 = lastRow;
            selx2 = 0;
        }
        if (sely1 > sely2) {
            throw new RuntimeException("getSelectedText swaped selY1=" + sely1 + " selY2" + sely2);
        }
        StringBuilder builder = new StringBuilder();
        char[] line = mRowBuffer;
        int y1 = sely1;
        int y2 = sely2;

        // On one row, columns selx1 up to but not including selx2 are taken, capped at the row's
        // length.
        if (y1 == y2) {
            if (selx1 > selx2) {
                throw new RuntimeException("getSelectedText swaped selX1=" + selx1 + " selX2" + selx2);
            }
            TRow row = (TRow) mData.get(y1);
            int x2;
            for (x2 = selx1; x2 < Math.min(selx2, row.size()); x2++) {
                line[x2 - selx1] = (char) (row.get(x2) & 0xff);
            }
            builder.append(line, 0, Math.max(0, x2 - selx1));
        } else {
            // Text comes out oldest first: row y2 from column selx2 to its end, every row in
            // between whole, then row y1 from column 0 up to selx1. A newline follows each row
            // unless the row is marked as continued or is index 0.
            y1 = Math.max(y1, 0);
            TRow nextLine = (TRow) mData.get(y2);
            int w;
            for (w = selx2; w < nextLine.size(); w++) {
                line[w - selx2] = (char) (nextLine.get(w) & 0xff);
            }
            builder.append(line, 0, Math.max(0, w - selx2));
            if (!nextLine.hasCont() && y2 > 0) {
                builder.append('\n');
            }
            for (int y = y2 - 1; y > y1; y--) {
                TRow lineObject = (TRow) mData.get(y);
                int x;
                for (x = 0; x < lineObject.size(); x++) {
                    line[x] = (char) (lineObject.get(x) & 0xff);
                }
                builder.append(line, 0, Math.max(0, x));
                if (!lineObject.hasCont() && y > 0) {
                    builder.append('\n');
                }
            }
            TRow lastLine = (TRow) mData.get(y1);
            int x;
            for (x = 0; x < Math.min(selx1, lastLine.size()); x++) {
                line[x] = (char) (lastLine.get(x) & 0xff);
            }
            builder.append(line, 0, Math.max(0, x));
        }
        return builder.toString();
    }

    private String internalGetTranscriptText(boolean stripColors) {
        StringBuilder builder = new StringBuilder();
        char[] line = mRowBuffer;
        int lastLine = mData.size() - 1;
        // Walks from the oldest row to the newest; with stripColors only each cell's character
        // byte is kept. Continued rows join the next row without a newline, and none follows index
        // 0.
        for (int i = lastLine; i >= 0; i--) {
            TRow lineObj = (TRow) mData.get(i);
            int x;
            for (x = 0; x < lineObj.size(); x++) {
                char c = lineObj.get(x);
                if (stripColors) {
                    c = (char) (c & 0xff);
                }
                line[x] = c;
            }
            builder.append(line, 0, Math.max(0, x));
            if (!lineObj.hasCont() && i > 0) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    @Override
    public Vector resize(int columns, int screenRows, int mForeColor, int mBackColor) {
        // The buffer is reallocated when the column count changes, so consistencyCheck keeps
        // holding.
        if (mColumns != columns || mRowBuffer == null) {
            mRowBuffer = new char[columns];
        }
        this.mColumns = columns;
        this.mScreenRows = screenRows;
        this.mMaxRowsEfective = Math.max(screenRows, mMaxRows);
        // Empty rows at the newest end are dropped first, so the returned vector ends at the last
        // row with content.
        while (mData.size() > 0 && ((TRow) mData.get(0)).isEmpty()) {
            mData.remove(0);
        }
        // The old rows are handed back rather than copied, and this object restarts with
        // screenRows blank rows and no transcript.
        Vector old_space = mData;
        mData = new Vector();
        for (int i = mData.size(); i < screenRows; i++) {
            mData.add(0, new TRow());
        }
        this.mForeColor = mForeColor;
        this.mBackColor = mBackColor;
        consistencyCheck();
        return old_space;
    }

    @Override
    public int resizeRows(int screenRows, int rowOffset, int mForeColor, int mBackColor) {
        this.mScreenRows = screenRows;
        this.mMaxRowsEfective = Math.max(screenRows, mMaxRows);
        // Drops up to rowOffset empty newest rows, lowering rowOffset for each one, then pads the
        // front with blank rows until the screen is full, raising it for each. For example, 10
        // rows, 24 screen rows and offset 0 add 14 rows and return 14. The row limit is not
        // applied here; the next scroll trims.
        while (mData.size() > 0 && ((TRow) mData.get(0)).isEmpty() && rowOffset > 0) {
            mData.remove(0);
            rowOffset--;
        }
        for (int i = mData.size(); i < screenRows; i++) {
            mData.add(0, new TRow());
            rowOffset++;
        }
        this.mForeColor = mForeColor;
        this.mBackColor = mBackColor;
        consistencyCheck();
        return rowOffset;
    }

    @Override
    public void setConfig(int fontSize, int foreColor, int backColor) {
        // Creates the renderer that drawText and both character metric getters use, so they need
        // this call first.
        mTextRenderer = new PaintRenderer(mContext, fontSize, foreColor, backColor);
    }

    @Override
    public int getCharacterHeight() {
        return mTextRenderer.getCharacterHeight();
    }

    @Override
    public int getCharacterWidth() {
        return mTextRenderer.getCharacterWidth();
    }

    @Override
    public void reset() {
        // Drops all scrollback and leaves mScreenRows blank rows; does nothing while mData is
        // null.
        if(mData!=null) {
            mData.clear();
            for (int i = 0; i < mScreenRows; i++)
                mData.add(new TRow());
        }
    }

    @Override
    public int getScreenRows() {
        return mScreenRows;
    }

    @Override
    public int getColumns() {
        return mColumns;
    }

    @Override
    public void setLineScreenHasCont(int line) {
        // A continued row gets no newline after it in getSelectedText or the transcript text.
        getScreenRow(line).setHasCont();
    }

    @Override
    public Vector getRawData() {
        // Returns the live vector, not a copy, so the caller's changes show here.
        return mData;
    }

    @Override
    public void setRawData(Vector newData) {
        // Locks the vector being replaced, not the new one.
        synchronized (mData) {
            mData = newData;
        }

    }

    @Override
    public void resizeData(int size) {
        // Vector.setSize drops rows from the old end or appends null entries.
        mData.setSize(size);
    }
}
