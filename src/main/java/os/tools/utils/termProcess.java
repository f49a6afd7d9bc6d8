/*
 * Starts a shell, as root or not, on a pseudo-terminal through Exec and exposes it as a readable
 * and writable process. The constructor builds the child environment from preferences, optionally
 * expanding $VAR references in a user PATH template, then creates the subprocess, which yields
 * three pids and two descriptors. It acquires a wake lock and starts a thread that waits for the
 * exit code, closes the process and releases the lock. getRetCode caches the result and may post a
 * notification; hasResult then blocks further writes and makes isRunning false.
 */
package os.tools.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;

import os.tools.manager.Preferences;
import os.tools.manager.androidSH;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;

public class termProcess {

    /**
     * Shared across instances and seeded with seconds since the epoch; getTicketId pre-increments
     * it so each notification gets a distinct id.
     */
    private static int ticketid = (int) (System.currentTimeMillis() / 1000);
    private boolean hasResult = false;
    private boolean controlerWaited = false;
    /**
     * Only meaningful once hasResult is true.
     */
    private int result = -7777;
    private int pid_controler = -1;
    private int pid_shell = -1;
    private int pid_pipe = -1;
    final private boolean runningAsRoot;
    final private String notifiScriptName;
    final private boolean dontNotifyOK;
    private FileDescriptor mTermFd = null;
    private FileOutputStream mTermOut = null;
    private FileInputStream mTermIn = null;
    private final Context mContext;
    final SMWakeLock wakeLock;

