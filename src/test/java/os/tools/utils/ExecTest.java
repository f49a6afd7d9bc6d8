/*
 * Runs real shell commands through Exec.runCmd and termProcess. runCmd returns the exit status and
 * fills a list with the lines of standard output. The termProcess tests write to a pseudo-terminal
 * and read its output back through readUntil. They cover exit codes, PATH built from the "pathvar"
 * preference, close while the shell is still running, and wake lock release when su cannot start.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import os.tools.manager.androidSH;

@RunWith(RobolectricTestRunner.class)
public class ExecTest {

	@Test
	public void runCmdGivesOutputLinesAndExitStatus() {
		ArrayList out = new ArrayList();
		// The line "two" goes to stderr and is not collected, while the subshell's exit value 3
		// becomes the returned status.
		assertEquals(3, Exec.runCmd("echo one; echo two >&2; echo three; (exit 3)", false, out));
		assertEquals("[one, three]", out.toString());
		// output whose last line lacks its newline keeps that line, and the status stays apart
		out.clear();
		// The output "one\n\ntwo" gives three entries: the empty middle line is kept, and "two" is
		// kept though no newline follows it.
		assertEquals(0, Exec.runCmd("echo one; echo; printf two", false, out));
		assertEquals("[one, , two]", out.toString());
	}

	/** Reads the terminal until it has shown the text, or 10 s pass. */
	private static void readUntil(termProcess p, String text) throws IOException {
		StringBuilder seen = new StringBuilder();
		byte[] buf = new byte[1024];
		long end = System.currentTimeMillis() + 10000;
		while (!seen.toString().contains(text) && System.currentTimeMillis() < end) {
			int n = p.read(buf);
			if (n > 0)
				seen.append(new String(buf, 0, n));
		}
		// The failure message carries everything read, so a timeout shows what the terminal
		// printed instead.
		assertTrue(seen.toString(), seen.toString().contains(text));
	}

	@Test
	public void ptyProcessEchoesAndReportsExitCode() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		termProcess p = new termProcess(ctx, 80, 24, false, false, null, false);
		// The quotes split the word, so the echoed command line never contains "hello"; only the
		// shell's output does, which shows the command really ran.
		p.write("echo hel''lo\n".getBytes());
		p.flush();
		readUntil(p, "hello");
		p.write("exit 5\n".getBytes());
		p.flush();
		assertEquals(5, p.getRetCode());
	}

	@Test
	public void ptyProcessExpandsTheOverriddenPathWithDollarValues() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pathvar", "${X}:/system/bin").commit();
		// The "pathvar" value "${X}:/system/bin" is expanded from the given environment. The value
		// of X holds a dollar sign and a backslash, which must come through literally, giving
		// "/opt/a$b\c:/system/bin".
		termProcess p = new termProcess(ctx, 80, 24, false, null, new String[] { "X=/opt/a$b\\c" }, false, null, false);
		p.write("printf '[%s]\\n' \"$PATH\"\n".getBytes());
		readUntil(p, "[/opt/a$b\\c:/system/bin]");
		p.kill();
	}

	@Test
	public void ptyProcessClosesWhileTheShellRuns() throws Exception {
		termProcess p = new termProcess(RuntimeEnvironment.getApplication(), 80, 24, false, false, null, false);
		// the reaper thread is waiting for the exit code by now
		Thread.sleep(500);
		// close runs on its own thread and is joined for at most 10 s, so a blocking close shows
		// up as a live thread instead of a hung test. kill then ends the shell either way.
		Thread closer = new Thread(p::close);
		closer.start();
		closer.join(10000);
		boolean hung = closer.isAlive();
		p.kill();
		assertFalse(hung);
	}

	/** A root run on a device without su: the shell cannot start. */
	@Test
	public void ptyProcessThatCannotStartReleasesItsWakeLock() throws Exception {
		Field su = androidSH.class.getDeclaredField("SU_SHELL");
		su.setAccessible(true);
		Object was = su.get(null);
		// Pointing SU_SHELL at a path the test environment lacks makes a root start throw
		// IOException, and the test then requires the wake lock to be released.
		su.set(null, "/system/bin/su");
		try {
			new termProcess(RuntimeEnvironment.getApplication(), 80, 24, true, true, null, false);
			fail();
		} catch (IOException e) {
			assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		} finally {
			su.set(null, was);
		}
	}
}
