/*
 * Holds a font size together with two column counts, nColsPor and nColsLand, as public fields.
 */
package os.tools.console;

public class fontSizeCols {
    public int fontSize;
    public int nColsPor;
    public int nColsLand;

    public fontSizeCols(int fs,int cp,int cl)
    {
        fontSize=fs;
        nColsPor=cp;
        nColsLand=cl;
    }
}
