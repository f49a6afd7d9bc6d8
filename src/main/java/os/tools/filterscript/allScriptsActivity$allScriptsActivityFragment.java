package os.tools.filterscript;

class allScriptsActivity$allScriptsActivityFragment
    extends filterScriptsActivityInterface
{
	final private allScriptsActivity activity;

	public allScriptsActivity$allScriptsActivityFragment(allScriptsActivity activity)
	{
		super(0);
		this.activity = activity;
		rawmode = true;
		showFilter = true;
	}

	@Override
	protected void onEmptyList()
	{
		// An empty list stays on screen here. The selector instead warns the user and closes.
		setShowEmptyList(true);
	}
}
