/*
 * Interprets a stream of output bytes as terminal text and escape sequences, and applies each one
 * to a TranscriptScreen held in an EmulatorData. append feeds bytes one at a time to process,
 * which dispatches on the parser state stored in the data: plain text goes to print, controls go
 * to control, and escape and CSI sequences pass through escape, csi and execute, which move the
 * cursor, clear, scroll, edit cells or set attributes. Because the parser state, cursor,
 * attributes, margins and tab stops all live in EmulatorData, a sequence split across two append
 * calls carries on where it stopped. setData switches sessions without losing that state. resize
 * re-flows the screen by replaying its old cells through print.
 */
package os.tools.console;

import android.content.Context;

import java.util.Arrays;
import java.util.Vector;

/**
 * Turns the bytes a session writes into TranscriptScreen operations: printable text with
 * auto-wrap, C0 controls and the ESC and CSI sequences of a VT100/xterm subset. Colours are
 * indices 0-7; bold and underline ride in bit 3 of the foreground and background.
 */
public class TerminalEmulator {

	/**
	 * Colour indices used whenever attributes are reset and for every cleared or blanked cell.
	 */
	static final int DEFAULT_FORE = 7;
	static final int DEFAULT_BACK = 0;

	/**
	 * Parser states kept in EmulatorData.state; each one names what the next byte is read as.
	 */
	private static final int NORMAL = 0;
	private static final int ESC = 1;
	private static final int CSI = 2;
	private static final int OSC = 3;
	private static final int OSC_ESC = 4;
	private static final int SKIP = 5;
	private static final int HASH = 6;

	/**
	 * One session's screen and emulator state, so a session can be detached from the view and
	 * attached again.
	 */
	public static class EmulatorData {
		final TranscriptScreen screen;
		int cols;
		int rows;
		int x;
		int y;
		/**
		 * Set after a character lands in the last column with auto-wrap on. The wrap itself
		 * happens only when the next printable byte arrives, so meanwhile the cursor stays in the
		 * last column.
		 */
		boolean wrapPending;
		int fore = DEFAULT_FORE;
		int back = DEFAULT_BACK;
		boolean bold;
		boolean underline;
		boolean reverse;
		/**
		 * Scrolling region as 0-based rows, both ends included. bottom starts at rows - 1, so the
		 * whole screen scrolls until a CSI r narrows it.
		 */
		int top;
		int bottom;
		boolean autoWrap = true;
		boolean cursorVisible = true;
		int savedX;
		int savedY;
		int savedFore = DEFAULT_FORE;
		int savedBack = DEFAULT_BACK;
		boolean savedBold;
		boolean savedUnderline;
		boolean savedReverse;
		/**
		 * One flag per column; true marks a tab stop.
		 */
		boolean[] tabs;
		int state = NORMAL;
		/**
		 * CSI parameters, with -1 meaning not given. At most 16 are kept, and the digits of any
		 * later ones are dropped.
		 */
		final int[] args = new int[16];
		/**
		 * Count of parameters seen; 0 when the sequence has none.
		 */
		int nArgs;
		boolean privateMode;

		EmulatorData(Context context, int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			screen = new TranscriptScreen(context, cols, rows, DEFAULT_FORE, DEFAULT_BACK);
			bottom = rows - 1;
			setTabs();
		}

		/**
		 * Sets a stop at every eighth column from 8 on: with 20 columns, stops fall at 8 and 16.
		 * The array is replaced, so it follows a change of cols.
		 */
		final void setTabs() {
			tabs = new boolean[cols];
			for (int i = 8; i < cols; i += 8)
				tabs[i] = true;
		}

		/**
		 * Drops the link to the context of the view that showed it. The contents stay, so the
		 * same data can be attached again.
		 */
		public void free() {
			screen.mContext = null;
		}
	}

	private EmulatorData d;

	TerminalEmulator(EmulatorData data) {
		d = data;
	}

	/**
	 * Switches the emulator to another session's data. All parser, cursor and attribute state
	 * moves with it.
	 */
	void setData(EmulatorData data) {
		d = data;
	}

	/**
	 * The mask reads each byte as 0-255, so high bytes such as 0x9b do not turn negative.
	 */
	void append(byte[] buffer, int offset, int length) {
		for (int i = offset; i < offset + length; i++)
			process(buffer[i] & 0xff);
	}

