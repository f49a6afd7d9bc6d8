package os.tools.browser;

import os.tools.plugins.BaseBrowserInterface;

/**
 * Define una interfaz para gestionar los eventos LongClick el la GUI
 */
public interface FilerootException$onLongClickListener {
    /**
     * Same contract as onClick, for long clicks.
     */
    boolean onLongClick(FilerootException fe, BaseBrowserInterface baseBrowser);
}
