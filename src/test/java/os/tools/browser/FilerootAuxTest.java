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
		new File(dir, "tab\there").createNewFile();
		new File(dir, "new\nline").createNewFile();
		Files.createSymbolicLink(new File(dir, "ln").toPath(), new File("a.txt").toPath());
		Files.createSymbolicLink(new File(dir, "dead").toPath(), new File("nothere").toPath());

		HashMap<String, FilerootAux> byName = new HashMap<String, FilerootAux>();
		for (FilerootAux f : new FilerootAux(dir.getAbsolutePath()).listFiles(false))
			byName.put(f.getName(), f);

		assertEquals(byName.keySet().toString(), 6, byName.size());
		assertEquals(5, byName.get("a.txt").getSize());
		assertFalse(byName.get("a.txt").isDirectory());
		assertTrue(byName.get("sub").isDirectory());
		assertTrue(byName.containsKey("tab\there"));
		assertTrue(byName.containsKey("new\nline"));
		assertTrue(byName.get("ln").isLink());
		assertEquals("a.txt", byName.get("ln").getLink());
		assertTrue(byName.get("dead").isDeadlink());
		assertEquals(1, new FilerootAux(dir.getAbsolutePath()).listFiles(true).length);
	}

	@Test
	public void missingPathGivesItsErrnoMessage() {
		try {
			new FilerootAux(tmp.getRoot().getAbsolutePath() + "/missing").listFiles(false);
			fail();
		} catch (FilerootException e) {
			assertEquals(FilerootException.ENOENT, e.id);
			assertEquals(ctx.getString(R.string.errno2), e.getMessage());
		}
	}
}
