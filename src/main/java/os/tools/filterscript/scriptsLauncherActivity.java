/*
 * Launches scripts from a semicolon-separated list of record ids passed in the "scripts" extra. At
 * the root it shows only those records, or opens the folder when the list is a single folder id;
 * below that, the inherited listing takes over. Ids whose records are gone are dropped and named
 * in a toast, and the screen closes when none remain. Picking a script runs it once and closes the
 * screen.
 */
package os.tools.filterscript;

import android.support.v4.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;
import os.tools.console.consoleActivity;
import os.tools.main.SMFragment;
import os.tools.manager.scriptManagerActivity;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;

public class scriptsLauncherActivity extends AuxFragmentActivity {

	@Override
	protected Fragment getFragmentInstance() {
		return new scriptsLauncherActivityFragment(this);
	}

	public static class scriptsLauncherActivityFragment extends filterScriptsActivityInterface {
		final scriptsLauncherActivity activity;
		private String receivedScripts;
		private boolean bg;
	
		public scriptsLauncherActivityFragment(scriptsLauncherActivity parent) {
			super(0);
			activity=parent;
		}
	
		protected void onEmptyList() {
			SMFragment.Toast.makeText(this,R.string.thereisnodatatodisplay, Toast.LENGTH_LONG).show();
			finish();
		}

	
	
		@Override
		public void onCreateViewSMFragment2(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			// Read before the base setup runs, so it is already set if that setup lists scripts
			// through readScripts.
			receivedScripts=null;
			receivedScripts = getIntent().getStringExtra("scripts");	
			super.onCreateViewSMFragment2(inflater, container, savedInstanceState);
			bg=getIntent().getBooleanExtra("bg", false);
		
			if (receivedScripts == null) {
				onEmptyList();
			}
		}


	    @Override
	    protected void readScripts() { 		
	    	// pwd is a path string here; "/" is the root, where the received ids are listed
	    	// instead of a folder.
	    	if (pwd.equals("/")) {
	    		String[] scriptsIds=receivedScripts.split(";");
	    		configScript[] allScripts= new configScript[scriptsIds.length];
	    		int k=0;
	    		for (k = 0; k < scriptsIds.length; k++) {
	    			allScripts[k]=configScriptDB.getRecord(getBaseContext(), Long.parseLong(scriptsIds[k]));
	    		}			
	    		// a single folder id opens that folder
	    		if (k==1 && allScripts[0]!=null && allScripts[0].getIsDirectory()) {
	    			// The parent and alias are joined and doubled slashes collapsed, e.g. parent
	    			// "/" and alias "tools" give "//tools", then "/tools".
	    			pwd=allScripts[0].getParent()+
	    					"/"+allScripts[0].getAlias();
	    			while (pwd.contains("//")) {
	    				pwd=pwd.replace("//", "/");
	    			}
	    			super.readScripts();
	    		} else {
		    		// cont counts the records still present; erase collects the missing ids, each
		    		// followed by a space, e.g. "7 9 ", for the toast.
		    		int cont=0;
		    		String erase="";
		    		for (int i = 0; i < allScripts.length; i++) {
						if (allScripts[i]==null) {
							erase+=scriptsIds[i]+" ";
						}else {
							cont++;
						}
					}
	    		
		    		if (cont>0) {
		    			if (cont!=allScripts.length) {
		    				// When some ids are missing, the found records are packed into an
		    				// array of cont entries in their original order.
		    				configScript[] scripts=new configScript[cont];
		    				int j=0;
		    				for (int i = 0; i < scriptsIds.length; i++) {
		    					if (allScripts[i]!=null) {
		    						scripts[j] = allScripts[i];
		    						j++;
		    					}
		    				}
	    				
		    				SMFragment.Toast.makeText(this, this.getString(R.string.scriptconfigdeleted,erase), Toast.LENGTH_SHORT).show();
		    				allScripts=scripts;
		    			}
	    		
		    			// The row selected in the previous adapter is kept over the reload; -1
		    			// when no adapter was set yet.
		    			int position=-1;
		    	    scriptsAdapter oldAdapter=(scriptsAdapter)Scripts.getAdapter();
		    	    if (oldAdapter!=null)
		    	     position=oldAdapter.getSelected();
	    				
		    			scriptsAdapter favoriteAdapter=new scriptsAdapter(
		    							getBaseContext(),
		    							R.layout.scripts_list_item,
		    							R.id.archive,allScripts);
		    			if (favoriteAdapter.getCount() <= 0 && pwd.equals("/")) {
		    				onEmptyList();
		    			}

		    			setTitle(getResources().getString(R.string.allfavorites)+ " "+pwd);

		    			Scripts.setAdapter(favoriteAdapter);
		    			setSelection(position);
		    		} else {
		    			// Every id was missing, so the screen names them and closes.
		    			SMFragment.Toast.makeText(this, this.getString(R.string.scriptconfigdeleted,erase), Toast.LENGTH_SHORT).show();
		    			finish();
		    		}  
	    		}
    		
	    	} else {
	     		super.readScripts();
	    	}
 
	    }
    
	    @Override
	    public void onPause() {
	    	super.onPause();
	    	// Leaving the screen closes it, so it does not stay behind after a launch.
	    	finish();
	    }
    
		@Override
		protected void onSelectedScript(configScript script) {
			if (bg && scriptManagerActivity.isInited(getBaseContext())) {
				Intent i = new Intent();
				i.setData(Uri.parse("scriptid://scriptid/id/"+ script.getId()));
				i.setAction("os.devwom.smwidgets.ACTION_SHORTCUT_RUN");
				activity.sendBroadcast(i);
			} else {
				consoleActivity.launch(activity,script.getId());
			}
			finish(); 
		}

		@Override
		protected boolean onSelectedLongItem(configScript selected) {
			// Long presses are consumed and do nothing.
			return true; 
		}
	}
}
