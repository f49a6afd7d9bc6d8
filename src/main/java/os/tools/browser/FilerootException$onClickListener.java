package os.tools.browser;

import os.tools.plugins.BaseBrowserInterface;

/**
 * Define una interfaz para gestionar los eventos Click el la GUI
 */
public interface FilerootException$onClickListener {
    /**
     * The exception and the browser are passed on every call, so one shared listener instance can
     * serve all errors.
     */
    boolean onClick(FilerootException fe, BaseBrowserInterface baseBrowser);
}
