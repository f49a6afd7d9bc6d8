/*
 * Receives kernel file events for one path and forwards matching ones to every listener in its
 * group. An event less than ten seconds after the previous one puts the group into skipping mode,
 * stops the observer and hands over to MultiEventThread, which later sends a single onMultiEvent.
 */
package os.tools.browser;

import android.os.FileObserver;

import java.util.Vector;

class PathFileObserver extends FileObserver {
	final myFileObserver.fileObservers group;
	PathFileObserver(myFileObserver.fileObservers fobs, String path, int flags) {
		super(path, flags); 
		group = fobs;	
	}
	
	@Override
	public void onEvent(int event, String path) {
		synchronized(group) {
			if (group.skipingEvents) return;
		
			long actualTime = System.currentTimeMillis();
			if ((actualTime - group.lastEvent) < 1000 * 10) {
				group.skipingEvents = true;
				group.observer.stopWatching();
				new MultiEventThread(this).start();
				return;
			}
			group.lastEvent = actualTime;
			
			if ((event & (FileObserver.ATTRIB | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE)) != 0) {
				for (myFileObserver fo : (Vector<myFileObserver>)group.list)
					fo.onEvent(path);
			}
		}
	}// onEvent
}// fin class PathFileObserver