	private void process(int b) {
		switch (d.state) {
		case NORMAL:
			// 0x7f goes to control, which ignores it.
			if (b == 0x1b)
				d.state = ESC;
			else if (b < 0x20 || b == 0x7f)
				control(b);
			else
				print(b, curFore(), curBack());
			break;
		case ESC:
			d.state = NORMAL;
			escape(b);
			break;
		case CSI:
			csi(b);
			break;
		case OSC: // window titles and the like: dropped up to BEL or ESC \
			if (b == 7)
				d.state = NORMAL;
			else if (b == 0x1b)
				d.state = OSC_ESC;
			break;
		// Any byte other than the backslash that completes ESC \ inside an OSC starts a new escape
		// sequence, so it is fed again in ESC state.
		case OSC_ESC:
			d.state = NORMAL;
			if (b != '\\') {
				d.state = ESC;
				process(b);
			}
			break;
		case HASH:
			d.state = NORMAL;
			if (b == '8') // DECALN: fill the screen with E
				d.screen.blockScreenSet(0, 0, d.cols, d.rows, 'E', DEFAULT_FORE, DEFAULT_BACK);
			break;
		default: // SKIP: the charset designator after ESC ( or ESC )
			d.state = NORMAL;
			break;
		}
	}

	private void control(int b) {
		switch (b) {
		case 8:
			setCursor(d.x - 1, d.y);
			break;
		// Moves to the next set tab stop, but no further than the last column. A tab with no stop
		// ahead lands in column cols - 1.
		case 9: {
			int x = d.x + 1;
			while (x < d.cols - 1 && !d.tabs[x])
				x++;
			setCursor(x, d.y);
			break;
		}
		case 10:
		case 11:
		case 12:
			lineFeed();
			break;
		case 13:
			setCursor(0, d.y);
			break;
		default: // BEL and the rest
			break;
		}
	}

	private void escape(int b) {
		switch (b) {
		case '[':
			d.state = CSI;
			d.nArgs = 0;
			d.privateMode = false;
			// Every parameter starts at -1 so that arg can tell a missing value from an explicit
			// 0.
			Arrays.fill(d.args, -1);
			break;
		case ']':
			d.state = OSC;
			break;
		case '(':
		case ')':
			d.state = SKIP;
			break;
		case '#':
			d.state = HASH;
			break;
		case '7':
			save();
			break;
		case '8':
			restore();
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			setCursor(0, d.y);
			lineFeed();
			break;
		case 'M':
			reverseIndex();
			break;
		case 'H':
			// HTS: sets a tab stop at the cursor column.
			d.tabs[d.x] = true;
			break;
		case 'c':
			reset();
			break;
		default:
			break;
		}
	}

	private void csi(int b) {
		if (b >= '0' && b <= '9') {
			if (d.nArgs == 0)
				d.nArgs = 1;
			int i = d.nArgs - 1;
			// A missing parameter counts as 0 before a digit is added, and the value stops at
			// 9999. Example: bytes '1','2' give 12 in args[0]; then ';','5' make nArgs 2 with
			// args[1] = 5.
			if (i < d.args.length)
				d.args[i] = Math.min(9999, Math.max(0, d.args[i]) * 10 + b - '0');
		} else if (b == ';') {
			// A leading ';', as in ESC[;5H, counts the empty first parameter. That parameter stays
			// -1 and so takes its default.
			if (d.nArgs == 0)
				d.nArgs = 1;
			d.nArgs++;
		} else if (b == '?' || b == '>' || b == '=') {
			d.privateMode = true;
		} else if (b == 0x1b) {
			d.state = ESC;
		} else if (b < 0x20) {
			// C0 controls inside a CSI act at once and do not end the sequence.
			control(b);
		} else if (b >= 0x40 && b <= 0x7e) {
			// Final bytes 0x40-0x7e end the sequence; other bytes, such as intermediates, are
			// ignored.
			d.state = NORMAL;
			execute(b);
		}
	}

	/** The i-th argument, or def when it is missing. */
	private int arg(int i, int def) {
		if (i < d.nArgs && i < d.args.length && d.args[i] >= 0)
			return d.args[i];
		return def;
	}

