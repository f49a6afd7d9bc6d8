/*
 * Drives the browser page of the launcher, page 0 of its pager, on directories built in a
 * TemporaryFolder, using the same taps, long presses, menu items and dialogs a user reaches. start
 * stores the base dir, builds a fresh launcher and finds the page by its pager fragment tag. The
 * page reads directories and runs file jobs on worker threads, so idle and waitUntil alternate
 * main-looper drains with real sleeps until the expected state shows. The last three tests run
 * shell commands through FilerootAux against a read-only /system mount and restore it in finally.
 * stop tears the activity down after each test and turns root mode off.
 */
package os.tools.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import os.tools.browser.AutoRW_RO_Manager;
import os.tools.browser.FilerootAux;
import os.tools.scriptmanager.R;
import os.tools.scriptmanager.launcherActivity;
import os.tools.utils.InputDialog;
import os.tools.utils.Unpacker;
import os.tools.utils.floatingDialog;

/** The browser page (page 0 of the launcher) on directories the tests make. */
@RunWith(RobolectricTestRunner.class)
public class scriptManagerActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so that stop, or a second start, can pause, stop and destroy the previous activity
	 * before another one is built. Destroying it ends the page's directory watching.
	 */
	private ActivityController<launcherActivity> controller;
	private launcherActivity host;
	private scriptManagerActivity page;

	/** The user leaves: the page stops watching its directories. */
	@After
	public void stop() {
		// The controller is still null when a test fails before its first start.
		if (controller != null)
			controller.pause().stop().destroy();
		// Root mode is static in FilerootAux. Resetting it keeps one root test from leaving the
		// next test in root mode.
		FilerootAux.setRootMode(false);
	}

	// ------------------------------------------------------------------ driving the page

	private void start(File base) throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// baseDirPref sets the directory the page opens at. askwidgets is turned off before the
		// launcher reads it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("baseDirPref", base.getAbsolutePath())
				.putBoolean("askwidgets", false).commit();
		if (controller != null)
			controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(launcherActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		host = controller.get();
		// FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + item id,
		// and item 0 is the browser page.
		page = (scriptManagerActivity) host.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		idle();
	}

	/**
	 * Lets the page's worker threads post to the main looper. A directory reader that ends just as
	 * the UI thread stops waiting for it leaves that thread interrupted (harmless on a device, where
	 * the UI thread never sleeps): the flag is cleared before sleeping here.
	 */
	static void idle() throws Exception {
		// Six rounds of drain and 30 ms sleep give worker threads at least 180 ms to post. The
		// final drain runs what arrived during the last sleep.
		for (int i = 0; i < 6; i++) {
			ShadowLooper.idleMainLooper();
			// A sleep started with the interrupt flag set would throw InterruptedException at
			// once.
			Thread.interrupted();
			Thread.sleep(30);
		}
		ShadowLooper.idleMainLooper();
	}

	static void waitUntil(Callable<Boolean> c) throws Exception {
		// At most 400 rounds of 50 ms, about 20 s. The condition is checked before each sleep and
		// once more in the assertion, so a timeout fails with "timed out".
		for (int i = 0; i < 400 && !c.call(); i++) {
			Thread.interrupted();
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", c.call());
	}

	private ListView list() {
		return (ListView) page.findViewById(R.id.files);
	}

	private View row(int i) {
		// getView with a null convertView inflates a new row from the adapter, which works even
		// before the ListView has laid out its children.
		return list().getAdapter().getView(i, null, list());
	}

	private String rowText(int i) {
		return ((TextView) row(i).findViewById(R.id.archive)).getText().toString();
	}

	/** The colour in the middle of the row's icon. */
	private int iconPixel(String name) {
		// The icon must be a BitmapDrawable. Its centre pixel tells a directory icon from a file
		// icon.
		Bitmap b = ((BitmapDrawable) ((ImageView) row(pos(name)).findViewById(R.id.icon)).getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The names the list shows, as "a;b;c;". */
	private String rows() {
		String s = "";
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			s += rowText(i) + ";";
		return s;
	}

	/**
	 * A symlink row reads "name -> target", so a name matches exactly or as a prefix followed by "
	 * -> ". For example, pos("ln") finds "ln -> b.txt". A missing name fails with every row
	 * listed.
	 */
	private int pos(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (rowText(i).equals(name) || rowText(i).startsWith(name + " -> "))
				return i;
		throw new AssertionError(name + " not in " + rows());
	}

	private void tap(String name) throws Exception {
		int p = pos(name);
		list().performItemClick(row(p), p, p);
		idle();
	}

	private void longPress(String name) throws Exception {
		int p = pos(name);
		// The long-click listener is called directly with the row and its position, as ListView
		// would call it.
		list().getOnItemLongClickListener().onItemLongClick(list(), row(p), p, p);
		idle();
	}

	/** Picks the entry with this label in the list dialog on top. */
	static void choose(String label) throws Exception {
		// Entries are matched by getItem(i).toString(), and the first equal one is clicked.
		floatingDialog d = (floatingDialog) ShadowDialog.getLatestDialog();
		ListView items = d.getItems();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(label)) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError(label + " not offered");
	}

	/** Types into the input dialog on top and presses the keyboard's Done. */
	static void type(String text) throws Exception {
		InputDialog d = (InputDialog) ShadowDialog.getLatestDialog();
		// The first EditText found depth-first in the dialog's decor view is the field typed into.
		EditText e = find(d.getWindow().getDecorView(), EditText.class);
		e.setText(text);
		// IME_ACTION_DONE submits the field the way the keyboard's Done key does, with no button
		// press.
		e.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T r = find(((ViewGroup) v).getChildAt(i), c);
				if (r != null)
					return r;
			}
		return null;
	}

	private String s(int id, Object... args) {
		return host.getString(id, args);
	}

	private static void write(File f, byte[] b) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(b);
		}
	}

	/** The intent that the "Open with" chooser last started carries. */
	private Intent opened() {
		// "Open with" starts a chooser whose EXTRA_INTENT is the real intent.
		// getNextStartedActivity consumes the start, so the next call sees the following one.
		Intent chooser = shadowOf(host).getNextStartedActivity();
		return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** Waits until the list shows dir. */
	private void waitIn(File dir) throws Exception {
		// R.id.error shows the current path while a directory is listed, and an error text
		// otherwise. Requiring a non-empty list as well means the new directory's rows are in.
		waitUntil(() -> ((TextView) page.findViewById(R.id.error)).getText().toString().equals(dir.getAbsolutePath())
				&& list().getAdapter().getCount() > 0);
	}

	private LinearLayout tabs() {
		return (LinearLayout) page.findViewById(R.id.openedpwd);
	}

	/** The copy worker asks for another name and waits for the answer (a person is never faster). */
	private void waitAsked() throws Exception {
		// The answer is given only once the worker is WAITING, that is, parked in a wait with no
		// timeout, so it cannot arrive before the worker waits for it.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof InputDialog
				&& page.filesModifier.progressThread.getState() == Thread.State.WAITING);
	}

	private void waitDone() throws Exception {
		// isModifing turns false when the job ends. The idle that follows delivers the result
		// toast.
		waitUntil(() -> !page.filesModifier.isModifing());
		idle();
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void browsesEntersGoesBackAndFollowsChanges() throws Exception {
		File base = tmp.newFolder("base");
		File sub = new File(base, "sub");
		sub.mkdir();
		new File(sub, "inner.txt").createNewFile();
		write(new File(base, "b.txt"), "hello".getBytes());
		// The relative link resolves to b.txt in the same directory. The second link's target does
		// not exist.
		Files.createSymbolicLink(new File(base, "ln").toPath(), new File("b.txt").toPath());
		Files.createSymbolicLink(new File(base, "dead").toPath(), new File("nothere").toPath());
		start(base);

		// ".." comes first, then directories, then files and links in name order, with each link
		// showing its target.
		assertEquals("..;sub;b.txt;dead -> nothere;ln -> b.txt;", rows());
		assertEquals(base.getAbsolutePath(), ((TextView) page.findViewById(R.id.error)).getText().toString());
		// The size column shows the five bytes written as "5b", after the mode string.
		assertTrue(((TextView) row(pos("b.txt")).findViewById(R.id.lsinfo)).getText().toString().matches("-rw-r--r-- +5b .*"));
		// A dangling link's name is red and a working link's is gray.
		assertEquals(Color.RED, ((TextView) row(pos("dead")).findViewById(R.id.archive)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) row(pos("ln")).findViewById(R.id.archive)).getCurrentTextColor());
		// The directory icon has this exact centre colour, and a file's icon does not.
		assertEquals(0xffe8b84a, iconPixel("sub"));
		assertTrue(iconPixel("b.txt") != 0xffe8b84a);

		tap("sub");
		waitUntil(() -> rows().equals("..;inner.txt;"));
		// Entering a directory adds a tab labelled with its name as the first child of the tab
		// bar.
		assertEquals("sub", ((Button) tabs().getChildAt(0)).getText().toString());
		host.onBackPressed();
		waitUntil(() -> rows().startsWith("..;sub;b.txt"));
		// ".." leads to the temporary root. Tapping "base" then returns to the base directory.
		tap("..");
		waitUntil(() -> ((TextView) page.findViewById(R.id.error)).getText().toString().equals(tmp.getRoot().getAbsolutePath()));
		tap("base");

		// a file made by someone else shows once the watcher tells
		new File(base, "c.txt").createNewFile();
		waitUntil(() -> rows().contains(";c.txt;"));

		// the directory shown is gone: the refresh says so, and a tap on the message goes up
		tap("sub");
		waitUntil(() -> rows().equals("..;inner.txt;"));
		new File(sub, "inner.txt").delete();
		// The shown directory is removed before the refresh. R.id.error then holds the errno2
		// text, and a tap on it lists the parent, where "sub" is gone.
		sub.delete();
		host.updateScriptManagerContent();
		waitUntil(() -> ((TextView) page.findViewById(R.id.error)).getText().toString().equals(s(R.string.errno2)));
		page.findViewById(R.id.error).performClick();
		waitUntil(() -> rows().startsWith("..;b.txt;c.txt;"));
	}

	@Test
	public void opensLocationsInTabsUpToTheFreeLimit() throws Exception {
		File base = tmp.newFolder("home");
		start(base);
		for (int i = 0; i < 3; i++) {
			// Each time, the home location is confirmed with the dialog's checkbox set. The third
			// confirm hits the limit and shows the maxopenedtabsinads toast, with three tabs left.
			shadowOf(host).clickMenuItem(R.id.home);
			floatingDialog d = (floatingDialog) ShadowDialog.getLatestDialog();
			find(d.getWindow().getDecorView(), CheckBox.class).setChecked(true);
			d.findViewById(android.R.id.button3).performClick();
			idle();
		}
		assertEquals(s(R.string.maxopenedtabsinads), ShadowToast.getTextOfLatestToast());
		assertEquals(3, tabs().getChildCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.openedpwd_view).getVisibility());
		// The tab of the location being shown is the disabled one: after clicking tab 0, tab 0 is
		// the one disabled.
		assertFalse(tabs().getChildAt(2).isEnabled());

		tabs().getChildAt(0).performClick();
		idle();
		assertFalse(tabs().getChildAt(0).isEnabled());
		// Closing removes one tab and leaves tab 0 current.
		page.findViewById(R.id.close_pwd).performClick();
		idle();
		assertEquals(2, tabs().getChildCount());
		assertFalse(tabs().getChildAt(0).isEnabled());
	}

	@Test
	public void opensFilesByTheirType() throws Exception {
		File base = tmp.newFolder("files");
		// Each file is opened by what its content and extension give. The shebang text makes a.sh
		// open in scriptDialog.
		write(new File(base, "a.sh"), "#!/system/bin/sh\necho hi\n".getBytes());
		write(new File(base, "p.jpg"), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2 });
		write(new File(base, "x.apk"), new byte[] { 'P', 'K', 3, 4, 0, 0, 0 });
		write(new File(base, "t.tar"), new byte[] { 0, 1, 2, 3 });
		write(new File(base, "n.txt"), "note".getBytes());
		write(new File(base, "data.bin"), new byte[] { 0, 1 });
		write(new File(base, "clip.avi"), "RIFF\0\0\0\0AVI LIST".getBytes());
		start(base);

		tap("a.sh");
		assertTrue(ShadowDialog.getLatestDialog() instanceof scriptDialog);
		ShadowDialog.getLatestDialog().dismiss();

		tap("p.jpg");
		Intent i = opened();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("image/*", i.getType());
		assertEquals("file://" + base.getAbsolutePath() + "/p.jpg", i.getDataString());

		// printable bytes and NULs are not text: the extension decides
		tap("clip.avi");
		assertEquals("video/*", opened().getType());

		tap("t.tar");
		assertEquals("application/x-tar", opened().getType());

		tap("x.apk");
		// Tapping the package first shows an alert. Its neutral button leads to the chooser with
		// the package-archive type.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("application/vnd.android.package-archive", opened().getType());

		// text goes to the app that views it (this app's own editor is one)
		tap("n.txt");
		assertEquals("text/plain", opened().getType());

		// no app views .bin: "open as" asks
		tap("data.bin");
		choose(s(R.string.text));
		assertEquals("text/*", opened().getType());
	}

	@Test
	public void copiesMovesAndLinksIntoThePickedDirectory() throws Exception {
		File base = tmp.newFolder("work");
		File sub = new File(base, "sub");
		sub.mkdir();
		write(new File(base, "n.txt"), "data1".getBytes());
		write(new File(base, "m.txt"), "data2".getBytes());
		write(new File(sub, "m.txt"), "old".getBytes());
		start(base);

		// Copy puts the page in pick mode and shows selectthis. The user then enters sub and
		// presses it to run the job there.
		longPress("n.txt");
		choose(s(R.string.copy));
		assertEquals(View.VISIBLE, page.findViewById(R.id.selectthis).getVisibility());
		tap("sub");
		waitIn(sub);
		page.findViewById(R.id.selectthis).performClick();
		waitDone();
		assertEquals(s(R.string.done), ShadowToast.getTextOfLatestToast());
		assertArrayEquals("data1".getBytes(), Files.readAllBytes(new File(sub, "n.txt").toPath()));
		// A copy leaves the source in place.
		assertTrue(new File(base, "n.txt").exists());

		// the target exists: asked, the user overwrites
		host.onBackPressed();
		waitIn(base);
		longPress("m.txt");
		choose(s(R.string.move));
		tap("sub");
		waitIn(sub);
		page.findViewById(R.id.selectthis).performClick();
		waitAsked();
		// The target m.txt already holds "old". The neutral answer replaces it, as the content
		// check after the job shows, and the move removes the source.
		ShadowDialog.getLatestDialog().findViewById(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitDone();
		assertArrayEquals("data2".getBytes(), Files.readAllBytes(new File(sub, "m.txt").toPath()));
		assertFalse(new File(base, "m.txt").exists());

		host.onBackPressed();
		waitIn(base);
		longPress("n.txt");
		choose(s(R.string.link));
		tap("sub");
		waitIn(sub);
		// n.txt is there already: the user gives another name
		page.findViewById(R.id.selectthis).performClick();
		waitAsked();
		type("l.txt");
		waitDone();
		// The link made in sub points at the source's absolute path.
		assertEquals(new File(base, "n.txt").toPath(), Files.readSymbolicLink(new File(sub, "l.txt").toPath()));

		// the user cancels while the worker, held here until then, goes on to ask for another name
		host.onBackPressed();
		waitIn(base);
		longPress("n.txt");
		choose(s(R.string.copy));
		tap("sub");
		waitIn(sub);
		modifyFiles m = page.filesModifier;
		// Both clicks run while this thread holds m's monitor, so the cancel is done before the
		// worker can go on.
		synchronized (m) {
			page.findViewById(R.id.selectthis).performClick();
			m.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		modifyFiles.MyProgressThread w = m.progressThread;
		// Waits up to 4 s (400 × 10 ms) for the worker to park and wait for an answer.
		for (int i = 0; i < 400 && w.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		// were the page to hang on the cancel, this would answer the question for the user
		Thread rescue = new Thread(() -> {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (w) {
				w.status = modifyFiles.TStatus.GET_FILE;
				w.notify();
			}
		});
		rescue.start();
		ShadowLooper.idleMainLooper();
		// The main looper was drained while the backup thread was still sleeping, so the cancel
		// went through without any help.
		assertTrue("the page hung", rescue.isAlive());
		rescue.interrupt();
		waitDone();
		// The job ends with the canceled toast and no dialog left showing.
		assertEquals(s(R.string.canceled), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void renamesDeletesCreatesAndShares() throws Exception {
		File base = tmp.newFolder("edit");
		write(new File(base, "n.txt"), "x".getBytes());
		new File(base, "kept").mkdir();
		new File(base, "kept/k").createNewFile();
		start(base);

		longPress("n.txt");
		choose(s(R.string.rename));
		// A name with a forbidden character brings the invalidchars toast and leaves the input
		// dialog up, so the next type() answers the same dialog.
		type("bad*name");
		assertEquals(s(R.string.invalidchars, "\\ / * ?"), ShadowToast.getTextOfLatestToast());
		type("r.txt");
		assertEquals(s(R.string.filerenamedto, "n.txt", "r.txt"), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(base, "r.txt").exists());
		waitUntil(() -> rows().contains(";r.txt;"));

		// a directory has that name: the move command fails
		longPress("r.txt");
		choose(s(R.string.rename));
		type("kept");
		assertEquals(s(R.string.couldnotrename, "r.txt"), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(base, "r.txt").exists());

		longPress("r.txt");
		choose(s(R.string.share));
		Intent chooser = shadowOf(host).getNextStartedActivity();
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file://" + base.getAbsolutePath() + "/r.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		longPress("r.txt");
		choose(s(R.string.delete));
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// Delete asks first. The positive answer runs the job, which waitDone waits out.
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitDone();
		assertFalse(new File(base, "r.txt").exists());

		shadowOf(host).clickMenuItem(R.id.nuevo);
		choose(s(R.string.newscript));
		type("new.sh");
		// A new script starts as a single shebang line and is opened as text/plain.
		assertEquals("#!/system/bin/sh\n", new String(Files.readAllBytes(new File(base, "new.sh").toPath())));
		assertEquals("text/plain", opened().getType());

		// a URL: the script is downloaded, under the name the server gives; the server is asked
		// off the UI thread, which goes on while the server has not answered
		Semaphore answer = new Semaphore(0);
		AtomicInteger served = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/get", x -> {
			try {
				// Each request blocks until the test releases a permit, or for at most 5 s. served
				// counts only the requests already answered.
				answer.tryAcquire(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			served.incrementAndGet();
			byte[] b = "echo dl\n".getBytes();
			// The Content-Disposition filename is the name the dialog offers for the download.
			x.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"dl.sh\"");
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		http.start();
		try {
			shadowOf(host).clickMenuItem(R.id.nuevo);
			choose(s(R.string.newscript));
			type("http://127.0.0.1:" + http.getAddress().getPort() + "/get");
			// Nothing is answered yet, yet type() returned, so the request was made off the UI
			// thread.
			assertEquals(0, served.get());
			answer.release();
			waitUntil(() -> "dl.sh".equals(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).getText().toString()));
			// Confirming the offered name lets the second request, the download, be answered. The
			// chooser opening marks the end.
			type("dl.sh");
			assertEquals(1, served.get());
			answer.release();
			waitUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
		} finally {
			// stop(0) closes the server without waiting for exchanges in progress.
			http.stop(0);
		}
		assertEquals("echo dl\n", new String(Files.readAllBytes(new File(base, "dl.sh").toPath())));
		assertEquals("text/plain", opened().getType());

		shadowOf(host).clickMenuItem(R.id.nuevo);
		choose(s(R.string.newdir));
		type("new.sh");
		// A name already taken by a file brings the palreadyexists toast and keeps the dialog. A
		// free name creates the directory and the page enters it.
		assertEquals(s(R.string.palreadyexists, "new.sh"), ShadowToast.getTextOfLatestToast());
		type("folder");
		assertTrue(new File(base, "folder").isDirectory());
		waitUntil(() -> ((TextView) page.findViewById(R.id.error)).getText().toString().equals(base.getAbsolutePath() + "/folder"));
	}

	@Test
	public void propertiesChangeTheModeAndShowMd5() throws Exception {
		File base = tmp.newFolder("props");
		File f = new File(base, "p.txt");
		write(f, "12345".getBytes());
		// Owner execute is added and others' read removed: rw-r--r-- becomes rwxr--r--, then
		// rwxr-----.
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
		start(base);

		longPress("p.txt");
		choose(s(R.string.properties));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof propertiesDialog);
		assertEquals(f.getAbsolutePath(), ((TextView) d.findViewById(R.id.name)).getText().toString());
		((CheckBox) d.findViewById(R.id.ux)).setChecked(true);
		((CheckBox) d.findViewById(R.id.or)).setChecked(false);
		d.findViewById(R.id.apply).performClick();
		assertEquals("rwxr-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));

		d.findViewById(R.id.computemd5).performClick();
		// The dialog shows "MD5:" and a line break before the same digest that Unpacker.getMd5File
		// computes.
		assertEquals("MD5:\n" + Unpacker.getMd5File(f), ((TextView) d.findViewById(R.id.md5value)).getText().toString());
		d.findViewById(R.id.close).performClick();
		assertFalse(d.isShowing());
	}

	/** Needs the /system stand-in (stubs/system-sandbox.sh): a read-only mount, and root. */
	@Test
	public void readOnlyMountIsRemountedForTheActionAndAfterAnInterruption() throws Exception {
		// The mount is read-only, so making a directory brings up the AutoRW_RO_Manager alert.
		// Confirming it remounts for the action, then makes /system read-only again and removes
		// the mount log.
		browseAsRoot(true);
		File made = new File("/system/madehere");
		try {
			start(new File("/system"));
			shadowOf(host).clickMenuItem(R.id.newdir);
			type("madehere");
			floatingDialog alert = (floatingDialog) ShadowDialog.getLatestDialog();
			assertTrue(alert instanceof AutoRW_RO_Manager.Alert);
			alert.findViewById(android.R.id.button1).performClick();
			idle();
			assertTrue(made.isDirectory());
			assertTrue(systemReadOnly());
			assertFalse(new File("/dev/.SMmountlog").exists());

			// an action was interrupted with /system left read-write: the next start offers to undo it
			FilerootAux.run("mount -w -o remount /system");
			write(new File("/dev/.SMmountlog"), "/system\n".getBytes());
			Field ok = AutoRW_RO_Manager.class.getDeclaredField("restoredOK");
			ok.setAccessible(true);
			ok.set(null, false);
			start(new File("/system"));
			floatingDialog ask = (floatingDialog) ShadowDialog.getLatestDialog();
			assertEquals(s(R.string.uncompleteremount), ((TextView) ask.findViewById(R.id.message)).getText().toString());
			// Confirming restores read-only and removes the log.
			ask.findViewById(android.R.id.button1).performClick();
			assertTrue(systemReadOnly());
			assertFalse(new File("/dev/.SMmountlog").exists());
		} finally {
			// Undone whatever happened: the directory, the mount state and the files left in /dev.
			FilerootAux.run("mount -w -o remount /system; rmdir /system/madehere; mount -r -o remount /system; rm -f /dev/.SMmountlog /dev/.smfifo_os");
			browseAsRoot(false);
		}
	}

	/** Needs the /system stand-in (stubs/system-sandbox.sh): a read-only mount, and root. */
	@Test
	public void propertiesOnAReadOnlyMountRemountForTheChange() throws Exception {
		browseAsRoot(true);
		File f = new File("/system/p.txt");
		try {
			FilerootAux.run("mount -w -o remount /system; echo x > /system/p.txt; chmod 644 /system/p.txt; mount -r -o remount /system");
			start(new File("/system"));
			longPress("p.txt");
			choose(s(R.string.properties));
			Dialog d = ShadowDialog.getLatestDialog();
			((CheckBox) d.findViewById(R.id.gw)).setChecked(true);
			d.findViewById(R.id.apply).performClick();
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			idle();
			assertEquals("rw-rw-r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
			assertTrue(systemReadOnly());
		} finally {
			FilerootAux.run("mount -w -o remount /system; rm -f /system/p.txt; mount -r -o remount /system; rm -f /dev/.SMmountlog /dev/.smfifo_os");
			browseAsRoot(false);
		}
	}

	/** Needs the /system stand-in (stubs/system-sandbox.sh): a read-only mount. */
	@Test
	public void anEditedCopyThatCannotBeWrittenBackIsKept() throws Exception {
		browseAsRoot(true);
		FilerootAux.run("mount -w -o remount /system; echo x > /system/e.txt; mount -r -o remount /system");
		// Root is needed only to put e.txt in place. The browsing itself runs without root, so the
		// file cannot be written.
		browseAsRoot(false);
		File copy = new File(Environment.getExternalStorageDirectory(), "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/cache/e.txt");
		try {
			start(new File("/system"));
			// the file cannot be written: the editor gets a copy, which the user edits
			tap("e.txt");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			waitUntil(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
			// The edit is written straight into the copy before the editor's result is returned.
			write(copy, "edited".getBytes());
			ShadowActivity.IntentForResult edit = shadowOf(host).getNextStartedActivityForResult();
			shadowOf(host).receiveResult(edit.intent, Activity.RESULT_OK, null);
			idle();
			// asked, the user updates the original; the write fails on the read-only mount
			ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
			idle();
			// Updating the original fails on the read-only mount with the errorwhilecopying toast,
			// and the edited copy is kept.
			assertEquals(s(R.string.errorwhilecopying), ShadowToast.getTextOfLatestToast());
			assertArrayEquals("edited".getBytes(), Files.readAllBytes(copy.toPath()));
		} finally {
			browseAsRoot(true);
			FilerootAux.run("mount -w -o remount /system; rm -f /system/e.txt; mount -r -o remount /system");
			browseAsRoot(false);
		}
	}

	/** Turns the "browse as root" setting on or off, and the file layer with it. */
	private static void browseAsRoot(boolean on) {
		Context ctx = RuntimeEnvironment.getApplication();
		// initFilerrot is called before the mode is set. The mode is then read back through
		// Preferences.getBrowseAsRoot, so the file layer follows the stored setting.
		FilerootAux.initFilerrot(ctx);
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("browseasroot", on).commit();
		FilerootAux.setRootMode(Preferences.getBrowseAsRoot(ctx));
	}

	private static boolean systemReadOnly() throws Exception {
		for (String l : Files.readAllLines(new File("/proc/mounts").toPath())) {
			// A /proc/mounts line holds device, mount point, type and options. The options start
			// with "ro" or "rw", and the result is false when no /system line exists.
			String[] p = l.split(" ");
			if (p[1].equals("/system"))
				return p[3].startsWith("ro");
		}
		return false;
	}
}
