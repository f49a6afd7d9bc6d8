package os.tools.batch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.widget.SMWidgetDB;
import os.tools.widget.SMWidgetDB.configScriptWidget;

public class batchListActivity extends AuxFragmentActivity {
    public final static long TYPE_BOOT = -1;
    public final static long TYPE_NETWORK = -2;
    public final static long TYPE_WIDGET = -10;
    public final static long TYPE_WIDGET_SCRIPTID = -11;
    private static final String ON_BOOT_LOG_FILE = "onboot";
    private static final String ON_NETWORK_LOG_FILE = "onnetwork";
    private static final String FICHERO = "Fichero";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		FilerootAux.initFilerrot(this, true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment getFragmentInstance() {
        return new batchListActivityFragment();
    }

    public static void launch(Context ctx, long log_type, long log_idx, boolean reorder) {
        launch(ctx, getLogFile(ctx, log_type, log_idx).getAbsolutePath(), reorder);
    }

    public static void launch(Context context, String file) {
        launch(context, file, false);
    }

    private static void launch(Context context, String file, boolean reorder) {
        Intent intent = new Intent(context, batchListActivity.class);
        intent.putExtra(FICHERO, file);
        if (reorder)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    static long readlong(FileInputStream fis) throws IOException {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l = (l << 8) | fis.read();
        }
        return l;
    }

    public static String getLogDir(Context context) {
        File rootPath = Environment.getExternalStorageDirectory();
        if (rootPath == null)
            throw new RuntimeException("getExternalStorageDirectory()");
        return (rootPath.getAbsolutePath() +
                "/Android/data/" + context.getPackageName() +
                "/log/"
        );
    }

    public static File getLogFile(Context ctx, long callTipe, long callIdx) {
        String lastFile;
        if (callTipe == TYPE_BOOT)
            lastFile = ON_BOOT_LOG_FILE;
        else if (callTipe == TYPE_NETWORK)
            lastFile = ON_NETWORK_LOG_FILE;
        else if (callTipe == TYPE_WIDGET)
            lastFile = "wid" + callIdx;
        else if (callTipe == TYPE_WIDGET_SCRIPTID)
            lastFile = "rwid" + callIdx;
        else if (callTipe > 0)    // los id de scheduler son > 0
            lastFile = "sch" + schedulerDB.getSchedule(ctx, callTipe).getId();
        else
            throw new RuntimeException("Undefined type");
        return new File(getLogDir(ctx) + lastFile);
    }

    public static String getLogName(Context ctx, long callTipe, long callIdx) {
        String lastName;
        if (callTipe == TYPE_BOOT)
            lastName = ON_BOOT_LOG_FILE;
        else if (callTipe == TYPE_NETWORK)
            lastName = ON_NETWORK_LOG_FILE;
        else if (callTipe == TYPE_WIDGET) {
            configScriptWidget config = SMWidgetDB.getWidget(ctx, callIdx);
            if (config == null)
                lastName = "WID: REMOVED";
            else
                lastName = "WID: " + config.script.getAlias();
        } else if (callTipe == TYPE_WIDGET_SCRIPTID) {
            configScript config = configScriptDB.getRecord(ctx, callIdx);
            if (config == null)
                lastName = "RWID: REMOVED";
            else
                lastName = "RWID: " + config.getAlias();
        } else if (callTipe > 0)
            lastName = (String) schedulerDB.getSchedule(ctx, callTipe).getName();
        else
            throw new RuntimeException("Undefined type");
        return lastName;
    }

    public static void selectLog(Context ctx) {
        new selectLogDialog(ctx).show();
    }

    public static String getLogFileName(File file) {
        String str = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            if (fis.read() == 1) {
                batchListActivity.readlong(fis);
                batchListActivity.readlong(fis);
                ObjectInputStream ois = new ObjectInputStream(fis);
                str = (String) ois.readObject();
                ois.close();
                fis.close();
            } else {
                fis.close();
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                raf.read();
                raf.readLong();
                raf.readLong();
                str = raf.readUTF();
                raf.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
