/*
 * Runs requested script jobs one at a time inside a service. The static entry points pack the job
 * parameters into an intent, count the request and take a wake lock before starting the service.
 * onStartCommand turns each intent into a multiScriptsLauncherThread and queues it. A single
 * manager thread takes the queued jobs in order and runs each to the end, then calls
 * stopSelfResult with that job's start id. It releases the wake lock once the queue is empty and
 * no sent request is still waiting. All shared static state is changed while holding the Threads
 * lock.
 */
package os.tools.batch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Vector;

import os.tools.scriptmanager.R;
import os.tools.utils.SMWakeLock;

public class multiScriptsLauncher extends Service {
    /**
     * Null while no manager thread exists; set and cleared only under the Threads lock.
     */
    static Thread manager = null;
    static Vector<multiScriptsLauncherThread> Threads = new Vector<multiScriptsLauncherThread>();
    static SMWakeLock wakeLock;
    /**
     * Requests sent to startService but not yet queued, raised in requestJob and lowered in
     * addJobReal.
     */
    static int jobsRequested = 0;
    /**
     * Ids of the job the manager is running, read by requestJob to detect duplicates. They keep
     * their last values after the manager ends.
     */
    static long runningScriptId;
    static long runningWidgetId;

	Handler mHandler;

    /**
     * A redelivered intent has no matching increment from requestJob in this process, so the count
     * is not lowered. A wake lock is taken here if none is held.
     */
    private void addJobReal(multiScriptsLauncherThread job, boolean redelivered) {
        synchronized (Threads) {
            if (!redelivered)
                jobsRequested--;
            else if (wakeLock == null) {
				wakeLock = new SMWakeLock(this, true);
                wakeLock.acquire();
            }
            if (jobsRequested < 0)
                throw new RuntimeException("jobsRequested<0");
            Threads.add(job);
            // The manager clears itself under this same lock only when the queue is empty, so a
            // job added here is either picked up by the running manager or starts a new one.
            if (manager == null) {
                (manager = new Thread() {
                    public void run() {
                        for (; ; ) {
                            final multiScriptsLauncherThread Actual;
                            synchronized (Threads) {
                                if (Threads.size() <= 0) {
                                    manager = null;
                                    // The wake lock is kept while requests are still on their way
                                    // to onStartCommand. The addJobReal call that queues them
                                    // starts a new manager, and that manager releases the lock.
                                    if (jobsRequested <= 0) {
                                        wakeLock.release();
                                        wakeLock = null;
                                    }
                                    return;
                                }
                                Actual = Threads.get(0);
                                Threads.remove(0);
                                runningScriptId = Actual.mScriptId;
                                runningWidgetId = Actual.mWidgetId;
                            }

                            Actual.start();

                            boolean fSeguir = true;
                            // The thread is joined again after an interrupt until it is no longer
                            // alive.
                            while (fSeguir)
                                try {
                                    Actual.join();
                                    fSeguir = Actual.isAlive();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            // Stops the service only if this job's start id is the most recent
                            // one, so later starts keep the service running.
                            stopSelfResult(Actual.getStartId());
                        }
                    }
                }
                ).setName("multiScripts waiter");
                manager.start();
            }
        }
    }

	private static void requestJob(Context ctx, int filterFlags, boolean waitSD, String[] params, long callTipe, boolean showLastlog, long widgetId, long scriptId) {
        // Only widget-by-script runs are checked for duplicates. With no widget id, a matching
        // script id shows a toast. With a widget id, a running job must match both ids and a
        // queued job only the widget id, and a "running" result is broadcast for the widget. In
        // either case no job is queued.
        if (callTipe == batchListActivity.TYPE_WIDGET_SCRIPTID) {
            synchronized (Threads) {
                //check if is running the same script
                boolean isRunningState = false;
                if (manager != null) {
                    if (widgetId < 0)
                        isRunningState = runningScriptId == scriptId;
                    else
                        isRunningState = runningWidgetId == widgetId && runningScriptId == scriptId;
                    if (isRunningState) {
                        if (widgetId < 0) {
                            Toast.makeText(ctx, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent valueIntent = new Intent();
                            valueIntent.setAction(onBroadcastReceiver.ACTION_WIDGET_EXECUTED);
                            valueIntent.putExtra("widgetId", widgetId);
                            valueIntent.putExtra("result", "running");
                            ctx.sendBroadcast(valueIntent);
                        }
                        return;
                    }
                }
                //check if it is in the queue
                for (int i = 0; i < Threads.size(); i++) {
                    multiScriptsLauncherThread thread = Threads.get(i);
                    if (widgetId < 0) {
                        if (thread.mScriptId == scriptId) {
                            Toast.makeText(ctx, R.string.widgetalreadyrunning, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        if (thread.mWidgetId == widgetId) {
                            Intent valueIntent = new Intent();
                            valueIntent.setAction(onBroadcastReceiver.ACTION_WIDGET_EXECUTED);
                            valueIntent.putExtra("widgetId", widgetId);
                            valueIntent.putExtra("result", "running");
                            ctx.sendBroadcast(valueIntent);
                            return;
                        }
                    }
                }
            }
        }
        Intent intent = new Intent(ctx, multiScriptsLauncher.class);
        intent.putExtra("filterFlags", filterFlags);
        intent.putExtra("waitMounted", waitSD);
        intent.putExtra("env", params);
        intent.putExtra("type", callTipe);
        intent.putExtra("showLogActivity", showLastlog);
        intent.putExtra("widgetId", widgetId);
        intent.putExtra("scriptId", scriptId);
        // Counted and kept awake before startService, so the device cannot sleep between this call
        // and onStartCommand.
        synchronized (Threads) {
            jobsRequested++;
            if (wakeLock == null) {
				wakeLock = new SMWakeLock(ctx, true);
                wakeLock.acquire();
            }
        }
        ctx.startService(intent);
    }

    public static void addWidgetEvent(Context ctx, boolean waitSD, String[] params, long widgetId) {
        // Widget runs pass -1 filter flags and never open the log screen.
        requestJob(ctx, -1, waitSD, params, batchListActivity.TYPE_WIDGET, false, widgetId, -1);
    }

    public static void addWidgetEvent(Context ctx, boolean waitSD, String[] params, long widgetId, long scriptId) {
        requestJob(ctx, -1, waitSD, params, batchListActivity.TYPE_WIDGET_SCRIPTID, false, widgetId, scriptId);
    }

    public static void addEvent(Context ctx, int filterFlags, boolean waitSD, String[] params, long callTipe, boolean showLastlog) {
        requestJob(ctx, filterFlags, waitSD, params, callTipe, showLastlog, -1, -1);
    }

    public static void addEvent(Context ctx, boolean waitSD, String[] params, long callTipe, boolean showLastlog) {
        requestJob(ctx, -1, waitSD, params, callTipe, showLastlog, -1, -1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service and shows the lost start id, and START_NOT_STICKY keeps
        // it from being restarted for that id.
        if (intent == null) {
            stopSelf();
            Toast.makeText(this, "Lost job " + startId, Toast.LENGTH_LONG).show();
            return START_NOT_STICKY;
        }
		if (mHandler==null)
			mHandler=new Handler();
        // Missing extras fall back to -2 filter flags and type -9999, which matches no run kind.
        int filterFlags = intent.getIntExtra("filterFlags", -2);
        boolean waitSD = intent.getBooleanExtra("waitMounted", true);
        String[] params = intent.getStringArrayExtra("env");
        long type = intent.getLongExtra("type", -9999);
        long widgetId = intent.getLongExtra("widgetId", -1);
        long scriptId = intent.getLongExtra("scriptId", -1);
        boolean showLastLog = intent.getBooleanExtra("showLogActivity", false);

        multiScriptsLauncherThread thr = new multiScriptsLauncherThread(this, filterFlags, waitSD, params, type, showLastLog, startId, widgetId, scriptId, mHandler);
        // Any flag other than START_FLAG_RETRY, i.e. START_FLAG_REDELIVERY, marks the intent as
        // redelivered.
        addJobReal(thr, (flags & ~Service.START_FLAG_RETRY) != 0);
        // If the process dies before stopSelfResult for this id, the system sends the intent again
        // with the redelivery flag.
        return START_REDELIVER_INTENT;
    }
}
