package os.tools.console;

/**
 * Each char is an encoded cell, and its low byte is the character, as read by toString and
 * getContent. A row grows only on demand, so it can be shorter than the screen width.
 */
class TRow {
    private char data[];
    private boolean hasCont;

    public TRow(char[] _data, boolean _hasCont) {
        hasCont = _hasCont;
        data = _data;
    }

    public TRow() {
        this(new char[0],false);
    }

    public boolean isEmpty() {
        return data.length <= 0;
    }

    /**
     * Borra los caracteres que están entre las columnas sx y ex
     * 
     * @param sx Los caracteres que están por delante no se borran.
     * @param ex Los caracteres que están por detras no se borran (el que está justo en esa columna no)
     * @param fill caracter que se usará para borrar
     */
    public void clear(int sx, int ex, char fill) {
        // Always clears the continuation flag, even on an empty row. If sx is past the last index,
        // nothing else changes.
        int length = data.length-1;
        hasCont = false;
        if ( length < 0 )
            return;
        
        if ( sx > length )
            return;
        else if ( ex <= length )  { // Si la zona que borro está dentro de la no tengo porque reducirla
            // ex itself is not overwritten.
            for(int i=sx;i<ex;i++)
                data[i] = fill;
        } else { // Si me salgo fuera de mis límites no tengo porque preocuparme por rellenar
            // The row is cut to sx chars, so a 10-char row with sx 4 and ex 20 becomes 4 chars
            // long.
            char[] neoData = new char[sx];
            System.arraycopy(data, 0, neoData, 0, sx);
            data = neoData;
        }
    }

    /** Se pondrá a true cuando haya que seguir con la siguiente línea
     */
    public void setHasCont() {
        hasCont = true;
    }

    public boolean hasCont() {
        return hasCont;
    }


    /** Rellena hasta llegar a index y pone el carácter en esa posición
     *
     * @param index columna
     * @param c caracter
     * @param fore color del foreground
     * @param back color del background
     */
    public void set(int index, char c, int fore, int back) {
        // Grows the row to index+1. The gap is padded with encode(' ', fore, back), so length 3
        // and index 5 pad positions 3 and 4.
        char[] row = data;
        if ( index > row.length-1 ) {
            data = new char[index+1];
            System.arraycopy(row, 0, data, 0, row.length);
            for (int x = row.length; x < index; x++) {
                data[x] = TranscriptScreen.encode(' ', fore, back);
            }
        }
        data[index] = c;
    }

    /**
     * Copies up to length chars from src, starting at sx, into this row at dx. The source is
     * copied first, so src may be this row. sx must not exceed src's length.
     */
    protected void replace(TRow src, int sx, int dx, int length) {
        char[] srcData = new char[src.data.length];

        int realLength = Math.min(srcData.length - sx, length);

        // Quizás tenga que aumentar la longitud primero
        int desLength = dx + realLength;

        System.arraycopy(src.data, 0, srcData, 0, src.data.length);

        // When the row is reallocated, only the first dx chars are kept. Anything after the copied
        // range is lost, and the row can shrink to dx+realLength. A row shorter than dx is padded
        // with spaces up to dx.
        if ( desLength > data.length || dx + length > data.length) {
            char[] row = data;
            data = new char[desLength];
            System.arraycopy(row, 0, data, 0, Math.min(dx, row.length));
            for (int x = row.length; x < dx; x++)
                data[x] = TranscriptScreen.encode(' ', 0, 0);
        }

        System.arraycopy(srcData, sx, data, dx, realLength);
    }

    /**
     * ey is a count, not an end column. For example, sx 2 and ey 3 fill columns 2 to 4 and grow
     * the row to at least 5.
     */
    protected void replace(char fill, int sx, int ey) {
        int desLength = ey+sx;
        if ( desLength > data.length) {
            char[] row = data;
            data = new char[desLength];
            System.arraycopy(row, 0, data, 0, row.length);
        }

        for (int i=sx;i<(ey+sx);i++)
            data[i] = fill;
    }

    /**
     * Returns the character at the column, or an encoded space if the column is past the end,
     * doesn't throws out-of-bounds
     */
    public char get(int column, int fore, int back) {
        return (column < data.length) ? data[column] :   TranscriptScreen.encode(32, fore, back);
    }

    public char get(int column) {
        // Unlike get(column, fore, back), this throws when the column is past the end.
        return data[column];
    }

    private byte getByte(int i) {return (byte) (data[i] & 0xFF); }

    // Low byte of each char as a String
    public String toString() {
        byte[] tran = new byte[data.length];
        for(int i=0; i<tran.length;i++)
            tran[i] = getByte(i);
        // The low bytes are decoded with the platform default charset.
        return new String(tran);
    }

    /**
     * Return the number of characters in the row
     */
    public int size() {
        return data.length;
    }

    /**
     *
     * @return The string with the content of this row
     */
    public String getContent() {
        return getContent(data);
    }

    /**
     * Returns the string representation of an encoded char[]
     * @param encoded The array of characters (not bytes)
     * @return The string with the content
     */
    private String getContent(char[] encoded) {
        char[] decoded = new char[encoded.length];
        for(int i=0; i<encoded.length;i++)
            decoded[i] = (char) (encoded[i] & 0xFF);

        StringBuilder b = new StringBuilder();

        b.append(decoded, 0, Math.max(0, decoded.length));
        // A row without the continuation flag ends its line here, while a flagged row runs on into
        // the next row's text.
        if ( ! hasCont ) {
            b.append('\n');
        }

        return b.toString();
    }
}
