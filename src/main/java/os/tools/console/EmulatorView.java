/*
 * Draws a terminal screen held in TerminalEmulator data and turns keys, soft keyboard text,
 * gestures and extra-key buttons into bytes written to an androidShellPty. Output enters through
 * append, after which the view snaps back to the bottom row and redraws. The grid of cells is the
 * view size divided by the character size measured in setTextSize, and fitDataAndPty resizes the
 * emulator and the pty window when that grid changes. initialize must run first, because it
 * creates mData and mEmulator, which setTextSize, setData, onDraw and append all use.
 */
package os.tools.console;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import os.tools.manager.androidShellPty;
import os.tools.scriptmanager.R;

/**
 * Shows one session's screen and transcript and sends what the user types to the session.
 * Output goes in through append; the size in cells follows the view size and the font.
 */
public class EmulatorView extends View {

	/**
	 * Both colours are ARGB with alpha ff, so white text is drawn on an opaque black background.
	 */
	private static final int FORE_COLOR = 0xffffffff;
	private static final int BACK_COLOR = 0xff000000;

	consoleActivity mParent;
	/**
	 * The session that typed bytes go to; while it is null, send drops all input.
	 */
	androidShellPty mTermOut;

	private TermKeyListener mKeyListener;
	private final EmulatorViewGestureDetector mGestureDetector;
	private TerminalEmulator.EmulatorData mData;
	private TerminalEmulator mEmulator;
	private int mFontSize;
	/**
	 * These start at 1 rather than 0, so the divisions in newDataInstance and fitData cannot
	 * divide by zero before setTextSize measures the font.
	 */
	private int mCharWidth = 1;
	private int mCharHeight = 1;
	/**
	 * Paint ascent is negative, so subtracting it in onDraw moves each baseline below its row top.
	 */
	private int mCharAscent;
	/**
	 * While this is false, fitData leaves the grid alone and newDataInstance uses 80 by 24.
	 */
	private boolean mKnownSize = false;
	/** mData row index of the top row shown; rows-1 shows the screen itself. */
	private int mTopRow;
	/** Text the soft keyboard is composing, drawn at the cursor. */
	private String mImeText = "";

