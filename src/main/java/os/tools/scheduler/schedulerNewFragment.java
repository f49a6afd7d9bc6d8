/*
 * Edits one schedule, chosen by the "id" intent extra and loaded from schedulerDB; an id of 0 or
 * less gets defaults of active, 00:00 to 23:59, with every day and month flag on. All edits change
 * Data in memory only. The save button writes Data and rearms its alarm, and the delete button
 * removes it from the database and cancels its alarm. Scripts come either from the script selector
 * activity or from a chosen file that schedulerScriptDialog saves, and both paths end in
 * addScript(id, alias), which skips duplicates.
 */
package os.tools.scheduler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.allScriptsActivitySelector;
import os.tools.manager.FileBrowser;
import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.manager.externalROModifierIface.onReadableFile;
import os.tools.scriptmanager.R;
import os.tools.utils.InputDialog;

class schedulerNewFragment extends externalROModifierIface implements View.OnClickListener {
	
	private static final int SCRIPT_SELECTION = 1;
	private static final int FILE_SELECTION = 2;
	final private schedulerNewActivity activity;
    TextView nameText;
    CheckBox actived;
    TextView frequencyText;
    ListView scripts;
    /**
     * Shared with the alias, frequency and script dialogs, which change it directly before calling
     * updateView.
     */
    schedule Data;
	schedulerNewFragment(schedulerNewActivity newactivity) {
		activity = newactivity;
	}
	
    @Override
    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateViewSMFragment(inflater,container,savedInstance,R.layout.schedulernew);
        
        setTitle(activity.getTitle());

        findViewById(R.id.addscript).setOnClickListener(this);
        findViewById(R.id.addfile).setOnClickListener(this);
        findViewById(R.id.deleteschedule).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        
        findViewById(R.id.LLayoutFrequency).setOnClickListener(this);
        findViewById(R.id.LLayoutAlias).setOnClickListener(this);
        findViewById(R.id.LLayoutFrequency).setFocusable(true);
        findViewById(R.id.LLayoutAlias).setFocusable(true);
        scripts = (ListView) findViewById(R.id.scripts);
        nameText = (TextView) findViewById(R.id.name);
        actived = (CheckBox) findViewById(R.id.actived);
        frequencyText = (TextView) findViewById(R.id.frequency);
        
        // A missing extra gives -1 and is handled like a new schedule.
        long id = getIntent().getLongExtra("id", -1);
        Data = schedulerDB.getSchedule(activity,id);
        
        if (id <= 0)
        {
        	//Sin id: configurar el schedule por defecto
        	 setTitle(R.string.newtask);
        	 findViewById(R.id.deleteschedule).setEnabled(false);
        	 Data.setActivated(true);
        	 Data.setHourMinuteStart(0, 0);
        	 Data.setHourMinuteStop(23, 59);
        	 // Twelve iterations turn on every flag, covering the 7 weekdays as well as the 12
        	 // months, since both share one setter.
        	 for (int day = 0; day < 12; day++)
        		 Data.setEnabledDayMonth(day, true);
        }
        else
        {
        	setTitle(R.string.modifytask);
        }
        actived.setChecked(Data.isActivated());
        setActions();
        updateView();
    }
    
    /**
     * Rebuilds the script list and the alias and frequency labels from Data; "<>" marks an empty
     * alias.
     */
    final void updateView() {
        scriptsAdapter adapter= new scriptsAdapter(schedulerNewFragment.this, activity, android.R.layout.simple_list_item_1, Data.getScripts());
        scripts.setAdapter(adapter);
        String alias = Data.getAlias();
    	if (alias != null && alias.length() > 0){  
    		nameText.setText(alias);
    	}
    	else{
    		nameText.setText("<>");
    	}
    	
        frequencyText.setText(Data.getRepeatStr(activity));
    }

    
    @Override
	protected boolean parseIntent(Intent intent) {
		return true;
	}

	private void setActions() {
		scripts.setOnItemLongClickListener(new scriptLongClickListener(this));
	}

	@Override
	public void onClick(View v) {
		   switch (v.getId()){
           case (R.id.save):
        	   // The checkbox state is applied before saving, then the alarm is rearmed with
        	   // launch false, so a passed one-shot moves to its next date instead of being
        	   // deactivated.
        	   Data.setActivated(actived.isChecked());
        	   Data.save(activity);
        	   Data.scheduleBatch(activity, false);
        	   finish();
        	   break;
           case (R.id.LLayoutFrequency):
        	   new frequencyDialog(this, activity,  Data.getFrequencyObj(),Data.getName().toString()).show();
        	   break;
           case (R.id.LLayoutAlias):
        	   InputDialog dialog = new schedulerAliasDialog(this,this,R.string.name, R.string.newalias);
        	   dialog.setText(Data.getAlias());
        	   dialog.show();
        	   break;
           case (R.id.deleteschedule):
        	   // Removes the row and cancels the pending alarm, so no orphan alarm fires later.
        	   schedulerDB.deleteSchedule(activity,Data);
        	   Data.deleteBatch(activity);
        	   finish();
        	   break;
           case (R.id.addscript):
        	   addScript();
        	   break;
           case (R.id.addfile):
        	   FileBrowser.launch(this,  FILE_SELECTION, Preferences.getBaseDir(this), true, true, false, null);
        	   break;
		 default:
			
			break;
		}
	}


	protected void addScript() {
		startActivityForResult(new Intent(activity,allScriptsActivitySelector.class), SCRIPT_SELECTION);
	}
	
	protected void addScript(long id, String alias) {
		// Ids of 0 or less, such as the -1 default of a result with no id, are ignored.
		if (id > 0){
			ArrayAdapter adapter =  (ArrayAdapter) scripts.getAdapter();
			boolean already = false;
			// Scans the adapter's current items so a script already in the schedule is not added
			// twice.
			for (int i = 0; i < adapter.getCount(); i++){
				if (((schedule.scriptIdPair) adapter.getItem(i)).id == id){
					already = true;
					break;
				}
			}
			if (!already){
				adapter.add(new schedule.scriptIdPair(id,alias));	
				updateView();
			}
		}
	}
	

	@Override
	protected void onActivityResultParent(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
		case (SCRIPT_SELECTION):
			if (resultCode == Activity.RESULT_OK) {
				long id = data.getLongExtra("id", -1);
				String alias = data.getStringExtra("alias");
				addScript(id,alias);
			}
			break;
		case (FILE_SELECTION):
			if (resultCode == Activity.RESULT_OK) {
				// The chosen file goes to schedulerScriptDialog, which saves it as a script and
				// calls addScript back.
				String filename = data.getData().getPath();
				new schedulerScriptDialog(this,this,filename).show();
			}
			break;
		default:
			super.onActivityResultParent(requestCode, resultCode, data);
		}
	}

	@Override
	protected final void copyTo(Vector params, FilerootAux destinationdir, onReadableFile writable) {
		throw new RuntimeException("Who needs me?");	
	}
}
