/*
 * Runs on the UI thread to redraw the list once per batch of mime updates, clearing the adapter's
 * request flag under the adapter lock so the worker can post again.
 */
package os.tools.browser;

final class InvalidateViewsRunnable implements Runnable {
	final filerootAdapter adapter;
	InvalidateViewsRunnable(filerootAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {
		synchronized (adapter) {
			if (adapter.invalidationsRequested) {
				((FileBrowserActivityInterface)adapter.mActivity).invalidateViews();
				adapter.invalidationsRequested = false;
			}
		}// sync
	}// run
}// fin class InvalidateViewsRunnable
