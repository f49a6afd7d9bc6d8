/*
 * Shows the saved result of a batch run of scripts, read from a log file on external storage, and
 * maps each run kind (boot, network, widget, widget-by-script, schedule) to a log path and a
 * display name. The launch methods pass the absolute log path in the FICHERO extra. The fragment
 * reads that path back and parses the file in one of two formats, chosen by its first byte. It
 * then fills a list of entries, a title and a timestamp. Tapping an entry opens a lower panel with
 * its details, and Back closes that panel before leaving the screen.
 */
package os.tools.batch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;

import os.tools.browser.FilerootAux;
import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.scheduler.schedulerDB;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.widget.SMWidgetDB;
import os.tools.widget.SMWidgetDB.configScriptWidget;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Vector;
import os.tools.browser.browserActivity;
import os.tools.main.launcherActivityReal;
import os.tools.manager.Preferences;
import os.tools.manager.externalROModifierIface;
import os.tools.scriptmanager.R;
import os.tools.utils.ConfirmDialog;

public class batchListActivity extends AuxFragmentActivity {
    /**
     * Run kinds are zero or negative sentinels, because getLogFile and getLogName treat any value
     * above zero as a scheduler id.
     */
    public final static long TYPE_BOOT = -1;
    public final static long TYPE_NETWORK = -2;
    public final static long TYPE_WIDGET = -10;
    public final static long TYPE_WIDGET_SCRIPTID = -11;
    private static final String ON_BOOT_LOG_FILE = "onboot";
    private static final String ON_NETWORK_LOG_FILE = "onnetwork";
    /**
     * Intent extra key that carries the absolute log path from every launch method to the
     * fragment.
     */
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

    /**
     * Resolves the path through getLogFile, so the kind and index rules there apply; for example
     * TYPE_WIDGET with index 7 opens <log dir>/wid7.
     */
    public static void launch(Context ctx, long log_type, long log_idx, boolean reorder) {
        launch(ctx, getLogFile(ctx, log_type, log_idx).getAbsolutePath(), reorder);
    }

    /**
     * parent is cast to Activity only when closeParent is true, so any Context is accepted
     * otherwise.
     */
    public static void launch(Context context, Context parent, File file, boolean closeParent) {
        launch(context, file.getAbsolutePath());
        if (closeParent)
            ((Activity) parent).finish();
    }

    public static void launch(Context context, String file) {
        launch(context, file, false);
    }

    /**
     * With reorder, NEW_TASK|MULTIPLE_TASK opens the viewer in its own separate task, which also
     * lets a non-Activity context start it.
     */
    private static void launch(Context context, String file, boolean reorder) {
        Intent intent = new Intent(context, batchListActivity.class);
        intent.putExtra(FICHERO, file);
        if (reorder)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /** Reads the objects of an old-format log: its name and its list of entries, no other class. */
    static class logInputStream extends ObjectInputStream {
        logInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            // Strings are written as string records rather than class descriptors, so they never
            // reach this hook; the stored name still reads, while any class other than ArrayList
            // or script aborts with InvalidClassException, which both readers catch.
            if (!desc.getName().equals(ArrayList.class.getName()) && !desc.getName().equals(script.class.getName()))
                throw new InvalidClassException(desc.getName(), "not in a log");
            return super.resolveClass(desc);
        }
    }

