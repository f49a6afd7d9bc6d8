/*
 * Handles a click on a FilerootException by asking the browser to reread the current file's
 * parent, then returns false.
 */
package os.tools.browser;

import os.tools.plugins.BaseBrowserInterface;

final class DefaultClickListener implements FilerootException.onClickListener {
    @Override
    public final boolean onClick(FilerootException fe, BaseBrowserInterface baseBrowser) {
        baseBrowser.readFile(baseBrowser.getCurrentFile().getParentFile());
        return false;
    }
}
