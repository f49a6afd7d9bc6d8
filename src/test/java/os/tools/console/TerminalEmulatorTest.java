package os.tools.console;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The emulator on escape sequences, driving a 10x4 TranscriptScreen directly. */
@RunWith(RobolectricTestRunner.class)
public class TerminalEmulatorTest {

	private final TerminalEmulator.EmulatorData data =
			new TerminalEmulator.EmulatorData(RuntimeEnvironment.getApplication(), 10, 4);
	private final TerminalEmulator emu = new TerminalEmulator(data);

	private String run(String out) {
		byte[] b = out.getBytes();
		emu.append(b, 0, b.length);
		return data.screen.getTranscriptText();
	}

	/** The cell at column x of screen row y: colours in the high byte, the character low. */
	private int cell(int x, int y) {
		return ((TRow) data.screen.getRawData().get(data.rows - 1 - y)).get(x);
	}

	@Test
	public void cursorMovesAndErases() {
		assertEquals("abcdefghijklm\n\n", run("abcdefghijklm"));
		// EL to the end of row 1, then EL up to the cursor on row 2
		assertEquals("abcd\nklm\n\n", run("\033[1;5H\033[K"));
		assertEquals("abcd\n  m\n\n", run("\033[2;2H\033[1K"));
		assertEquals("abcd\n  m\n  x    y\n", run("\033[3;3Hx\033[4Cy"));
		assertEquals("a  d\n  m\n  x    y\n", run("\033[1;2H\033[2X"));
		assertEquals("\n\n\n z", run("\033[2J\033[4;2Hz"));
	}

	@Test
	public void scrollRegionAndInsertDeleteKeepOtherRows() {
		assertEquals("1\n2\n3\n4", run("1\r\n2\r\n3\r\n4"));
		// with rows 2-3 as region, a line feed at its bottom scrolls only them
		assertEquals("1\n3\n\n4", run("\033[2;3r\033[3;1H\n"));
		assertEquals("1\nX\n3\n", run("\033[r\033[2;1H\033[LX"));
		assertEquals("X\n3\n\n", run("\033[1;1H\033[M"));
		assertEquals("\nX\n3\n", run("\033M"));
		assertEquals("a  bc\nX\n3\n", run("abc\033[1;2H\033[2@"));
		assertEquals("abc\nX\n3\n", run("\033[2P"));
		// a block copied past the end of a shorter row lands at its column, the gap blank
		data.screen.blockScreenCopy(0, 0, 3, 1, 5, 3);
		assertEquals("abc\nX\n3\n     abc", data.screen.getTranscriptText());
	}

	@Test
	public void sgrColoursAndWrapReflowedOnResize() {
		run("\033[1;31;44mA\033[0;4mB\033[7mC\033[mD");
		assertEquals(0x9441, cell(0, 0)); // fore red + bold, back blue
		assertEquals(0x7842, cell(1, 0)); // underline rides on the background
		assertEquals(0x0f43, cell(2, 0)); // reverse swaps the default white on black
		assertEquals(0x7044, cell(3, 0));
		assertEquals("0123456789xy\n\n", run("\r0123456789xy"));
		emu.resize(6, 4);
		assertEquals("0123456789xy\n\n", data.screen.getTranscriptText());
		assertEquals('6', cell(0, 1) & 0xff);
	}
}
