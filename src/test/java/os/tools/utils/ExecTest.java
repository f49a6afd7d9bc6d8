package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExecTest {

	@Test
	public void runCmdGivesOutputLinesAndExitStatus() {
		ArrayList out = new ArrayList();
		assertEquals(3, Exec.runCmd("echo one; echo two >&2; echo three; (exit 3)", false, out));
		assertEquals("[one, three]", out.toString());
	}

	@Test
	public void ptyProcessEchoesAndReportsExitCode() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		termProcess p = new termProcess(ctx, 80, 24, false, false, null, false);
		p.write("echo hel''lo\n".getBytes());
		p.flush();
		StringBuilder seen = new StringBuilder();
		byte[] buf = new byte[1024];
		long end = System.currentTimeMillis() + 10000;
		while (!seen.toString().contains("hello") && System.currentTimeMillis() < end) {
			int n = p.read(buf);
			if (n > 0)
				seen.append(new String(buf, 0, n));
		}
		assertTrue(seen.toString(), seen.toString().contains("hello"));
		p.write("exit 5\n".getBytes());
		p.flush();
		assertEquals(5, p.getRetCode());
	}
}
