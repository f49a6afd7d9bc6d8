package os.tools.filterscript;

/**
 * Told by configScriptDB, after a modifying instance closes, that the stored scripts changed.
 */
public interface scriptsDBlistener {
	void onScriptDBlistener();
}
