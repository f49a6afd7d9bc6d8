/*
 * Drives the launcher's console page on real shells running in ptys. start builds and fully sets
 * up launcherActivity. type commits text through the view's input connection and then presses
 * Enter. waitFor and exitCode alternate short sleeps with main-looper runs until the transcript or
 * exit-code view shows a result, so the session threads and the UI both make progress. After every
 * test, closeSessions kills and removes every session left, so the next test starts with none.
 * Scripts are temp files with configScript records. The GUI-channel tests open dialogActivity with
 * one command line and a descriptor of a temp file, then read back the answer written there.
 */
package os.tools.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import os.tools.filterscript.configScript;
import os.tools.filterscript.configScriptDB;
import os.tools.filterscript.configScriptFlags;
import os.tools.manager.Preferences;
import os.tools.manager.androidShellPty;
import os.tools.scriptmanager.AuxFragmentActivity;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.Exec;
import os.tools.utils.dialogActivity;
import os.tools.widgets.Keyboard;

/**
 * The console page in the launcher's pager, on real shells on real ptys (run it through
 * stubs/system-sandbox.sh, which provides /system/bin/sh).
 */
@RunWith(RobolectricTestRunner.class)
public class consoleActivityTest {

	/**
	 * Holds the test scripts and answer files, which are removed after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<launcherActivity> controller;
	private launcherActivity host;

	private void start(Intent i) {
		controller = Robolectric.buildActivity(launcherActivity.class, i).setup();
		host = controller.get();
	}

	/**
	 * Hands the intent the app just started to the running launcher, as Android does. Under
	 * Robolectric the page made current, built off screen, stays unlaid-out until the pager is
	 * laid out again, so the test asks for that layout.
	 */
	private void deliverStarted() {
		// The intent the app started is handed to the already running launcher, as a new intent.
		controller.newIntent(shadowOf(host).getNextStartedActivity());
		host.findViewById(R.id.pager).requestLayout();
	}

	private EmulatorView view() {
		return (EmulatorView) host.findViewById(R.id.out);
	}

	/** Lets the session threads work and the main looper run, frames included. */
	private void idle() throws InterruptedException {
		// The sleep lets the pty threads write; the looper then runs 50 ms of posted work, frames
		// included.
		Thread.sleep(50);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the transcript holds the text, or 10 s pass. */
	private String waitFor(String text) throws Exception {
		// On timeout the assertion reports the transcript, trimmed.
		long end = System.currentTimeMillis() + 10000;
		String t = "";
		while (System.currentTimeMillis() < end && !(t = view().getTranscriptText()).contains(text))
			idle();
		assertTrue(t.trim(), t.contains(text));
		return t;
	}

	/**
	 * An empty exit code means the session is still running. The view is returned even after the
	 * 10 s pass, so the caller's assertion reports the failure.
	 */
	private TextView exitCode() throws Exception {
		TextView code = (TextView) host.findViewById(R.id.exitcode);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && code.getText().length() == 0)
			idle();
		return code;
	}

	/** Typed with the soft keyboard, then Enter. */
	private void type(String line) {
		// The text is committed as a soft keyboard does, then an Enter key-down is sent.
		view().onCreateInputConnection(new EditorInfo()).commitText(line, 1);
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private configScript script(String name, int flags, String args, String body) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write("#!/system/bin/sh\n" + body);
		w.close();
		// The record is stored so that the script can be launched by its configScript.
		configScript c = new configScript(f.getAbsolutePath(), name, flags, args, "/", Integer.MAX_VALUE, false);
		configScriptDB.putRecord(app, c);
		return c;
	}