	private void execute(int b) {
		// When ?, > or = is present, only set and reset mode (h, l) are acted on.
		if (d.privateMode && b != 'h' && b != 'l')
			return;
		// A count of 0 or a missing count means 1.
		int n = Math.max(1, arg(0, 1));
		switch (b) {
		case 'A':
			setCursor(d.x, d.y - n);
			break;
		case 'B':
			setCursor(d.x, d.y + n);
			break;
		case 'C':
			setCursor(d.x + n, d.y);
			break;
		case 'D':
			setCursor(d.x - n, d.y);
			break;
		case 'E':
			setCursor(0, d.y + n);
			break;
		case 'F':
			setCursor(0, d.y - n);
			break;
		case 'G':
		case '`':
			setCursor(n - 1, d.y);
			break;
		case 'd':
			setCursor(d.x, n - 1);
			break;
		case 'H':
		case 'f':
			// Row, then column, both 1-based: ESC[5;10H puts the cursor at x 9, y 4.
			setCursor(Math.max(1, arg(1, 1)) - 1, n - 1);
			break;
		case 'J':
			switch (arg(0, 0)) {
			case 0:
				clear(d.x, d.y, d.cols - d.x, 1);
				clear(0, d.y + 1, d.cols, d.rows - d.y - 1);
				break;
			case 1:
				clear(0, 0, d.cols, d.y);
				clear(0, d.y, d.x + 1, 1);
				break;
			default:
				clear(0, 0, d.cols, d.rows);
				break;
			}
			break;
		case 'K':
			switch (arg(0, 0)) {
			case 0:
				clear(d.x, d.y, d.cols - d.x, 1);
				break;
			case 1:
				clear(0, d.y, d.x + 1, 1);
				break;
			default:
				clear(0, d.y, d.cols, 1);
				break;
			}
			break;
		case 'L':
			// Insert and delete line act only with the cursor inside the scrolling region, and
			// they shift rows only as far as bottom.
			if (d.y >= d.top && d.y <= d.bottom) {
				moveDown(d.y, d.bottom, n);
				setCursor(0, d.y);
			}
			break;
		case 'M':
			if (d.y >= d.top && d.y <= d.bottom) {
				moveUp(d.y, d.bottom, n);
				setCursor(0, d.y);
			}
			break;
		case 'P':
			deleteChars(n);
			break;
		case '@':
			insertChars(n);
			break;
		case 'X':
			clear(d.x, d.y, Math.min(n, d.cols - d.x), 1);
			break;
		case 'S':
			moveUp(d.top, d.bottom, n);
			break;
		case 'T':
			moveDown(d.top, d.bottom, n);
			break;
		case 'm':
			sgr();
			break;
		case 'r': {
			// Example: ESC[2;20r on a 24-row screen gives top 1 and bottom 19. A region of fewer
			// than two rows, or one reaching past the last row, restores the full screen instead.
			int t = Math.max(1, arg(0, 1)) - 1;
			int bt = Math.max(1, arg(1, d.rows)) - 1;
			if (t < bt && bt < d.rows) {
				d.top = t;
				d.bottom = bt;
			} else {
				d.top = 0;
				d.bottom = d.rows - 1;
			}
			setCursor(0, 0);
			break;
		}
		case 's':
			save();
			break;
		case 'u':
			restore();
			break;
		case 'h':
		case 'l':
			// Only private modes are handled: 7 is auto-wrap and 25 is cursor visibility. h turns
			// them on and l turns them off.
			for (int i = 0; i < d.nArgs && i < d.args.length; i++) {
				if (!d.privateMode)
					continue;
				if (d.args[i] == 7)
					d.autoWrap = b == 'h';
				else if (d.args[i] == 25)
					d.cursorVisible = b == 'h';
			}
			break;
		case 'g':
			// 3 clears every tab stop; any other value clears only the stop at the cursor column.
			if (arg(0, 0) == 3)
				Arrays.fill(d.tabs, false);
			else
				d.tabs[d.x] = false;
			break;
		default:
			break;
		}
	}

	private void sgr() {
		if (d.nArgs == 0)
			resetAttributes();
		// Parameters are applied in order, so in 0;1;31 the reset comes first and bold red
		// follows. A missing parameter counts as 0, which resets. Bright colours 90-97 and 100-107
		// fold onto the same eight indices. For 38;5;196 the two following parameters are skipped,
		// and for 38;2;r;g;b the four following ones.
		for (int i = 0; i < d.nArgs && i < d.args.length; i++) {
			int a = Math.max(0, d.args[i]);
			if (a == 0)
				resetAttributes();
			else if (a == 1)
				d.bold = true;
			else if (a == 4)
				d.underline = true;
			else if (a == 7)
				d.reverse = true;
			else if (a == 22)
				d.bold = false;
			else if (a == 24)
				d.underline = false;
			else if (a == 27)
				d.reverse = false;
			else if (a >= 30 && a <= 37)
				d.fore = a - 30;
			else if (a == 39)
				d.fore = DEFAULT_FORE;
			else if (a >= 40 && a <= 47)
				d.back = a - 40;
			else if (a == 49)
				d.back = DEFAULT_BACK;
			else if (a >= 90 && a <= 97)
				d.fore = a - 90;
			else if (a >= 100 && a <= 107)
				d.back = a - 100;
			else if ((a == 38 || a == 48) && i + 1 < d.nArgs)
				i += d.args[i + 1] == 5 ? 2 : 4; // 256-colour and RGB forms are skipped
		}
	}

