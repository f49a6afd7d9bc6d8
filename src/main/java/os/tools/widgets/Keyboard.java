package os.tools.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Vector;

import os.tools.console.EmulatorView;
import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

/**
 * The on-screen keyboard split to both sides of the landscape console. Its keys are laid out by
 * the caller; touches come in through MiOnTouch, a key is typed when the finger leaves it, a held
 * repeatable key repeats, and the key under the finger is shown enlarged above it. Shift applies
 * to the next key, a second tap locks it and a third releases it.
 */
public class Keyboard {

	private final EmulatorView mView;
	private final Context mContext;
	private final Vector<Key> mKeys = new Vector<Key>();
	/** 0 off, 1 for the next key, 2 locked: also the index of the Shift key's image. */
	private int mShift = 0;

	private Key mCurrent;
	private boolean mRepeated;
	private final Handler mHandler = new Handler();
	private final Runnable mRepeater = new Runnable() {
		public void run() {
			if (mCurrent != null) {
				press(mCurrent);
				mRepeated = true;
				mHandler.postDelayed(this, 80);
			}
		}
	};

	private final TextView mFloatingText;
	private final PopupWindow mFloating;

	public Keyboard(EmulatorView view) {
		mView = view;
		mContext = view.getContext();
		mFloatingText = new TextView(mContext);
		mFloatingText.setGravity(Gravity.CENTER);
		mFloatingText.setBackgroundResource(R.drawable.button_flat);
		mFloatingText.setTextColor(mContext.getResources().getColor(R.color.button_flat_text));
		mFloating = new PopupWindow(mFloatingText);
		updateFloatingKey();
	}

	public Key instantiateKey(char normal, char shifted) {
		return add(new Key(normal, shifted, null, null, 0));
	}

	public Key instantiateKeyCodeKey(int drawableRes, int keyCode) {
		return add(new Key(' ', ' ', new int[] { drawableRes, drawableRes, drawableRes }, null, keyCode));
	}

	public Key instantiateKeyCodeKey(String label, int keyCode) {
		return add(new Key(' ', ' ', null, label, keyCode));
	}

	/** A key with one image per Shift state: off, for the next key, locked. */
	public Key instantiateKeyCodeKey(int normalRes, int enabledRes, int lockedRes, int keyCode) {
		return add(new Key(' ', ' ', new int[] { normalRes, enabledRes, lockedRes }, null, keyCode));
	}

	private Key add(Key k) {
		mKeys.add(k);
		return k;
	}

	public void MiOnTouch(Key k, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (Preferences.getVibrateOnKeyboardKeyPress(mContext))
				((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(20);
			select(k);
			break;
		case MotionEvent.ACTION_MOVE:
			if (k != mCurrent)
				select(k);
			break;
		case MotionEvent.ACTION_UP:
			if (k == mCurrent && !mRepeated)
				press(k);
			dismissFloatingKey();
			break;
		default:
			dismissFloatingKey();
			break;
		}
	}

	private void select(Key k) {
		mHandler.removeCallbacks(mRepeater);
		mCurrent = k;
		mRepeated = false;
		k.showAsFloating();
		int[] loc = new int[2];
		k.getLocationInWindow(loc);
		int x = loc[0] + (k.getWidth() - mFloating.getWidth()) / 2;
		int y = loc[1] - mFloating.getHeight();
		if (mFloating.isShowing())
			mFloating.update(x, y, -1, -1);
		else
			mFloating.showAtLocation(mView, Gravity.NO_GRAVITY, x, y);
		if (k.repetable)
			mHandler.postDelayed(mRepeater, 400);
	}

	public void dismissFloatingKey() {
		mHandler.removeCallbacks(mRepeater);
		mCurrent = null;
		if (mFloating.isShowing())
			mFloating.dismiss();
	}

	/** Sizes the enlarged key after the key size changed. */
	public void updateFloatingKey() {
		mFloating.setWidth(2 * Preferences.getConsoleKeyWidth(mContext));
		mFloating.setHeight(2 * Preferences.getConsoleKeyHeigth(mContext));
		mFloatingText.setTextSize(2 * Preferences.getConsoleKeyTextSizeSp(mContext));
	}

	private void press(Key k) {
		if (k.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || k.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
			setShift((mShift + 1) % 3);
		} else if (k.keyCode != 0) {
			mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k.keyCode));
			mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k.keyCode));
		} else {
			mView.sendText(String.valueOf(mShift != 0 ? k.shifted : k.normal));
			if (mShift == 1)
				setShift(0);
		}
	}

	private void setShift(int shift) {
		mShift = shift;
		for (Key k : mKeys)
			k.refresh();
	}

	/**
	 * A key: a character pair (the shifted one drawn small in the corner), a label or an image.
	 */
	public class Key extends TextView {
		final char normal;
		final char shifted;
		final int keyCode;
		private final int[] images;
		private final String label;
		private Drawable image;
		boolean repetable = false;
		private int widthRatio = 1;

		Key(char normal, char shifted, int[] images, String label, int keyCode) {
			super(Keyboard.this.mContext);
			this.normal = normal;
			this.shifted = shifted;
			this.images = images;
			this.label = label;
			this.keyCode = keyCode;
			setGravity(Gravity.CENTER);
			setBackgroundResource(R.drawable.button_flat);
			setTextColor(getResources().getColor(R.color.button_flat_text));
			refresh();
			updateSize();
		}

		public Key setRepetable(boolean repetable) {
			this.repetable = repetable;
			return this;
		}

		public void setWidthRatio(int ratio) {
			widthRatio = ratio;
			updateSize();
		}

		public void updateSize() {
			setLayoutParams(new LinearLayout.LayoutParams(Preferences.getConsoleKeyWidth(getContext()) * widthRatio,
					Preferences.getConsoleKeyHeigth(getContext())));
			setTextSize(Preferences.getConsoleKeyTextSizeSp(getContext()));
		}

		final void refresh() {
			if (images != null)
				image = getResources().getDrawable(images[mShift]);
			else if (label != null)
				setText(label);
			else
				setText(String.valueOf(mShift != 0 ? shifted : normal));
			invalidate();
		}

		/** Puts this key's face on the enlarged key. */
		final void showAsFloating() {
			mFloatingText.setText(getText());
			mFloatingText.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (image != null) {
				int s = Math.min(getWidth(), getHeight()) * 2 / 3;
				int l = (getWidth() - s) / 2;
				int t = (getHeight() - s) / 2;
				image.setBounds(l, t, l + s, t + s);
				image.draw(canvas);
			} else if (label == null) {
				Paint p = new Paint(getPaint());
				p.setTextSize(getTextSize() / 2);
				String small = String.valueOf(mShift != 0 ? normal : shifted);
				canvas.drawText(small, getWidth() - p.measureText(small) - 2, p.getTextSize(), p);
			}
		}
	}
}
