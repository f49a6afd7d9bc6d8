package os.tools.browser;

import java.util.HashMap;

public abstract class myFileObserver {

	/**
	 * One group per real path, so all watchers of the same directory share a single FileObserver.
	 */
	static HashMap observerList = new HashMap();
	private String path;
	private boolean observingFiles = false;
	
	/**
	 * No-op when the current path has no group.
	 */
	public void stopWatching() {
		myFileObserver$fileObservers fo = (myFileObserver$fileObservers) observerList.get(path);
		if (fo != null) fo.remove(this, path);	
	}
	
	/**
	 * Always detaches from the previous path first. It reattaches only while resumed, and only for
	 * FilerootAux items.
	 */
	public void startWatching(Fileroot fr) {
		stopWatching();
		if (!observingFiles) return;
		if (!(fr instanceof FilerootAux)) return;
		
		// Preguntar a alguien conectate a algún path
		path = fr.getRealPath();
		myFileObserver$fileObservers fo = (myFileObserver$fileObservers) observerList.get(path);
		if (fo == null) {
			fo = new myFileObserver$fileObservers(path);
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
}