    /**
     * Builds a big-endian long from eight single-byte reads, the same layout
     * RandomAccessFile.readLong uses; bytes 00 00 00 00 00 00 01 00 give 256.
     */
    static long readlong(FileInputStream fis) throws IOException {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l = (l << 8) | fis.read();
        }
        return l;
    }

    /**
     * Returns <external storage>/Android/data/<package>/log/ with a trailing slash, so getLogFile
     * can append a bare file name.
     */
    public static String getLogDir(Context context) {
        File rootPath = Environment.getExternalStorageDirectory();
        if (rootPath == null)
            throw new RuntimeException("getExternalStorageDirectory()");
        return (rootPath.getAbsolutePath() +
                "/Android/data/" + context.getPackageName() +
                "/log/"
        );
    }

    /**
     * TYPE_NETWORK gives <log dir>/onnetwork, and a widget index 3 gives wid3 or rwid3. A positive
     * value is looked up in schedulerDB and named "sch" plus the record's id, and zero or any
     * other negative value throws.
     */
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

    /**
     * Parallels getLogFile but returns a label. For widget kinds the label reads REMOVED when the
     * widget or script record lookup returns null; otherwise it carries the script alias.
     */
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

    /**
     * Both formats start with one byte followed by two 8-byte longs (id, then time). If that byte
     * is 1, serialized objects follow, the first being the name String; any other value means a
     * modified-UTF-8 name follows. Any failure prints the trace and returns the empty string.
     */
    public static String getLogFileName(File file) {
        String str = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            if (fis.read() == 1) {
                batchListActivity.readlong(fis);
                batchListActivity.readlong(fis);
                ObjectInputStream ois = new logInputStream(fis);
                str = (String) ois.readObject();
                ois.close();
                fis.close();
            } else {
                fis.close();
                // Reopened from the start because the FileInputStream already consumed the first
                // byte; raf.read() skips it again before the two longs.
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

	/**
	 * Holds the log path from the intent and the views. abajo is the lower detail panel, and out
	 * and selected are the texts inside it.
	 */
	static class batchListActivityFragment extends externalROModifierIface {
	    String mFichero;

	    private TextView calendarView;
	    TextView out;
	    View abajo;
	    TextView selected;
	    protected ListView scripts;

	    @Override
	    protected boolean parseIntent(Intent intent) {
	        // The intent is not examined here; the path is taken from the FICHERO extra in
	        // onCreateViewSMFragment2.
	        return true;
	    }

	    @Override
	    public void onCreateViewSMFragment2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        // The views below are looked up only after this call inflates R.layout.onboot.
	        super.onCreateViewSMFragment(inflater, container, savedInstanceState, R.layout.onboot);

	        setHasOptionsMenu(true);

	        mFichero = getIntent().getStringExtra(FICHERO);

	        scripts = (ListView) findViewById(R.id.scripts);
	        out = (TextView) findViewById(R.id.out);
	        selected = (TextView) findViewById(R.id.selected);
	        abajo = findViewById(R.id.abajo);
	        calendarView = (TextView) findViewById(R.id.calendar);

	        // The panel starts hidden with weight 0 so the list takes the space; the first tap
	        // gives it weight 1 and a share of the height.
	        abajo.setVisibility(View.GONE);
	        LinearLayout.LayoutParams loParams = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                0,
	                0);
	        abajo.setLayoutParams(loParams);

	        scripts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                if (abajo.getVisibility() != View.VISIBLE) {
	                    LinearLayout.LayoutParams loParams = new LinearLayout.LayoutParams(
	                            LinearLayout.LayoutParams.MATCH_PARENT,
	                            0,
	                            1);
	                    abajo.setLayoutParams(loParams);
	                    abajo.setVisibility(View.VISIBLE);
	                }
	                // Adapter items are the script records parsed by procesCreation.
	                script scriptItem = (script) parent.getItemAtPosition(position);
	                selected.setText(getResources().getString(R.string.selected) + " " + scriptItem.getAlias());
	                out.setText(getResources().getString(R.string.comandExecuted) + "\n");
	                out.append(scriptItem.getCmdLine() + "\n");
	                out.append(getResources().getString(R.string.exitcode, scriptItem.getExitCode()) + "\n");
	                out.append(getResources().getString(R.string.output) + "\n");
	                out.append(scriptItem.getOutput());
	            }
	        });
	        scripts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	            @Override
	            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
	                // The dialog appears only for an entry with a nonzero exit code and when the
	                // "longclick" preference in "APP" is true (default true). Otherwise false is
	                // returned and the press is not consumed.
	                if (position >= 0) {
	                    final script scriptItem = (script) parent.getItemAtPosition(position);
	                    if ((scriptItem.getExitCode() != 0) && (getActivity().getSharedPreferences("APP", Context.MODE_WORLD_READABLE).getBoolean("longclick", true))) {
	                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
	                        alert.setTitle(R.string.sudomessage);
	                        alert.setMessage(getResources().getString(R.string.runpriviliged, scriptItem.getAlias()));
	                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int whichButton) {
	                                // Confirming queues the entry again by its stored filter flags
	                                // and transaction id.
	                                browserActivity.addEvent(getActivity(), scriptItem.getFilterFlags(), scriptItem.getTransactionId());
	                            }
	                        });
	                        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int whichButton) {// Canceled.
	                            }
	                        });

	                        alert.show();
	                        return true;
	                    }
	                }
	                return false;
	            }
	        });

	        procesCreation(mFichero);
	    }

	    /**
	     * If the file is missing or unreadable, id stays -1, which equals TYPE_BOOT and selects
	     * the boot title. The time then stays 0, the epoch shown in local time.
	     */
	    private void procesCreation(String fichero) {
	        abajo.setVisibility(View.GONE);
	        long id = -1, fecha = 0;
	        File file = new File(fichero);
	        ArrayList<script> Vscripts = null;
	        if (file.exists()) {
	            try {
	                FileInputStream fis = new FileInputStream(file);
	                if (fis.read() == 1) {
	                    id = batchListActivity.readlong(fis);
	                    fecha = batchListActivity.readlong(fis);
	                    ObjectInputStream ois = new logInputStream(fis);
	                    // skip the stored log name
	                    ois.readObject();
	                    // The second serialized object is the entry list; the cast is unchecked.
	                    Vscripts = (ArrayList<script>) ois.readObject();
	                    ois.close();
	                    fis.close();
	                } else {
	                    fis.close();
	                    RandomAccessFile raf = new RandomAccessFile(file, "r");
	                    raf.read();
	                    id = raf.readLong();
	                    fecha = raf.readLong();
	                    raf.readUTF();
	                    Vscripts = new ArrayList<script>();
	                    // Records are read until the script constructor throws at end of file.
	                    // That exception ends the loop and closes the file, and entries read
	                    // before it stay in the list.
	                    try {
	                        while (true)
	                            Vscripts.add(new script(raf));
	                    } catch (Exception e) {
	                        raf.close();
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }

	        // TYPE_WIDGET_SCRIPTID (-11) and other non-positive ids not listed fall to the last
	        // branch, which reopens the file to read its stored name.
	        if (id == batchListActivity.TYPE_BOOT)
	            setTitle(R.string.scriptmanageronboot);
	        else if (id == batchListActivity.TYPE_NETWORK)
	            setTitle(R.string.scriptmanageronnetwork);
	        else if (id == batchListActivity.TYPE_WIDGET)
	            setTitle(R.string.scriptmanagerwidget);
	        else if (id > 0)
	            setTitle(R.string.scriptmanagerscheduler);
	        else
	            setTitle(batchListActivity.getLogFileName(file));

	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(fecha);
	        // Formats as abbreviated month, two-digit day, year and 24-hour time, with no leading
	        // zero on the hour.
	        calendarView.setText(
	                (new SimpleDateFormat("MMM dd, yyyy H:mm:ss")
	                ).format(calendar.getTime()
	                )
	        );

	        // When parsing fails, the adapter from an earlier load (for example before a reload)
	        // stays in place.
	        if (Vscripts != null) {
	            scriptAdapter adapter = new scriptAdapter(
	                    getBaseContext(),
	                    R.layout.scriptsonboot_list_item,
	                    R.id.alias,
	                    Vscripts
	            );
	            scripts.setAdapter(adapter);
	        }
	    }

	    @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	        inflater.inflate(R.menu.menuonboot, menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Navigation items close this viewer after switching. Delete, config, reload and
	        // change keep it open, and delete finishes only from the confirmation's OK action.
	        boolean finish = true;
	        switch (item.getItemId()) {
	            case R.id.delete:
	                // The prompt shows the name stored in the file, read again through
	                // getLogFileName.
	                new ConfirmDialog(getActivity(), R.string.delete, R.string.deletelog, getActivity().getString(R.string.aresuredelete, batchListActivity.getLogFileName(new File(mFichero)))) {
	                    @Override
	                    protected void onOKAction() {
	                        (new File(mFichero)).delete();
	                        batchListActivityFragment.this.getActivity().finish();
	                    }
	                }.show();
	                finish = false;
	                break;
	            case R.id.obrowser:
	                launcherActivityReal.switchTo(getBaseContext(), launcherActivityReal.TypeFragment.SCRIPT_MANAGER, false);
	                break;
	            case R.id.ofavorites:
	                launcherActivityReal.switchTo(getBaseContext(), launcherActivityReal.TypeFragment.FAVORITES, false);
	                break;
	            case R.id.config:
	                startActivity(new Intent(getActivity(), Preferences.class));
	                finish = false;
	                break;
	            case R.id.reload:
	                procesCreation(mFichero);
	                finish = false;
	                break;
	            case R.id.change:
	                new selectLogDialog(getActivity(), true).show();
	                finish = false;
	                break;
	        }
	        if (finish)
	            getActivity().finish();
	        return true;
	    }

	    @Override
	    protected final void copyTo(Vector files, FilerootAux oFuente, onReadableFile callBack) {
	        throw new RuntimeException("Who needs me?");
	    }

	    @Override
	    public boolean onBackPressed() {
	        boolean retVal = true;
	        if (abajo.getVisibility() != View.GONE) {
	            abajo.setVisibility(View.GONE);
	        } else {
	            retVal = super.onBackPressed();
	        }
	        return retVal;
	    }
	}
}
