package os.tools.console;

import android.graphics.Canvas;

import java.util.Vector;

/**
 * Terminal "screen" contents.
 */
interface Screen {
 
    /**
     * Stores one cell at column and row along with its colours.
     */
    public void set(int column, int row, byte textParameter,
        int foreColor, int backColor);

    /**
     * Sets the continuation flag on the given row.
     */
    public void setLineScreenHasCont(int row);

    /**
     * Change the height and width of the raw screen buffer. The resulting
     * width and height may be slightly different from the parameters specified.
     * 
     * @return a vector of {rows, columns}
     */
    public Vector resize(int columns, int rows, int foreColor, int backColor);

    public void setConfig(int fontSize, int foreColor, int backColor);

    /**
     * save/restore the contents of the screen
     */
    public Vector getRawData ();
    /**
     * Expects the Vector produced by getRawData, so that a saved screen can be restored.
     */
    public void setRawData (Vector rawData);

    /**
     * Returns the screen to its initial state.
     */
    public void reset();

    /**
     * Get the current screen height in rows.
     * @return the current screen height in rows.
     */
    public int getScreenRows();
    
    /**
     * Get the current screen width in columns.
     * @return the current screen width in characters.
     */
    public int getColumns();
    
    /**
     * Get the number of lines currently active in the transcript.
     */
    public int getActiveTranscriptRows();
    
    public int getActiveRows();

    /**
     * Resize the screen
     * 
     * @param new_rows The new desired screen height.
     */
    public void resizeData(int new_rows);

    /**
     * Scroll by one line (adding to the transcript buffer if applicable).
     * The new line will be cleared.
     */
    public void scroll();
    
    /**
     * Resize the screen.
     *
     * @param screenRows The new desired screen height in rows.
     */
    public int resizeRows(
        int screenRows, int rowOffset, int foreColor, int backColor);


    /**
     * Set a region of the screen to spaces with the specified attributes
     * 
     * @param sx left column (inclusive) to blank
     * @param sy top row (inclusive) to blank
     * @param width columns to blank
     * @param height rows to blank
     */
    public void blockScreenClear(int sx, int sy, int width, int height,
        int foreColor, int backColor);

    /**
     * Block copy lines and associated metadata from one location to another
     * in the screen array.
     * 
     * @param sx source X coordinate
     * @param sy source Y coordinate
     * @param dx destination X coordinate
     * @param dy destination Y coordinate
     * @param height rows to copy
     * @param width columns to copy
     */
    public void blockScreenCopy(int sx, int sy, int width, int height, int dx,
        int dy);

    public void blockScreenSet(int sx, int sy, int width, int height, int val,
        int foreColor, int backColor);

    public void drawText(int line, Canvas canvas, float x, float y, int cursorX,
            int selx1, int selx2, String imeString);
    
    /**
     * Height of one character cell.
     */
    public int getCharacterHeight();
    
    /**
     * Width of one character cell.
     */
    public int getCharacterWidth();
    
    /**
     * Get the entire text of the transcript + screen as a String object.
     * 
     * @return the entire text of the transcript + screen as a String object.
     */
    public String getTranscriptText();

    /**
     * Get part of the transcript + screen as a String object.
     * 
     * @param x1 left column (inclusive) to copy
     * @param y1 top row (inclusive) to copy
     * @param x2 right column (inclusive) to copy
     * @param y2 bottom row (inclusive) to copy
     * 
     * @return a String containing a rectangular region of the transcript, with rows separated by newline.
     */
    public String getSelectedText(int x1, int y1, int x2, int y2);
}
