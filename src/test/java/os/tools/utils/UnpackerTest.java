/*
 * Checks that Unpacker.getMd5File gives the same digest for a File and for its path string, and
 * again for the path in root mode. The file name contains a space, so the path must survive being
 * passed on whole. The root run happens on its own thread joined for at most 10 s, so a hang fails
 * the test instead of blocking it. Root mode is reset in finally.
 */
package os.tools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import os.tools.browser.FilerootAux;

@RunWith(RobolectricTestRunner.class)
public class UnpackerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void md5OfANamedFileAsUserAndAsRoot() throws Exception {
		// Fileroot is initialised first, before the test switches root mode on and off.
		FilerootAux.initFilerrot(RuntimeEnvironment.getApplication());
		File f = new File(tmp.getRoot(), "a b.txt");
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("12345".getBytes());
		}
		String md5 = Unpacker.getMd5File(f);
		assertEquals(md5, Unpacker.getMd5File(f.getAbsolutePath()));

		FilerootAux.setRootMode(true);
		try {
			String[] got = new String[1];
			Thread t = new Thread(() -> { try { got[0] = Unpacker.getMd5File(f.getAbsolutePath()); } catch (Exception e) {} });
			t.start();
			t.join(10000);
			assertFalse("md5 as root hangs", t.isAlive());
			assertEquals(md5, got[0]);
		} finally {
			FilerootAux.setRootMode(false);
		}
	}
}