	private void resetAttributes() {
		d.fore = DEFAULT_FORE;
		d.back = DEFAULT_BACK;
		d.bold = false;
		d.underline = false;
		d.reverse = false;
	}

	/**
	 * Reverse swaps the colours before the flag bits are added, so bold always marks the drawn
	 * foreground. Example: fore 1, back 4, reverse and bold give 4 | 8 = 12.
	 */
	private int curFore() {
		return (d.reverse ? d.back : d.fore) | (d.bold ? 8 : 0);
	}

	private int curBack() {
		return (d.reverse ? d.fore : d.back) | (d.underline ? 8 : 0);
	}

	/**
	 * Clamps into the screen so no move leaves it, and drops any pending wrap.
	 */
	private void setCursor(int x, int y) {
		d.x = Math.max(0, Math.min(d.cols - 1, x));
		d.y = Math.max(0, Math.min(d.rows - 1, y));
		d.wrapPending = false;
	}

	private void print(int b, int fore, int back) {
		// The finished row is marked as continued before the line feed; resize uses this mark to
		// join wrapped rows.
		if (d.wrapPending) {
			d.screen.setLineScreenHasCont(d.y);
			setCursor(0, d.y);
			lineFeed();
		}
		d.screen.set(d.x, d.y, (byte) b, fore, back);
		// With auto-wrap off, later characters overwrite the last column.
		if (d.x < d.cols - 1)
			d.x++;
		else
			d.wrapPending = d.autoWrap;
	}

	private void lineFeed() {
		d.wrapPending = false;
		// Only a full-screen region sends the top row to the transcript; a narrower region scrolls
		// inside its margins. When the cursor is below the region, it moves down until the last
		// row and then stays there.
		if (d.y == d.bottom) {
			if (d.top == 0 && d.bottom == d.rows - 1)
				d.screen.scroll(); // the top row goes to the transcript
			else
				moveUp(d.top, d.bottom, 1);
		} else if (d.y < d.rows - 1)
			d.y++;
	}

	private void reverseIndex() {
		d.wrapPending = false;
		// At the region top, the region scrolls down. Elsewhere the cursor moves up, stopping at
		// row 0.
		if (d.y == d.top)
			moveDown(d.top, d.bottom, 1);
		else if (d.y > 0)
			d.y--;
	}

	private void save() {
		d.savedX = d.x;
		d.savedY = d.y;
		d.savedFore = d.fore;
		d.savedBack = d.back;
		d.savedBold = d.bold;
		d.savedUnderline = d.underline;
		d.savedReverse = d.reverse;
	}

	private void restore() {
		setCursor(d.savedX, d.savedY);
		d.fore = d.savedFore;
		d.back = d.savedBack;
		d.bold = d.savedBold;
		d.underline = d.savedUnderline;
		d.reverse = d.savedReverse;
	}

	private void clear(int x, int y, int w, int h) {
		if (w > 0 && h > 0)
			d.screen.blockScreenClear(x, y, w, h, DEFAULT_FORE, DEFAULT_BACK);
	}

	/**
	 * Rows top..bottom move up n; the freed rows at the bottom are blank. Each destination row
	 * is emptied first, so the copied row ends where its source ends.
	 */
	private void moveUp(int top, int bottom, int n) {
		// n is capped at the region height. Example: top 0, bottom 4, n 2 copies rows 2-4 to rows
		// 0-2 and blanks rows 3-4; n 10 blanks all five rows.
		n = Math.min(n, bottom - top + 1);
		for (int r = top; r <= bottom - n; r++) {
			clear(0, r, d.cols, 1);
			d.screen.blockScreenCopy(0, r + n, d.cols, 1, 0, r);
		}
		clear(0, bottom - n + 1, d.cols, n);
	}

	private void moveDown(int top, int bottom, int n) {
		n = Math.min(n, bottom - top + 1);
		// Walks from the bottom up so that each source row is copied before it is overwritten.
		for (int r = bottom; r >= top + n; r--) {
			clear(0, r, d.cols, 1);
			d.screen.blockScreenCopy(0, r - n, d.cols, 1, 0, r);
		}
		clear(0, top, d.cols, n);
	}

