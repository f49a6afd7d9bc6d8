/*
 * Shows the script list restricted by the FAVORITE flag and supplies its options menu. The menu is
 * rebuilt from menufavorites each time it is created. Each handled item turns on edit mode or
 * opens help, the console, the all-scripts screen, the script browser, advanced options or the
 * about box. Items not handled here go to the superclass.
 */
package os.tools.filterscript;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import os.tools.main.launcherActivityReal;
import os.tools.manager.About;
import os.tools.manager.Preferences;
import os.tools.manager.advancedOptionsDialog;
import os.tools.manager.androidShellPty;
import os.tools.scriptmanager.R;
import os.tools.utils.Help;

public class favoritesActivity extends filterScriptsActivityInterface {
	public favoritesActivity() {
		super(configScriptFlags.FAVORITE);
	}	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mInflater) {
		// Clearing first keeps items from piling up when the menu is built again.
		menu.clear();
		mInflater.inflate(R.menu.menufavorites,menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit:
			this.setEditMode(true);
			return true;
		case R.id.help:
			Help.showHelp(this.getBaseContext(),Help.ht.FAVORITES);
			return true;
		case R.id.console:
			androidShellPty.reatachToScript(this.getBaseContext(), Preferences.getBaseDir(this));
			return true;
		case R.id.oall:
			startActivity(new Intent(this.getBaseContext(), allScriptsActivity.class));
			return true;
		case R.id.obrowser:
			launcherActivityReal.switchTo(this.getBaseContext(), launcherActivityReal.TypeFragment.SCRIPT_MANAGER,true);
			return true;
		case R.id.advanced:
			new advancedOptionsDialog(this).show();
			return true;
		case R.id.about:
			About.show(this.getBaseContext());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onEmptyList() {
		setShowEmptyList(true);
	}
	@Override
	public void onCreateViewSMFragment2(LayoutInflater i,ViewGroup c,Bundle b) {
		super.onCreateViewSMFragment2(i,c,b);
		// Options menu callbacks reach this fragment only after this call.
		this.setHasOptionsMenu(true);
	}
	@Override
	protected boolean parseIntent(Intent i) {
		// Only a main-action intent is accepted; any other action returns false.
		return Intent.ACTION_MAIN.equals(i.getAction()); 
	}		
}