    /**
     * Replaces every literal ${key} with value; quoteReplacement keeps any $ or \ in value from
     * being read as group references, e.g. key HOME, value /data turns "${HOME}/bin" into
     * "/data/bin".
     */
    private String replaceSecondStep(String key, String value, String place) {
        return place.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value));
    }

    /**
     * Rewrites $KEY as ${KEY} only when followed by ':', ' ', '$', '/', '.' or the end of the
     * string, so $HOMEDIR is not taken as $HOME; e.g. key HOME turns "$HOME/bin:$PATH" into
     * "${HOME}/bin:$PATH".
     */
    private String replaceFirstStep(String key, String place) {
        String ret = place.replaceAll("\\$" + key + ":", "\\$\\{" + key + "\\}:");
        ret = ret.replaceAll("\\$" + key + " ", "\\$\\{" + key + "\\} ");
        ret = ret.replaceAll("\\$" + key + "\\$", "\\$\\{" + key + "\\}\\$");
        ret = ret.replaceAll("\\$" + key + "/", "\\$\\{" + key + "\\}/");
        ret = ret.replaceAll("\\$" + key + "\\.", "\\$\\{" + key + "\\}\\.");
        ret = ret.replaceAll("\\$" + key + "$", "\\$\\{" + key + "\\}");
        return ret;
    }

    /**
     * Same as the full constructor with no command arguments and no extra environment.
     */
    public termProcess(Context ctx, int cols, int rows, boolean asroot, boolean keep_aw, String notifiScriptName, boolean dontNotifyOK) throws IOException {
        this(ctx, cols, rows, asroot, null, null, keep_aw, notifiScriptName,dontNotifyOK);
    }

    public termProcess(Context ctx, int cols, int rows, boolean asroot, String[] cmd_parms, String[] extraEnv, boolean keep_aw, String notifiScriptName, boolean dontNotifyOK) throws IOException {
        runningAsRoot = asroot;
        this.notifiScriptName = notifiScriptName;
        this.dontNotifyOK = dontNotifyOK;
        mContext = ctx;

        // Filled by Exec.createSubprocess with the controller, shell and pipe pids, in that order.
        int[] pProcId = new int[3];
        Vector<String> envList = new Vector<String>();
        String[] envParms = null;

        envList.add("SM_API=" + Build.VERSION.SDK_INT);
        envList.add("SM_HOME=" +
                Preferences.getBaseDir(ctx));
        if (Preferences.getExportHome(ctx) == true) {
            envList.add("HOME=" + Preferences.getBaseDir(ctx));
        }

        if (Preferences.getOveridePath(ctx) == true) {
            String tmppath = Preferences.getPathVar(ctx);
            if (tmppath.length() > 0) {
                Vector<String> envListSys = new Vector<String>();

                Map<String, String> envs = System.getenv();
                Set<String> keys = envs.keySet();
                // HOME is skipped here because its value depends on the export-home preference and
                // is added below.
                for (String key : keys) {

                    if (key.equals("HOME")) {
                        continue;
                    }

                    tmppath = replaceFirstStep(key, tmppath);
                    envListSys.add(key + "=" + envs.get(key));
                }

                tmppath = replaceFirstStep("HOME", tmppath);
                tmppath = replaceFirstStep("SM_HOME", tmppath);

                //add SM_HOME


                envListSys.add("SM_HOME=" + Preferences.getBaseDir(ctx));

                if (Preferences.getExportHome(ctx)) {
                    envListSys.add("HOME=" + Preferences.getBaseDir(ctx));
                } else {
                    envListSys.add("HOME=" + envs.get("HOME"));
                }

                //add extra env vars
                if (extraEnv != null) {
                    // Extra entries were never passed through replaceFirstStep, so only references
                    // already written as ${KEY} expand to them.
                    for (int i = 0; i < extraEnv.length; i++) {
                        envListSys.add(extraEnv[i]);
                    }
                }

                //set internal variables
                Iterator itr = envListSys.iterator();

                while (itr.hasNext()) {
                    // Split at the first '=' only, so values containing '=' stay whole; an entry
                    // with no '=' would throw ArrayIndexOutOfBoundsException here.
                    String[] strval = ((String) itr.next()).split("=",2);

                    tmppath = replaceSecondStep(strval[0], strval[1], tmppath);
                }

                envList.add("PATH=" + tmppath);
            }
        }

        //add extra vars
        if (extraEnv != null) {
            for (int i = 0; i < extraEnv.length; i++) {
                envList.add(extraEnv[i]);
            }
        }

        FileDescriptor[] dsc_pipe = new FileDescriptor[2];


        // SM_API and SM_HOME are always added, so envParms is never left null.
        if (envList.size() > 0) {
            envParms = new String[envList.size()];
            for (int i = 0; i < envList.size(); i++) {
                envParms[i] = envList.get(i);
            }
        }

        int fork_timeout = Preferences.getForkTimeout(ctx);
        
        // A zero return is taken as success: dsc_pipe[0] becomes the terminal descriptor and
        // dsc_pipe[1] is handed to a GUIHandler.
        if (Exec.createSubprocess(androidSH.getShell(asroot), cmd_parms, envParms, pProcId, dsc_pipe, fork_timeout) == 0) {
            mTermFd = dsc_pipe[0];
            new GUIHandler(mContext, dsc_pipe[1]);
        }

        // The wake lock is acquired before the checks, so every failure path below releases it
        // before throwing.
        wakeLock = new SMWakeLock(mContext, keep_aw);
        wakeLock.acquire();


        if (mTermFd == null || !mTermFd.valid()) {
            wakeLock.release();
            throw new IOException("Command not found");
        }

        pid_controler = pProcId[0];
        pid_shell = pProcId[1];
        pid_pipe = pProcId[2];

        // The controller and shell pids must be positive, while a pipe pid of zero is accepted.
        if (pid_controler > 0 && pid_shell > 0 && pid_pipe >= 0) {
            mTermOut = new FileOutputStream(mTermFd);
            mTermIn = new FileInputStream(mTermFd);
            setPtyWindowSize(cols, rows);
        } else {
            // close() runs while mTermFd is still set, so the controller is killed and waited for
            // before the descriptor is closed.
            close();
            Exec.close(mTermFd);
            mTermFd = null;
            wakeLock.release();
            throw new IOException("permison denied");
        }

        // Blocks until the shell exits, then tears down and releases the wake lock once for this
        // instance.
        final Thread th = new Thread(new Runnable() {
            public void run() {

                getRetCode();
                termProcess.this.close();
                wakeLock.release();
            }
        });

        th.start();
    }

    /**
     * On a read failure the descriptor is closed and cleared, which turns later close and
     * setPtyWindowSize calls into no-ops.
     */
    public int read(byte[] buffer) throws IOException {
        try {
            return mTermIn.read(buffer);
        } catch (IOException e) {
            Exec.close(mTermFd);

            mTermFd = null;
            throw e;
        }
    }

    public boolean kill() {
        return kill(pid_shell);
    }

    /**
     * Only positive pids are signalled; the kill -9 runs with the same root mode as the shell, and
     * true means the command exited with 0.
     */
    private boolean kill(int pid) {
        if (pid > 0) {
            if (Exec.runCmd("kill -9 " + pid, runningAsRoot) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with a flag so the controller is waited for at most once, even when close is
     * reached from both the exit thread and finalize.
     */
    private synchronized void waitControler() {

        if (controlerWaited == false && pid_controler > 0) {
            Exec.waitFor(pid_controler);
            controlerWaited = true;
        }
    }

    private synchronized int getTicketId() {
        return ++ticketid;
    }

    /**
     * Synchronized, so a second caller blocks until the exit thread's wait finishes and then gets
     * the cached value.
     */
    synchronized public int getRetCode() {

        if (hasResult) {
            return result;
        }

        // Returns -1 without caching when no shell was started.
        if(pid_shell<=0){
            return -1;
        }

        result = Exec.waitFor(-pid_pipe);

        hasResult = true;

        // Posts unless there is no script name or the run succeeded and dontNotifyOK is set; e.g.
        // result 1 gives "name:1", while result 0 with dontNotifyOK posts nothing.
        if (notifiScriptName != null && ! (result==0 && dontNotifyOK)) {
            String ns = Context.NOTIFICATION_SERVICE;
            String tickerText = notifiScriptName + ":" + result;
            long when = System.currentTimeMillis();
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
            Notification fNotification = new Notification(R.drawable.icon, tickerText, when);
            fNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            Context context = mContext;
            CharSequence contentTitle = "SManager";
            CharSequence contentText = notifiScriptName + ":" + result;
            Intent notificationIntent = new Intent(mContext, launcherActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

            fNotification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

            // A fresh ticket id per notification keeps earlier notifications from being replaced.
            mNotificationManager.notify(getTicketId(), fNotification);
        }

        return result;
    }

    /**
     * Ignored once the exit code is known; errors are printed rather than thrown, unlike
     * write(int).
     */
    public void write(byte[] buffer) {
        if (hasResult == false) {
            try {
                mTermOut.write(buffer);
                mTermOut.flush();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Does not flush; callers pair it with flush().
     */
    public void write(int buffer) throws IOException {
        if (hasResult == false) {
            mTermOut.write(buffer);
        }
    }


    /**
     * Not gated on hasResult, unlike the write methods.
     */
    public void flush() throws IOException {
        mTermOut.flush();

    }

    public boolean isRunning() {
        return !hasResult;
    }

    @Override
    protected void finalize() throws Throwable {
        close();

        if (mTermOut != null) {
            try {
                mTermOut.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (mTermIn != null) {
            try {
                mTermIn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        mTermIn = null;
        mTermOut = null;

        super.finalize();
    }

    /**
     * Acts only while a descriptor exists: it kills the controller pid and then waits for it.
     */
    public void close() {
        if (mTermFd != null) {
            kill(pid_controler);
            waitControler();
        }
    }

    public void setPtyWindowSize(int cols, int rows) {
        if (mTermFd != null) {
            Exec.setPtyWindowSize(mTermFd, cols, rows, 1, 1);
        }
    }

    public boolean isWakeLocker() {
        return wakeLock.isWakeLocker();
    }

    public boolean isRunningAsRoot() {
        return runningAsRoot;
    }

}