	/** Cells held by a screen row; the cells after them show as blanks. */
	private int rowLength(int row) {
		Vector data = d.screen.getRawData();
		// Screen row r sits at index rows - 1 - r of the raw data, so the bottom row comes first.
		return ((TRow) data.get(d.rows - 1 - row)).size();
	}

	private void deleteChars(int n) {
		int len = rowLength(d.y);
		n = Math.min(n, d.cols - d.x);
		// Example: len 10, x 2, n 3 copies cells 5-9 to 2-6 and clears from column 7 to the end.
		// When x + n reaches past the text, the rest of the row is simply cleared.
		if (d.x + n < len) {
			d.screen.blockScreenCopy(d.x + n, d.y, len - d.x - n, 1, d.x, d.y);
			clear(len - n, d.y, d.cols - len + n, 1);
		} else
			clear(d.x, d.y, d.cols - d.x, 1);
	}

	private void insertChars(int n) {
		int len = rowLength(d.y);
		// Past the row's text there is nothing to shift, and those cells already read as blank.
		if (d.x >= len)
			return;
		n = Math.min(n, d.cols - d.x);
		// Cells pushed past the last column are lost. Example: 80 columns, len 10, x 2, n 3 gives
		// keep 8, so cells 2-9 move to 5-12 and cells 2-4 become blanks.
		int keep = Math.min(len, d.cols - n) - d.x;
		if (keep > 0) {
			// the row must reach the destination column before the copy
			if (len < d.x + n)
				d.screen.blockScreenSet(len, d.y, d.x + n - len, 1, ' ', DEFAULT_FORE, DEFAULT_BACK);
			d.screen.blockScreenCopy(d.x, d.y, keep, 1, d.x + n, d.y);
		}
		d.screen.blockScreenSet(d.x, d.y, n, 1, ' ', DEFAULT_FORE, DEFAULT_BACK);
	}

	/** RIS: clears screen and transcript and returns every mode to its default. */
	void reset() {
		d.screen.reset();
		d.x = 0;
		d.y = 0;
		d.wrapPending = false;
		resetAttributes();
		d.top = 0;
		d.bottom = d.rows - 1;
		d.autoWrap = true;
		d.cursorVisible = true;
		d.state = NORMAL;
		d.savedX = 0;
		d.savedY = 0;
		d.setTabs();
	}

	/**
	 * A new height keeps the rows; a new width re-flows the text, joining the rows that wrapped,
	 * and leaves the cursor after the last text.
	 */
	void resize(int cols, int rows) {
		if (cols == d.cols && rows == d.rows)
			return;
		if (cols == d.cols) {
			// Only the height changes. resizeRows is given the number of rows below the cursor,
			// and the cursor is placed so that the returned number of rows lies below it.
			int below = d.screen.resizeRows(rows, d.rows - 1 - d.y, DEFAULT_FORE, DEFAULT_BACK);
			d.rows = rows;
			d.top = 0;
			d.bottom = rows - 1;
			setCursor(d.x, rows - 1 - below);
			return;
		}
		// The loop below replays the returned rows from the last index down to index 0, printing
		// them at the new width.
		Vector old = d.screen.resize(cols, rows, DEFAULT_FORE, DEFAULT_BACK);
		d.cols = cols;
		d.rows = rows;
		d.top = 0;
		d.bottom = rows - 1;
		d.setTabs();
		setCursor(0, 0);
		// Auto-wrap is forced on during the replay so that long lines fold at the new width; the
		// saved setting is restored afterwards.
		boolean autoWrap = d.autoWrap;
		d.autoWrap = true;
		for (int i = old.size() - 1; i >= 0; i--) {
			TRow row = (TRow) old.get(i);
			for (int c = 0; c < row.size(); c++) {
				char v = row.get(c);
				// Each old cell packs the byte in bits 0-7, the background in bits 8-11 and the
				// foreground in bits 12-15.
				print(v & 0xff, (v >> 12) & 0x0f, (v >> 8) & 0x0f);
			}
			// A row that was not continued ends its line. Index 0 gets no break, so the cursor
			// stays after the last text.
			if (!row.hasCont() && i > 0) {
				setCursor(0, d.y);
				lineFeed();
			}
		}
		d.autoWrap = autoWrap;
	}

	EmulatorData getData() {
		return d;
	}
}
