/*
 * Lets many listeners share one FileObserver per real path. A static map holds a fileObservers
 * group for each path, and each group owns the Vector of listeners and its PathFileObserver.
 * resumeFileWatcher enables watching and attaches a listener, and pauseFileWatcher detaches it.
 * When the last listener leaves, the observer stops and the path is dropped from the map, so the
 * next start creates a fresh group.
 */
package os.tools.browser;

import java.util.HashMap;
import android.os.FileObserver;
import java.util.Vector;

public abstract class myFileObserver {

	static HashMap observerList = new HashMap();
	private String path;
	private boolean observingFiles = false;
	
	public void stopWatching() {
		myFileObserver.fileObservers fo = (myFileObserver.fileObservers) observerList.get(path);
		if (fo != null) fo.remove(this, path);	
	}
	
	public void startWatching(Fileroot fr) {
		// Detaches from the previous path first, so a listener is never registered under two paths
		// at once.
		stopWatching();
		if (!observingFiles) return;
		// Only FilerootAux entries are watched; any other entry returns here, already detached.
		if (!(fr instanceof FilerootAux)) return;
		
		// Preguntar a alguien conectate a algún path
		path = fr.getRealPath();
		myFileObserver.fileObservers fo = (myFileObserver.fileObservers) observerList.get(path);
		if (fo == null) {
			fo = new myFileObserver.fileObservers(path);
			observerList.put(path, fo);
		}
		fo.add(this, path);
	}
		
	public void resumeFileWatcher(Fileroot fr) {
		observingFiles = true;
		startWatching(fr);
	}
	
	public void pauseFileWatcher() {
		observingFiles = false;
		stopWatching();
	}
	
	public abstract void onEvent(String path);
	
	public abstract void onMultiEvent();

	static class fileObservers {
		Vector list;		// Todas las conexiones en este path
		FileObserver observer;		// El observador del path
		String path;
		long lastEvent = 0;
		boolean skipingEvents = false; // Skip all events for 10 seconds
		
		private static final int FO_MONITORFLAGS = FileObserver.ATTRIB | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE;
	
		public fileObservers(String path) {
			list = new Vector();
			this.path = path;
			observer = new PathFileObserver(this, path, FO_MONITORFLAGS);
		}

		public synchronized void add(myFileObserver fo, String path) {
			if (!path.equals(this.path)) throw new RuntimeException("Unexpected");		
			// Removing before adding keeps a listener from appearing twice in the list.
			list.remove(fo);
			list.add(fo);
			skipingEvents = false;
			observer.startWatching();
		}
	
		public synchronized void remove(myFileObserver fo, String path) {
			if (!path.equals(this.path)) throw new RuntimeException("Unexpected");
			list.remove(fo);
			if (list.size() > 0) return;
			skipingEvents = true;
			observer.stopWatching();
			observer = null;
			myFileObserver.observerList.remove(path);
		}
	}
}
