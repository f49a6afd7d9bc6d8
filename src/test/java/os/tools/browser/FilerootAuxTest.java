/*
 * Tests FilerootAux, the file layer for listing and reading paths, against a real temporary
 * folder. @Before must set it up with initFilerrot, which installs the myls helper these tests
 * check is executable. Listing is checked on names, sizes and types, on names holding a tab or
 * newline, and on live and dead links. Text read from a file keeps its UTF-8 characters. In root
 * mode a write must pass through an owner-only FIFO. A missing path must raise FilerootException
 * carrying ENOENT and the errno2 string.
 */
package os.tools.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;

import os.tools.scriptmanager.R;

@RunWith(RobolectricTestRunner.class)
public class FilerootAuxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context ctx;

	@Before
	public void init() {
		ctx = RuntimeEnvironment.getApplication();
		// Runs before every test, and each test relies on its set-up succeeding.
		assertTrue(FilerootAux.initFilerrot(ctx));
	}

	@Test
	public void initInstallsMyls() {
		assertTrue(new File(FilerootAux.getMyLsPath()).canExecute());
	}

	@Test
	public void listsNamesTypesSizesAndLinks() throws Exception {
		File dir = tmp.newFolder("d");
		try (FileOutputStream o = new FileOutputStream(new File(dir, "a.txt"))) {
			o.write("12345".getBytes());
		}
		new File(dir, "sub").mkdir();
		// Names with a tab or newline check that the listing keeps such names whole.
		new File(dir, "tab\there").createNewFile();
		new File(dir, "new\nline").createNewFile();
		// ln points at the relative name a.txt, and getLink must return it as stored; dead points
		// at a file that does not exist.
		Files.createSymbolicLink(new File(dir, "ln").toPath(), new File("a.txt").toPath());
		Files.createSymbolicLink(new File(dir, "dead").toPath(), new File("nothere").toPath());

		HashMap<String, FilerootAux> byName = new HashMap<String, FilerootAux>();
		for (FilerootAux f : new FilerootAux(dir.getAbsolutePath()).listFiles(false))
			byName.put(f.getName(), f);

		// Six entries are expected: a.txt, sub, the tab name, the newline name, ln and dead. The
		// message lists the names seen if the count differs.
		assertEquals(byName.keySet().toString(), 6, byName.size());
		assertEquals(5, byName.get("a.txt").getSize());
		assertFalse(byName.get("a.txt").isDirectory());
		assertTrue(byName.get("sub").isDirectory());
		assertTrue(byName.containsKey("tab\there"));
		assertTrue(byName.containsKey("new\nline"));
		assertTrue(byName.get("ln").isLink());
		assertEquals("a.txt", byName.get("ln").getLink());
		assertTrue(byName.get("dead").isDeadlink());
		// With true, only one of the six entries is returned.
		assertEquals(1, new FilerootAux(dir.getAbsolutePath()).listFiles(true).length);
	}

	@Test
	public void utf8TextOfANameStartingWithTwoDotsReadsBack() throws Exception {
		// A name beginning with two dots must still resolve to its own real path.
		File f = new File(tmp.getRoot(), "..notes");
		Files.write(f.toPath(), "a\u00f1o \u20ac\n".getBytes("UTF-8"));
		FilerootAux aux = new FilerootAux(f.getAbsolutePath());
		assertEquals(f.getAbsolutePath(), aux.getRealPath());
		assertEquals("a\u00f1o \u20ac\n", aux.readText());
	}

	/** Browse as root (needs stubs/system-sandbox.sh, as root): a new file is written through a FIFO only the app opens. */
	@Test
	public void rootWriteGoesThroughAnOwnerOnlyFifo() throws Exception {
		// Root mode is static state, so finally turns it off again for the other tests.
		FilerootAux.setRootMode(true);
		try {
			assertTrue(FilerootAux.getRootMode());
			File f = new File(tmp.getRoot(), "new.txt");
			new FilerootAux(f.getAbsolutePath()).createWithText("as root\n");
			// The FIFO .smfifo_os sits two folders above myls and must be readable and writable by
			// its owner only.
			File fifo = new File(new File(FilerootAux.getMyLsPath()).getParentFile().getParentFile(), ".smfifo_os");
			assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(fifo.toPath())));
			// Polls up to 50 × 100 ms for the written text to appear.
			for (int n = 0; n < 50 && !(f.exists() && "as root\n".equals(new String(Files.readAllBytes(f.toPath())))); n++)
				Thread.sleep(100);
			assertEquals("as root\n", new String(Files.readAllBytes(f.toPath())));
		} finally {
			FilerootAux.setRootMode(false);
		}
	}

	@Test
	public void missingPathGivesItsErrnoMessage() {
		try {
			new FilerootAux(tmp.getRoot().getAbsolutePath() + "/missing").listFiles(false);
			fail();
		} catch (FilerootException e) {
			// Both the errno id and the localized message are checked.
			assertEquals(FilerootException.ENOENT, e.id);
			assertEquals(ctx.getString(R.string.errno2), e.getMessage());
		}
	}
}
