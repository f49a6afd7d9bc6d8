/*
 * Ends a burst of file events: it sleeps ten seconds, sends onMultiEvent to every listener on the
 * path, resumes watching if any listener remains, and clears the skip flag.
 */
package os.tools.browser;

import java.util.Vector;

class MultiEventThread extends Thread {
	final PathFileObserver fob;
	
	MultiEventThread(PathFileObserver pfo) {
		super();
		fob = pfo;
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(1000 * 10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		synchronized(fob.group) {
			for (myFileObserver fo : (Vector<myFileObserver>)fob.group.list)
				fo.onMultiEvent();
			if (fob.group.list.size() > 0) fob.group.observer.startWatching();
			fob.group.skipingEvents = false;
		}
	}
}
