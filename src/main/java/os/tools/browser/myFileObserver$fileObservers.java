package os.tools.browser;

import android.os.FileObserver;

import java.util.Vector;

class myFileObserver$fileObservers {
	Vector list;		// Todas las conexiones en este path
	FileObserver observer;		// El observador del path
	String path;
	long lastEvent = 0;
	boolean skipingEvents = false; // Skip all events for 10 seconds
		
	private static final int FO_MONITORFLAGS = FileObserver.ATTRIB | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE;
	
	public myFileObserver$fileObservers(String path) {
		list = new Vector();
		this.path = path;
		observer = new PathFileObserver(this, path, FO_MONITORFLAGS);
	}

	/**
	 * Removing before adding keeps each watcher in the list once. Adding also ends any skip period
	 * and restarts watching.
	 */
	public synchronized void add(myFileObserver fo, String path) {
		if (!path.equals(this.path)) throw new RuntimeException("Unexpected");		
		list.remove(fo);
		list.add(fo);
		skipingEvents = false;
		observer.startWatching();
	}
	
	/**
	 * The last watcher out stops the observer and drops the group from the shared map. A later
	 * startWatching builds a new group.
	 */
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