	private LinearLayout mExtraKeys;
	private boolean mShowExtraKeys = true;
	private boolean mForceShowExtraKeys = false;
	/**
	 * The bar starts pinned, so it does not hide itself until the pin is toggled off.
	 */
	private boolean mPinned = true;
	/**
	 * Posted by keepExtraKeys, which first removes any pending copy, so each use restarts the 3000
	 * ms wait.
	 */
	private final Runnable mHideExtraKeys = new Runnable() {
		public void run() {
			showExtraKeys(false);
		}
	};

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new EmulatorViewGestureDetector(this);
	}

	void setParent(consoleActivity parent) {
		mParent = parent;
	}

	void register(TermKeyListener listener) {
		mKeyListener = listener;
	}

	void registerControlListener(TermKeyListener.kStatusListener l) {
		mKeyListener.registerControlListener(l);
	}

	void registerAltListener(TermKeyListener.kStatusListener l) {
		mKeyListener.registerAltListener(l);
	}

	void setExtraGestures(boolean extraGestures) {
		mGestureDetector.setExtraGestures(extraGestures);
	}

	/**
	 * Attaches a session (or none) and its font size.
	 */
	void initialize(androidShellPty termOut, int fontSize) {
		mTermOut = termOut;
		// mData is built only once, so a later initialize keeps the old screen and only swaps the
		// session and the font size.
		if (mData == null) {
			mFontSize = fontSize;
			newDataInstance();
		}
		setTextSize(fontSize);
	}

	/** A blank screen of the size the view shows. */
	void newDataInstance() {
		int cols = 80;
		int rows = 24;
		if (mKnownSize) {
			// For example, a 1080 by 1600 view with 27 by 50 px cells gives 40 columns and 32
			// rows, and max keeps at least one cell when the view is smaller than a cell.
			cols = Math.max(1, getWidth() / mCharWidth);
			rows = Math.max(1, getHeight() / mCharHeight);
		}
		TerminalEmulator.EmulatorData data = new TerminalEmulator.EmulatorData(getContext(), cols, rows);
		data.screen.setConfig(mFontSize, FORE_COLOR, BACK_COLOR);
		// The emulator is made once and is afterwards only pointed at new data.
		if (mEmulator == null)
			mEmulator = new TerminalEmulator(data);
		mData = data;
		mEmulator.setData(data);
		// rows - 1 is the bottom screen row, so a new screen shows no scrollback.
		mTopRow = rows - 1;
		invalidate();
	}

	TerminalEmulator.EmulatorData getData() {
		return mData;
	}

	/** Attaches a saved screen; it is re-flowed when the view shows another size. */
	void setData(TerminalEmulator.EmulatorData data) {
		mData = data;
		mEmulator.setData(data);
		data.screen.mContext = getContext();
		data.screen.setConfig(mFontSize, FORE_COLOR, BACK_COLOR);
		// Only the emulator is resized here, and the pty window size is left as it is.
		fitData();
		invalidate();
	}

	/** Lets go of the session and the screen before the view is thrown away. */
	void free() {
		mTermOut = null;
		mData.free();
	}

	public void setTextSize(int fontSize) {
		mFontSize = fontSize;
		mData.screen.mContext = getContext();
		mData.screen.setConfig(fontSize, FORE_COLOR, BACK_COLOR);
		// The cell size comes from the screen's own measurement and is clamped to 1 so later
		// divisions stay valid.
		mCharWidth = Math.max(1, mData.screen.getCharacterWidth());
		mCharHeight = Math.max(1, mData.screen.getCharacterHeight());
		// the baseline sits -ascent below the row top, as PaintRenderer draws the cells
		Paint p = new Paint();
		// A fontSize of 0 or less falls back to 21 raw pixels with the default typeface, not dips.
		if (fontSize > 0) {
			p.setTypeface(Typeface.MONOSPACE);
			p.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fontSize,
					getResources().getDisplayMetrics()));
		} else
			p.setTextSize(21);
		// ceil of a negative value rounds toward zero, so -19.6 becomes -19.
		mCharAscent = (int) Math.ceil(p.ascent());
		// A new font changes the cell grid, so the emulator and the pty window follow it.
		fitDataAndPty();
	}

	int getCols() {
		return mData.cols;
	}

	int getRows() {
		return mData.rows;
	}

	boolean getKnownSize() {
		return mKnownSize;
	}

	/** @return true when the screen took a new size */
	private boolean fitData() {
		if (!mKnownSize)
			return false;
		int cols = Math.max(1, getWidth() / mCharWidth);
		int rows = Math.max(1, getHeight() / mCharHeight);
		// This resets even when the size has not changed, so a scrolled view snaps back to the
		// bottom.
		mTopRow = rows - 1;
		if (cols == mData.cols && rows == mData.rows)
			return false;
		mEmulator.resize(cols, rows);
		return true;
	}

	private void fitDataAndPty() {
		// The pty hears of a new size only when the grid changed and a session is attached, but
		// every call redraws.
		if (fitData() && mTermOut != null)
			mTermOut.setPtyWindowSize(getCols(), getRows());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height marks the size as unknown, and fitData then keeps the current
		// grid.
		mKnownSize = w > 0 && h > 0;
		if (mData != null)
			fitDataAndPty();
	}

	void append(byte[] buffer, int offset, int length) {
		mEmulator.append(buffer, offset, length);
		mTopRow = mData.rows - 1;
		invalidate();
	}

	void reset() {
		mEmulator.reset();
		mTopRow = mData.rows - 1;
		invalidate();
	}

	String getTranscriptText() {
		return mData.screen.getTranscriptText();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACK_COLOR);
		int cursorLine = mData.rows - 1 - mData.y;
		for (int i = 0; i < mData.rows; i++) {
			int line = mTopRow - i;
			// -1 draws no cursor on that line.
			int cursorX = (line == cursorLine && mData.cursorVisible) ? mData.x : -1;
			// selx1 > selx2: nothing is selected
			mData.screen.drawText(line, canvas, 0, i * mCharHeight - mCharAscent, cursorX, 1, 0, mImeText);
		}
	}

	// ------------------------------------------------------------ scrolling

	int getTopRow() {
		return mTopRow;
	}

	void setTopRow(int topRow) {
		mTopRow = topRow;
	}

	int getActiveRows() {
		return mData.screen.getActiveRows();
	}

	int getCharacterHeight() {
		return mCharHeight;
	}

	void mostrarScrollBars() {
		awakenScrollBars();
	}

	/**
	 * The scrollbar works in rows. With 100 active rows, 24 screen rows and mTopRow 23, the offset
	 * is 76 = 100 - 24, which puts the thumb at the end.
	 */
	@Override
	protected int computeVerticalScrollRange() {
		return getActiveRows();
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return mData.rows;
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return getActiveRows() - 1 - mTopRow;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	// ------------------------------------------------------------ input

	private void send(byte[] b) {
		// Empty arrays, such as those from Ctl and Alt keys, send nothing and leave the scroll
		// position; anything that is sent scrolls to the bottom.
		if (mTermOut != null && b.length > 0) {
			mTermOut.write(b);
			mTopRow = mData.rows - 1;
			invalidate();
		}
	}

	private void send(String s) {
		// Uses the platform default charset.
		send(s.getBytes());
	}

	/** Types text as keys: Ctl and Alt apply, and a new line is sent as Enter. */
	public void sendText(CharSequence text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each char goes through charBytes, so a one-shot Ctl or Alt affects only the first
			// character.
			send(c == '\n' ? "\r".getBytes() : mKeyListener.charBytes(c));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mTermOut != null) {
			// null hands the key on to the default View handling.
			byte[] b = mKeyListener.keyDown(keyCode, event);
			if (b != null) {
				send(b);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		// true lets the soft keyboard attach to this view.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		// false keeps no editable buffer, so text arrives only through the overrides below.
		return new BaseInputConnection(this, false) {
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition) {
				mImeText = "";
				sendText(text);
				invalidate();
				return true;
			}

			@Override
			public boolean setComposingText(CharSequence text, int newCursorPosition) {
				// Composing text is only drawn and is not sent until it is committed or finished.
				mImeText = text.toString();
				invalidate();
				return true;
			}

			@Override
			public boolean finishComposingText() {
				String text = mImeText;
				mImeText = "";
				sendText(text);
				invalidate();
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Each character before the cursor becomes one DEL byte.
				for (int i = 0; i < beforeLength; i++)
					send("\177");
				return true;
			}
		};
	}

	private void sendRepeated(int n, String positive, String negative) {
		// The sign picks the key and the magnitude gives the count, so n 0 sends nothing and
		// sendHomeEnd(-2) sends End twice.
		for (int i = 0; i < Math.abs(n); i++)
			send(n > 0 ? positive : negative);
	}

	/** n keys Left (n > 0, the finger went left) or Right. */
	void sendLeftRight(int n) {
		sendRepeated(n, "\033[D", "\033[C");
	}

	void sendDelTab(int n) {
		// n > 0 sends DEL and n < 0 sends Tab.
		sendRepeated(n, "\177", "\t");
	}

	void sendHomeEnd(int n) {
		sendRepeated(n, "\033[1~", "\033[4~");
	}

	/** n keys Page Down (n > 0, the finger went up, as the transcript scrolls) or Page Up. */
	void sendPgUPDW(int n) {
		sendRepeated(n, "\033[6~", "\033[5~");
	}

	void sendUPDW(int n) {
		// n > 0 sends Down and n < 0 sends Up.
		sendRepeated(n, "\033[B", "\033[A");
	}

	// ------------------------------------------------------------ context menu

	void showContextMenuNor() {
		showContextMenu();
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		final ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		menu.add(android.R.string.copy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Copy takes the whole transcript, not a selection.
				clip.setText(getTranscriptText());
				return true;
			}
		});
		menu.add(android.R.string.paste).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				if (clip.hasText())
					sendText(clip.getText());
				return true;
			}
		});
	}

	// ------------------------------------------------------------ extra keys bar

	/**
	 * Fills the bar with the extra keys. Unless the push pin holds it, the bar hides itself a
	 * while after its last use.
	 */
	void setExtaKeysLayout(LinearLayout layout) {
		mExtraKeys = layout;
		// Clearing first means a second call does not duplicate the buttons.
		layout.removeAllViews();
		Vector buttons = consoleExtraButtons.getAllButtons(getContext());
		for (int i = 0; i < buttons.size(); i++)
			layout.addView(newExtraKey((consoleExtraButtons.extraButton) buttons.get(i)));
		showExtraKeys(mShowExtraKeys);
	}

	private Button newExtraKey(final consoleExtraButtons.extraButton eb) {
		final Button b = new Button(getContext());
		b.setText(eb.getAlias() != null ? eb.getAlias() : getContext().getString(eb.resNameId));
		// A button that cannot take focus leaves key focus with the terminal view.
		b.setFocusable(false);
		if (eb.resNameId == R.string.pushpin)
			b.setSelected(mPinned);
		final Handler handler = new Handler();
		final Runnable repeat = new Runnable() {
			public void run() {
				// Setting the tag marks that holding already sent the command, so the click that
				// ends the hold sends nothing more.
				b.setTag(this);
				send(eb.pressCommand);
				handler.postDelayed(this, 80);
			}
		};
		b.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the normal click still fire.
				if (!eb.repeat)
					return false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					b.setTag(null);
					// After 400 ms of holding, the command repeats every 80 ms until release or
					// cancel.
					handler.postDelayed(repeat, 400);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL)
					handler.removeCallbacks(repeat);
				return false;
			}
		});
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (eb.resNameId == R.string.key_ctl)
					mKeyListener.switchControl();
				else if (eb.resNameId == R.string.key_alt)
					mKeyListener.switchAlt();
				else if (eb.resNameId == R.string.pushpin) {
					mPinned = !mPinned;
					b.setSelected(mPinned);
				} else if (b.getTag() == null) // not sent already by holding it
					send(eb.pressCommand);
				// Every click, the pin included, restarts the hide timer.
				keepExtraKeys();
			}
		});
		return b;
	}

	private void showExtraKeys(boolean show) {
		mShowExtraKeys = show;
		// The bar is the key layout's parent, so setExtaKeysLayout must have run first.
		View bar = (View) mExtraKeys.getParent();
		// The bar stays hidden while the consoleExtraButtons setting is off, even though
		// mShowExtraKeys records the request.
		bar.setVisibility(show && consoleExtraButtons.getShowKeys(getContext()) ? View.VISIBLE : View.GONE);
		keepExtraKeys();
	}

	private void keepExtraKeys() {
		removeCallbacks(mHideExtraKeys);
		// The hide timer runs only while the bar is shown, unpinned and not forced.
		if (mShowExtraKeys && !mPinned && !mForceShowExtraKeys)
			postDelayed(mHideExtraKeys, 3000);
	}

	void switchShowExtraKeys() {
		showExtraKeys(!mShowExtraKeys);
	}

	void forceShowExtraKeys(boolean force) {
		// Ending a forced show re-arms the hide timer.
		mForceShowExtraKeys = force;
		keepExtraKeys();
	}
}
