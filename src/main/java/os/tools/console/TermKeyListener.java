package os.tools.console;

import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;

/**
 * Turns keys into the bytes a terminal sends. Ctl and Alt are sticky: a first tap applies the
 * modifier to the next typed character, a second tap locks it and a third releases it.
 */
public class TermKeyListener {

	public interface kStatusListener {
		enum kStatus { UNPRESSED, PRESSED, LOCKED }

		void onChange(kStatus newStatus);
	}

	private kStatusListener.kStatus mControl = kStatusListener.kStatus.UNPRESSED;
	private kStatusListener.kStatus mAlt = kStatusListener.kStatus.UNPRESSED;
	private kStatusListener mControlListener;
	private kStatusListener mAltListener;

	public TermKeyListener() {
	}

	void registerControlListener(kStatusListener l) {
		mControlListener = l;
		l.onChange(mControl);
	}

	void registerAltListener(kStatusListener l) {
		mAltListener = l;
		l.onChange(mAlt);
	}

	private static kStatusListener.kStatus next(kStatusListener.kStatus s) {
		switch (s) {
		case UNPRESSED:
			return kStatusListener.kStatus.PRESSED;
		case PRESSED:
			return kStatusListener.kStatus.LOCKED;
		default:
			return kStatusListener.kStatus.UNPRESSED;
		}
	}

	void switchControl() {
		mControl = next(mControl);
		if (mControlListener != null)
			mControlListener.onChange(mControl);
	}

	void switchAlt() {
		mAlt = next(mAlt);
		if (mAltListener != null)
			mAltListener.onChange(mAlt);
	}

	/**
	 * @return the bytes the key sends, an empty array for Ctl and Alt (which only switch), or
	 *         null when it is no terminal key
	 */
	byte[] keyDown(int keyCode, KeyEvent event) {
		String s;
		switch (keyCode) {
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_CTRL_RIGHT:
			switchControl();
			return new byte[0];
		case KeyEvent.KEYCODE_ALT_LEFT:
		case KeyEvent.KEYCODE_ALT_RIGHT:
			switchAlt();
			return new byte[0];
		case KeyEvent.KEYCODE_DPAD_UP: s = "\033[A"; break;
		case KeyEvent.KEYCODE_DPAD_DOWN: s = "\033[B"; break;
		case KeyEvent.KEYCODE_DPAD_RIGHT: s = "\033[C"; break;
		case KeyEvent.KEYCODE_DPAD_LEFT: s = "\033[D"; break;
		case KeyEvent.KEYCODE_ENTER: s = "\r"; break;
		case KeyEvent.KEYCODE_DEL: s = "\177"; break;
		case KeyEvent.KEYCODE_TAB: s = "\t"; break;
		case KeyEvent.KEYCODE_ESCAPE: s = "\033"; break;
		case KeyEvent.KEYCODE_FORWARD_DEL: s = "\033[3~"; break;
		case KeyEvent.KEYCODE_INSERT: s = "\033[2~"; break;
		case KeyEvent.KEYCODE_MOVE_HOME: s = "\033[1~"; break;
		case KeyEvent.KEYCODE_MOVE_END: s = "\033[4~"; break;
		case KeyEvent.KEYCODE_PAGE_UP: s = "\033[5~"; break;
		case KeyEvent.KEYCODE_PAGE_DOWN: s = "\033[6~"; break;
		case KeyEvent.KEYCODE_SPACE:
			return charBytes(' ', event != null && event.isCtrlPressed());
		default:
			if (event == null)
				return null;
			int c = event.getUnicodeChar(event.getMetaState()
					& ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
			if (c <= 0)
				return null;
			return charBytes(c, event.isCtrlPressed());
		}
		return s.getBytes();
	}

	byte[] charBytes(int c) {
		return charBytes(c, false);
	}

	/**
	 * Ctl turns letters and @[\]^_ into control codes and space into NUL; Alt puts ESC before.
	 * A one-shot modifier is released once used.
	 */
	private byte[] charBytes(int c, boolean ctl) {
		ctl |= mControl != kStatusListener.kStatus.UNPRESSED;
		boolean alt = mAlt != kStatusListener.kStatus.UNPRESSED;
		if (ctl) {
			if (c >= 'a' && c <= 'z')
				c -= 0x60;
			else if (c >= '@' && c <= '_')
				c -= 0x40;
			else if (c == ' ')
				c = 0;
		}
		if (mControl == kStatusListener.kStatus.PRESSED) {
			mControl = kStatusListener.kStatus.UNPRESSED;
			if (mControlListener != null)
				mControlListener.onChange(mControl);
		}
		if (mAlt == kStatusListener.kStatus.PRESSED) {
			mAlt = kStatusListener.kStatus.UNPRESSED;
			if (mAltListener != null)
				mAltListener.onChange(mAlt);
		}
		byte[] b;
		try {
			b = String.valueOf((char) c).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = new byte[] { (byte) c };
		}
		if (!alt)
			return b;
		byte[] r = new byte[b.length + 1];
		r[0] = 0x1b;
		System.arraycopy(b, 0, r, 1, b.length);
		return r;
	}
}
