package os.tools.manager;

/**
 * Callbacks for a host of pwdButton: selection, loading popup and content refresh.
 */
interface pwdButtonListener {
	/**
	 * notice the button click in this class, the parent activity can decide what to do with.
	 * @param view
	 */
	public void onSelected(pwdButton view);
	public void ShowLoadingPopUp(boolean show);
	public void onUpdateContent(pwdButton view);
}
