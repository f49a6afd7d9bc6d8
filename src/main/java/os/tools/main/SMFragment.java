package os.tools.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

import os.tools.manager.Preferences;
import os.tools.scriptmanager.R;

/**
 * Base of every page and screen: a support Fragment that offers the Activity-like calls the
 * screens were written against (intent, finish, managed dialogs, retained state) and its own
 * title bar with a title, the mount usage bar and a close button.
 */
public class SMFragment extends Fragment {

	/** Action of an intent that carries nothing: a page that gets it shows itself as it is. */
	public static final String FAKE_ACTION = SMFragment.class.getName()+".FAKE_ACTION";

	private Intent intent;
	private boolean intentSet = false;
	private boolean allowLeave = true;
	private boolean slowScrollProduced = false;
	private View root;
	private ViewGroup content;
	private TextView title;
	private ProgressBar useBar;
	private Button close;
	private final SparseArray<Dialog> dialogs = new SparseArray<Dialog>();

	public SMFragment() {
		super();
	}

	/** Toast that can be made from a page as from a Context. */
	public static class Toast extends android.widget.Toast {
		public Toast(Context context) {
			super(context);
		}

		public static android.widget.Toast makeText(SMFragment f, int resId, int duration) {
			return android.widget.Toast.makeText(f.getBaseContext(), resId, duration);
		}

		public static android.widget.Toast makeText(SMFragment f, CharSequence text, int duration) {
			return android.widget.Toast.makeText(f.getBaseContext(), text, duration);
		}
	}

	public Context getBaseContext() {
		return getActivity();
	}

	/** A pager page sees the activity's intent only when it claims it; otherwise a plain start. */
	public Intent getIntent() {
		if (!intentSet && getActivity() != null) {
			Intent i = getActivity().getIntent();
			if (getActivity() instanceof launcherActivityReal && !parseIntent(i))
				return new Intent(Intent.ACTION_MAIN);
			return i;
		}
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
		intentSet = true;
	}

	public void finish() {
		if (getActivity() != null)
			getActivity().finish();
	}

	public void runOnUiThread(Runnable r) {
		Activity a = getActivity();
		if (a != null)
			a.runOnUiThread(r);
	}

	public View findViewById(int id) {
		return root == null ? null : root.findViewById(id);
	}

	/** @return true when the page claims the intent */
	protected boolean parseIntent(Intent intent) {
		return false;
	}

	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/** @return true when the page handled Back itself */
	public boolean onBackPressed() {
		return false;
	}

	public void onSMShow() {
	}

	public void onSMHide() {
	}

	public boolean allowLeave() {
		return allowLeave;
	}

	protected void setAllowLeave(boolean allow) {
		allowLeave = allow;
	}

	/** Set by the pager for each gesture: true once the finger slowed down, so no fling follows. */
	public void setSlowScrollProduced(boolean slow) {
		slowScrollProduced = slow;
	}

	protected boolean isSlowScrollProduced() {
		return slowScrollProduced;
	}

	public boolean dispatchTouchEvent(MotionEvent ev) {
		return root != null && root.dispatchTouchEvent(ev);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		if (root != null && root.dispatchKeyEvent(event))
			return true;
		Activity a = getActivity();
		if (a == null)
			return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			return a.onKeyDown(event.getKeyCode(), event);
		return a.onKeyUp(event.getKeyCode(), event);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.smfragment, container, false);
		content = (ViewGroup) root.findViewById(R.id.smcontent);
		title = (TextView) root.findViewById(R.id.smtitle);
		useBar = (ProgressBar) root.findViewById(R.id.smusebar);
		close = (Button) root.findViewById(R.id.smclose);
		useBar.setVisibility(Preferences.getShowUseBar(this) ? View.VISIBLE : View.GONE);
		if (!Preferences.getShowClose(this))
			close.setVisibility(View.GONE);
		else if (Preferences.getBigCloseButton(this))
			close.setMinimumWidth(close.getMinimumWidth() * 2);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		onCreateViewSMFragment(inflater, content, savedInstanceState);
		return root;
	}

	/** The subclass hook: builds the page's content. */
	public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	}

	/** Inflates the page layout into the content frame, below the title bar. */
	public void onCreateViewSMFragment(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		content.removeAllViews();
		inflater.inflate(layout, content, true);
	}

	public void setTitle(int resId) {
		setTitle(getString(resId));
	}

	public void setTitle(CharSequence text) {
		if (title != null) {
			title.setText(text);
			title.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleColor(int color) {
		if (title != null)
			title.setTextColor(color);
	}

	public void setTitleVisibility(int visibility) {
		if (title != null)
			title.setVisibility(visibility);
	}

	/** @param permille the used share of the mount, in thousandths */
	public void setProgressValue(int permille) {
		if (useBar != null)
			useBar.setProgress(permille);
	}

	public void setCloseClickListener(View.OnClickListener l) {
		if (close != null)
			close.setOnClickListener(l);
	}

	// ------------------------------------------------------------ managed dialogs

	public void showDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = onCreateDialog(id);
			if (d == null)
				return;
			dialogs.put(id, d);
		}
		onPrepareDialog(id, d);
		d.show();
	}

	public void dismissDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d != null)
			d.dismiss();
	}

	public void removeDialog(int id) {
		Dialog d = dialogs.get(id);
		if (d != null) {
			dialogs.remove(id);
			d.dismiss();
		}
	}

	protected Dialog onCreateDialog(int id) {
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
	}

	@Override
	public void onDestroy() {
		for (int i = 0; i < dialogs.size(); i++)
			dialogs.valueAt(i).dismiss();
		dialogs.clear();
		super.onDestroy();
	}

	// ------------------------------------------------------------ retained state

	/** @return the state to keep over a configuration change, or null */
	protected Object onRetainNonConfigurationInstance() {
		return null;
	}

	/** Called by the host when it is about to be re-created. */
	public final Object retainNonConfigurationInstance() {
		return onRetainNonConfigurationInstance();
	}

	protected Object getLastNonConfigurationInstance() {
		Activity a = getActivity();
		if (!(a instanceof os.tools.scriptmanager.AuxFragmentActivity))
			return null;
		HashMap<String, Object> m = ((os.tools.scriptmanager.AuxFragmentActivity) a).getRetainedStates();
		return m == null ? null : m.get(getClass().getName());
	}
}