	/**
	 * Depth-first search for the first TextView whose text equals text; returns null if none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	@After
	public void closeSessions() {
		int i;
		// Each leftover session is brought to the foreground, killed if still running and removed,
		// until no index is left. The button bar is then refreshed to match.
		while ((i = androidShellPty.getPreferredToReatach()) >= 0) {
			androidShellPty.dataEjecutando d = androidShellPty.setInFG(i);
			if (d.getShell().isRunning())
				d.getShell().kill();
			androidShellPty.removeFromFGBG(d);
		}
		consoleExtraButtons.updateButtons();
	}

	@Test
	public void shellAnswersWhatIsTyped() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")));
		// The shell removes the empty quotes, so "hello" only appears as output, never as the echo
		// of the typed line.
		type("echo hel''lo");
		waitFor("hello\n");
		// the pty has the size the view shows
		type("stty size");
		// stty size prints rows then columns, which must match the view.
		waitFor("\n" + view().getRows() + " " + view().getCols() + "\n");
		// A shell session shows no exit code.
		assertEquals("", ((TextView) host.findViewById(R.id.exitcode)).getText().toString());
	}

	@Test
	public void configuredScriptShowsOutputExitCodeAndShares() throws Exception {
		// The NOTIFY script prints its argument and exits with 3.
		configScript c = script("job.sh", configScriptFlags.NOTIFY, "a1", "echo out $1\nexit 3\n");
		// run from the browser page, as the script dialog does
		start(new Intent(Intent.ACTION_MAIN));
		consoleActivity.launch(host, c);
		// launch starts the console intent from the host; deliverStarted hands it to the launcher
		// as Android would.
		deliverStarted();
		waitFor("\nout a1");
		TextView code = exitCode();
		assertEquals("3", code.getText().toString());
		assertEquals(Color.BLUE, code.getCurrentTextColor());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's ticker is the script name and its exit code.
		assertEquals("job.sh:3", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());

		shadowOf(host).clickMenuItem(R.id.sharelog);
		// Sharing goes through a chooser, so the send intent is read from its EXTRA_INTENT.
		Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Command:\n'" + c.getRealpath() + "' a1\n") && text.contains("\nout a1"));

		shadowOf(host).clickMenuItem(R.id.rerun);
		// Rerun clears the exit code at once; the new run ends with 3 again and adds a second
		// notification.
		assertEquals("", code.getText().toString());
		assertEquals("3", exitCode().getText().toString());
		assertEquals(2, shadowOf(nm).getAllNotifications().size());

		// a script that is gone says so
		start(new Intent("script:" + (c.getId() + 100)));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.scriptnotexists)));
	}

	@Test
	public void sessionsSwitchKillAndLeaveInBackground() throws Exception {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")));
		type("echo o''ne");
		waitFor("one\n");
		// ask.sh blocks on read, so this second session stays running.
		controller.newIntent(consoleActivity.getLaunchIntent(app, script("ask.sh", 0, "", "read x\necho got $x\n")));
		waitFor("ask.sh");

		LinearLayout shells = (LinearLayout) host.findViewById(R.id.openedshells_list);
		assertEquals(2, shells.getChildCount());
		Button shell = (Button) shells.getChildAt(0);
		assertEquals("shell", shell.getText().toString());
		// The button of the foreground session is disabled; the other one is enabled.
		assertTrue(shell.isEnabled() && !shells.getChildAt(1).isEnabled());
		shell.performClick();
		deliverStarted();
		waitFor("one\n");
		// Killing the plain shell ends it, and its exit code appears.
		host.findViewById(R.id.imgkill_close).performClick();
		assertTrue(exitCode().getText().length() > 0);

		shells.getChildAt(1).performClick();
		deliverStarted();
		waitFor("ask.sh");
		shadowOf(host).clickMenuItem(R.id.exit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.script_is_running), shadowOf(d).getTitle().toString());
		// The neutral button leaves the launcher while the script keeps running in the background
		// as session 1.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(host.isFinishing());
		assertTrue(androidShellPty.setInFG(1).getShell().isRunning());
	}

	@Test
	public void extraKeysAndLandscapeKeyboardSendTheirBytes() throws Exception {
		// The landscape qualifier shows the side keyboard in left_keys.
		RuntimeEnvironment.setQualifiers("+land");
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")));
		// cat -v prints control bytes visibly. The tty echoes the keys, and cat prints them again
		// after Enter, so the expected text appears twice.
		type("cat -v");
		View bar = host.findViewById(R.id.extrakeys);
		find(bar, app.getString(R.string.key_esc)).performClick();
		find(bar, app.getString(R.string.zt_key_arrowL)).performClick();
		find(bar, app.getString(R.string.key_f5)).performClick();
		find(bar, app.getString(R.string.key_f1)).performClick();
		// The page that owns the emulator view is the consoleActivity.
		consoleActivity page = (consoleActivity) view().mParent;
		Keyboard.Key q = (Keyboard.Key) find(host.findViewById(R.id.left_keys), "q");
		// A down and an up touch press the q key.
		page.keyboard.MiOnTouch(q, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		page.keyboard.MiOnTouch(q, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor("^[^[[D^[[15~^[OPq\n^[^[[D^[[15~^[OPq\n");

		// sticky Ctl applies to the next key only, and its separator shows it
		View sep = host.findViewById(R.id.sep_ctl);
		// Sticky Ctl turns its separator green until the next key, here c, is sent; that key goes
		// out as ^C.
		find(bar, app.getString(R.string.key_ctl)).performClick();
		assertEquals(app.getResources().getColor(R.color.green), ((ColorDrawable) sep.getBackground()).getColor());
		view().onCreateInputConnection(new EditorInfo()).commitText("c", 1);
		assertEquals(app.getResources().getColor(R.color.white), ((ColorDrawable) sep.getBackground()).getColor());
		waitFor("q\n^C");

		// the key size changes while the landscape keys are hidden
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// With CON_DONTSHOWKEYBOARD set, changing the key size leaves the landscape key area
		// empty.
		prefs.edit().putBoolean(Preferences.CON_DONTSHOWKEYBOARD, true).commit();
		prefs.edit().putString(Preferences.CON_KEYSIZE, "60x60").commit();
		assertEquals(0, ((ViewGroup) host.findViewById(R.id.left_keys)).getChildCount());
	}

	@Test
	public void intentBeforeTheFirstLayoutIsTheOneRun() throws Exception {
		// The launcher is resumed but not yet made visible, so no layout has happened when the
		// shell intent arrives; that intent must still be the one run.
		controller = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).create().start().resume();
		host = controller.get();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")));
		controller.visible();
		type("echo b''c");
		waitFor("bc\n");
	}

	@Test
	public void aliasKeySendsItsCommand() throws Exception {
		// The static inited flag is set by reflection for the Preferences activity, and finally
		// resets it so it cannot leak into other tests.
		Field inited = AuxFragmentActivity.class.getDeclaredField("inited");
		inited.setAccessible(true);
		inited.set(null, true);
		try {
			Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
			// The add-alias form takes the key label in its first field and the command in its
			// second.
			consoleExtraButtons.PreferencesAliasKeys.addAliasDialog(prefs);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			ViewGroup form = (ViewGroup) shadowOf(d).getView();
			((EditText) form.getChildAt(0)).setText("hi");
			((EditText) form.getChildAt(1)).setText("echo alias-$((1+1))");
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			start(new Intent(Intent.ACTION_VIEW, Uri.parse("shell:/")));
			// The shell works out $((1+1)), so alias-2 only appears as the command's output.
			find(host.findViewById(R.id.extrakeys), "hi").performClick();
			waitFor("alias-2\n");
		} finally {
			inited.set(null, false);
		}
	}

	/** Opens the dialog activity on one line of a script's GUI channel; answers go to the file. */
	private File guiCommand(String line) throws Exception {
		// The activity gets the file's descriptor as its answer channel. The stream closes after
		// setup, so only answers written during setup reach the file.
		File answers = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(answers)) {
			Intent i = new Intent(app, dialogActivity.class).putExtra("data", line).putExtra("fd", Exec.getFd(out.getFD()));
			Robolectric.buildActivity(dialogActivity.class, i).setup();
		}
		return answers;
	}

	@Test
	public void guiCommandsWithoutArgumentsAnswerAnError() throws Exception {
		// A command with no arguments writes an error line back instead of showing a dialog.
		assertEquals("processshowSpinnerDialogBase too few arguments\n", new String(Files.readAllBytes(guiCommand("showSpinnerDialog").toPath())));
		assertEquals("processYesNoDialog too few arguments\n", new String(Files.readAllBytes(guiCommand("showYesNoDialog ").toPath())));
	}

	@Test
	public void guiListKeepsNumbersPathsAndPunctuation() throws Exception {
		guiCommand("showSpinnerDialog \"Pick one\" 10 /sdcard/a.sh a-b, 'c d'");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick one", shadowOf(d).getTitle().toString());
		ListAdapter items = d.getListView().getAdapter();
		String shown = "";
		for (int i = 0; i < items.getCount(); i++)
			shown += items.getItem(i) + ";";
		// The quoted 'c d' stays one item, and the numbers, paths and commas are kept as they are.
		assertEquals("10;/sdcard/a.sh;a-b,;c d;", shown);
	}

	@Test
	public void scriptAsksThroughTheGuiChannel() throws Exception {
		// The script writes GUI commands to descriptor 9 and reads its answer back from the same
		// descriptor.
		start(consoleActivity.getLaunchIntent(app, script("gui.sh", 0, "",
				"echo 'showToastShort hi there' >&9\necho 'showInputDialog \"Name?\"' >&9\nread a <&9\necho \"answer=$a\"\n")));
		// each line the script writes opens the dialog activity; the most recent comes first
		java.util.LinkedList<Intent> started = new java.util.LinkedList<Intent>();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && started.size() < 2) {
			idle();
			Intent i = shadowOf(host).getNextStartedActivity();
			if (i != null)
				started.addFirst(i);
		}
		Robolectric.buildActivity(dialogActivity.class, started.get(0)).setup();
		assertEquals("hi there", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(dialogActivity.class, started.get(1)).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("bob");
		// Confirming sends "bob" to the script's read, which then prints it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("\nanswer=bob");
	}
}
