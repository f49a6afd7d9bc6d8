/*
 * Lists all stored schedules, sorted, and reacts to the add button by opening
 * schedulerNewActivity. The list is rebuilt from schedulerDB on creation and on every resume, so
 * changes made in the editor show up when the user returns. Each time the view is created, every
 * stored alarm is rearmed.
 */
package os.tools.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;
import java.util.Vector;

import os.tools.browser.FilerootAux;
import os.tools.main.SMFragment;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

class schedulerActivityFragment extends SMFragment {
    private View addTimer;
    private ListView schedulers;
    
    
    @Override
    public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        super.onCreateViewSMFragment(inflater,container,savedInstance,R.layout.scheduler);
    	
        setTitle(R.string.schedulerActivity);
        addTimer = findViewById(R.id.addtimer);
        schedulers = (ListView) findViewById(R.id.events);
        
        setActions();
        updateView();
        
        if (FilerootAux.isInstalledOnExternalSDCARD()) launcherActivity.showBootDialog(getActivity());
        // Rearms every stored schedule, so alarms match the database whenever this screen is
        // built.
        scheduleBroadcastReceiver.scheduleTasks( getBaseContext());
    }

    private void setActions() {
    	addTimer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An id of 0 opens the editor in new-schedule mode, since the editor treats any id
				// of 0 or less as new.
				launchSchedule(getBaseContext(),0L);
			}
		});
		
	}

	private void updateView() {
        Vector scheds = schedulerDB.getSchedules(getBaseContext());
        // The sort uses schedule.compareTo: alias first, then the fallback name.
        Collections.sort(scheds);
        schedulerAdapter adapter= new schedulerAdapter(schedulerActivityFragment.this, getBaseContext(), android.R.layout.simple_list_item_1, scheds);
        schedulers.setAdapter(adapter);

	}

	@Override
	protected boolean parseIntent(Intent intent) {
		return false;
	}

	final void launchSchedule( Context context, long id) {
		Intent intent = new Intent(context, schedulerNewActivity.class);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}
	
	@Override
    public void onResume(){
    	super.onResume();
    	this.updateView();
    }
}
