/*
 * A worker thread that reads the entries of its button's directory through the activity, stores
 * the children or the caught exception in the button's current readerThread, then posts
 * onLoadedFiles to the UI thread. hasFinish, guarded by this thread's monitor, turns true only
 * after the button has been told. A thread blocked in the two-argument wait is interrupted once
 * the result is posted.
 */
package os.tools.manager;

import os.tools.browser.Fileroot;
import os.tools.browser.FilerootException;

class readerThread extends Thread {
	boolean hasFinish;
	Fileroot[] children;
	FilerootException exception;
	pwdButton parentButton;
	public readerThread(pwdButton parentButton) {
		setPriority(Thread.MAX_PRIORITY);
		hasFinish=false;
		this.parentButton = parentButton;
	}
	Runnable onLoadedFiles=new Runnable(){
		public void run() {
			synchronized (readerThread.this) {
				parentButton.updateContent();
				hasFinish=true;
			}
		}
	};
	Thread waitinThread=null;
	public synchronized void wait(long timeout, Thread thread) throws InterruptedException {
		if (waitinThread!=null)
			throw new RuntimeException("unexpected");
		waitinThread = thread;
		super.wait(timeout);
		waitinThread = null;
	}
	public synchronized boolean hasFinish() {
		return hasFinish;
	}
	@Override
	public void run() {
		Fileroot childs[] = pwdButton.NULL_CHILDS;
		FilerootException exception = null;
		try {
			childs = parentButton.parentActivity.getParsedFiles(parentButton.dir);
		} catch (FilerootException e) {
			exception = e;
			e.printStackTrace();
		}


		synchronized (parentButton) {
			parentButton.readingThread.children = childs;
			parentButton.readingThread.exception = exception;
		}
		


		parentButton.parentActivity.runOnUiThread(onLoadedFiles);
		synchronized (this) {
			if (waitinThread != null)
				waitinThread.interrupt();
			waitinThread = null;
		}
	}
	public synchronized void updateParent(pwdButton pwdButton) {
		parentButton=pwdButton;
	}
}
