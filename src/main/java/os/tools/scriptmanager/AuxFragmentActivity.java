package os.tools.scriptmanager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;

import os.tools.main.SMFragment;

/**
 * The FragmentActivity that hosts one SMFragment (getFragmentInstance) or, for the launcher's
 * pager, several (isMultiFragments, getActiveFragment). Back and the retained state go to its
 * fragments.
 */
public abstract class AuxFragmentActivity extends FragmentActivity {

	/**
	 * The paid state. No billing or licence service exists in this build, so it is never set
	 * here and the free limits stay in force.
	 */
	private static boolean inited = false;

	private SMFragment single;
	private final ArrayList<SMFragment> attached = new ArrayList<SMFragment>();

	/** Would ask the licence service; there is none, so the state stays unpaid. */
	protected static void init(Activity activity) {
	}

	public static boolean isInited(Context context) {
		return inited;
	}

	/** @return the fragment a single-fragment host shows */
	protected abstract Fragment getFragmentInstance();

	/** @return true when the subclass sets its own content view with several fragments */
	protected boolean isMultiFragments() {
		return false;
	}

	protected SMFragment getActiveFragment() {
		return single;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isMultiFragments()) {
			super.onCreate(savedInstanceState);
			return;
		}
		// The hosted fragments take their host in the constructor, so they are made anew
		// rather than restored from the saved state.
		super.onCreate(null);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(R.id.auxfragment);
		setContentView(frame);
		Fragment f = getFragmentInstance();
		if (f instanceof SMFragment)
			single = (SMFragment) f;
		getSupportFragmentManager().beginTransaction().add(R.id.auxfragment, f).commit();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof SMFragment)
			attached.add((SMFragment) fragment);
	}

	@Override
	public void onBackPressed() {
		SMFragment f = getActiveFragment();
		if (f != null && f.onBackPressed())
			return;
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		HashMap<String, Object> states = new HashMap<String, Object>();
		for (SMFragment f : attached) {
			Object o = f.retainNonConfigurationInstance();
			if (o != null)
				states.put(f.getClass().getName(), o);
		}
		return states;
	}

	/** @return the states kept by each fragment's onRetainNonConfigurationInstance, or null */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getRetainedStates() {
		return (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
	}
}
