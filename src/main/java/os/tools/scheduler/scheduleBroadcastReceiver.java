/*
 * Receives the alarms that schedule.scheduleBatch arms, where the intent action carries the
 * schedule id. It loads that schedule, queues its scripts for execution, and rearms it with launch
 * set to true. scheduleTasks rearms every stored schedule without launching anything.
 */
package os.tools.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

import os.tools.utils.SMsg;

public class scheduleBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = scheduleBroadcastReceiver.class.getName();
	@Override
	public void onReceive(Context context, Intent intent) {
		schedule sched;
		String schedid = intent.getAction();
		// A non-numeric action makes parseInt throw NumberFormatException.
		sched = schedulerDB.getSchedule(context,Integer.parseInt(schedid));
		if (sched == null) {
			Toast.makeText(context, "Alarm " + schedid + " was removed",  Toast.LENGTH_SHORT).show();
		}
		else{
			SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy H:mm:ss");
			SMsg.d(LOG_TAG, "Executed schedule " + sched.getAlias() + " at " + df.format(System.currentTimeMillis()) + " pid=" + android.os.Process.myPid());
			// Queuing comes before rescheduling, because scheduleBatch may deactivate and save the
			// schedule.
			sched.queueJobToExecute(context);
			sched.scheduleBatch(context, true);	//Reschedule the next run; one-shot schedules get disabled.
		}

	}


	/**
	 * Reschedules the alarms of all stored schedules.
	 * @param context
	 */
	public static void scheduleTasks(Context context) {
		Vector schedulers = schedulerDB.getSchedules(context);
		Iterator scheds = schedulers.iterator();
		while (scheds.hasNext()){
			schedule sched = (schedule) scheds.next();
			sched.scheduleBatch(context, false);
		}
	}


}
