/*
 * Lets the user pick several favorite scripts and folders and returns their ids to the caller. The
 * activity shows a hint once per process and creates the fragment. The fragment reuses the folder
 * browser with the flag filter shown and turns both tap and long press into a selection toggle.
 * Selections are kept by id across folder changes and marked again after each reload, and pressing
 * back at the root builds the result and finishes.
 */
package os.tools.filterscript;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import os.tools.main.SMFragment;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import android.app.Activity;
import android.content.Intent;
import java.util.Iterator;
import java.util.Vector;
import os.tools.browser.FilerootAux;
import os.tools.manager.scriptManagerActivity;

public class multiSelectorActivity extends AuxFragmentActivity {
	    
	/**
	 * Static, so the hint appears only on the first creation within the process.
	 */
	private static boolean folderHelp=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (folderHelp){
			SMFragment.Toast.makeText(this,R.string.longpresstoselectfolder,Toast.LENGTH_LONG).show(); 
			folderHelp=false;
		}
	}

	@Override
	protected Fragment getFragmentInstance() {
		return new multiSelectorActivity.multiSelectorActivityFragment(this);
	}

	static class multiSelectorActivityFragment extends
			filterScriptsActivityInterface {

			final multiSelectorActivity activity;
		
			public multiSelectorActivityFragment(multiSelectorActivity context) {
				// Starts with flag mask 0 and shows the flag selector.
				super(0);
				activity=context;
				showFilter=true;
			}

			@Override
			protected void onEmptyList() {
				// With nothing to list, the activity finishes as cancelled.
				activity.setResult(Activity.RESULT_CANCELED);
				SMFragment.Toast.makeText(this,R.string.thereisnodatatodisplay,Toast.LENGTH_LONG).show(); 
				finish();
			}
	
			Vector selectedScripts=new Vector();
		
			@Override
			protected void onSelectedScript(configScript script) {
				toggleScript(script);
			}
		
			/**
			 * Removes every stored entry with the same id, stepping c back after each removal so
			 * the shifted next element is not skipped. Only when none was found is the entry added
			 * and marked.
			 */
			private void toggleScript(configScript script){
				boolean noenc=true;
				int c=0;
				while (c < selectedScripts.size()){
					if (script.getId() == ((configScript)selectedScripts.get(c)).getId() ){
						script.selected=false;
						selectedScripts.remove(c);
						c--;
						noenc=false;
					}
					c++;
				}
			
				if (noenc){
					script.selected=true;
					selectedScripts.add(script);
				}
			
				Scripts.invalidateViews();
			}
		
			@Override
			protected void readScripts(){
				// The adapter is replaced on each reload, so the marks are set again by matching
				// ids.
				super.readScripts();
			
				// mark the entries of the new adapter that are already selected
				for(Iterator i=selectedScripts.iterator();i.hasNext();){
					configScript script=(configScript)i.next();
					for (int c=0;c <  Scripts.getAdapter().getCount();c++){
						configScript cscript	=(configScript)Scripts.getAdapter().getItem(c);
						if (cscript.getId() == script.getId()){
							cscript.selected=true;
						}
					}
				}
			}

			@Override
			protected boolean onSelectedLongItem(configScript item) {
				toggleScript(item);
				return true;
			}
		
			@Override
			public boolean onBackPressed() {
				if ( !pwd.equals("/")   ){
					return super.onBackPressed();
				}else{
					// Keeps folders and scripts whose real path exists, joining ids with ";" and
					// dropping the last separator, so ids 4 and 9 give "4;9". When nothing is
					// kept, no result is set before finishing.
					String result="";
					for(Iterator i=selectedScripts.iterator();i.hasNext();){
						configScript script=(configScript)i.next();
						if ((script.getIsDirectory()) || (new FilerootAux(script.getRealpath()).exists())){
					    	result+=script.getId()+";";
						}
					}
					if (result.length()>0){
					 	Intent intent=new Intent();
					 	intent.putExtra("result", result.substring(0, result.length()-1));
				 	
			    		// The flags extra is added only when scriptManagerActivity reports it is
			    		// initialised.
			    		if ( scriptManagerActivity.isInited(activity)){
						 	intent.putExtra("flags", 1);
						 }
					 	intent.putExtra("package", activity.getPackageName());
						activity.setResult(Activity.RESULT_OK, intent);
					}
					finish();
					return true;
				}
			}
	}
}
