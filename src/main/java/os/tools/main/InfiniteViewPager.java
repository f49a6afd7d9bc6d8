/*
 * Routes every touch on the pager through its own logic, so that pages change only on a quick,
 * mostly horizontal fling while every event still reaches the page fragment. onInterceptTouchEvent
 * claims every event. onTouchEvent tracks horizontal speed across a gesture and feeds the nested
 * gesture listener. That listener's onFling moves to the neighbouring page if the current fragment
 * allows leaving. Once a gesture slows down it is marked as a slow scroll: the listener gets a
 * cancel, and later events of that gesture only reach the fragment.
 */
package os.tools.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import os.tools.utils.Misc;
import os.tools.utils.SMsg;

/**
 * ViewPager that takes every touch event and changes page only on horizontal flings
 * detected by its own gesture listener
 */
public class InfiniteViewPager extends ViewPager {
	
	private static final String LOG_TAG = InfiniteViewPager.class.getName();
	
	//========================================================= Static constants
	private static final int FLY_DIF = 60;
	/**
	 * Speed threshold in dip per second: a fling must exceed it, and a gesture that slows below it
	 * becomes a slow scroll.
	 */
	private static final int SLOW_DPI = 300;
	
	//============================================================ Attributes
	private GestureListener gesture;
	/**
	 * Per-gesture state: the tracker exists only from the first event of a gesture to the
	 * ACTION_UP or ACTION_CANCEL that ends it.
	 */
	VelocityTracker mVelocityTracker = null;
	boolean slowScrollProduced = false;
	private int prevAbsVelocityXDPI = 0;

	//======================================================= Object lifecicle
	public InfiniteViewPager(Context context) {
		super(context);
		init();
	}
	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		gesture = new GestureListener(this);
	}

	/**
	 * Returns the fragment at the current position; FragmentPagerAdapter hands back the fragment
	 * already added rather than a new one, and the cast requires every page to be an SMFragment.
	 */
	public SMFragment getCurrentSMFragment() {
		return (SMFragment)getAdapter()
				.instantiateItem(this, getCurrentItem());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every event, including the first down, to onTouchEvent, so child
		// views never get touches straight from the pager.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		SMFragment smf = getCurrentSMFragment();
		boolean consumed = false;
		
		boolean start = false;
		// No tracker means this event starts a new gesture, so the slow-scroll flag, the
		// fragment's copy of it and the previous speed are reset.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
			slowScrollProduced = false;
			smf.setSlowScrollProduced(false);
			prevAbsVelocityXDPI = 0;
			start = true;
		}
		mVelocityTracker.addMovement(ev);
		VelocityTracker vt = mVelocityTracker;
        // Units of 1000 give pixels per second, capped at the platform maximum fling speed; the
        // result is then turned into dip.
        vt.computeCurrentVelocity(1000, ViewConfiguration.getMaximumFlingVelocity());
        float xVel = vt.getXVelocity();
        int absXVelDIP = Misc.getPixelToDip(getContext(), (int)Math.abs(xVel));
        // the move is slowing down: cancel the pending gesture
        if (!slowScrollProduced && !start && prevAbsVelocityXDPI > absXVelDIP && absXVelDIP < SLOW_DPI) {
	        // Example: previous speed 500 dip/s and current speed 250 dip/s means the gesture has
	        // slowed and is below 300. A copy of the event, turned into a cancel, resets the
	        // detector, so it cannot report a fling for this gesture. The first event of a gesture
	        // is skipped because there is no previous speed yet.
	        MotionEvent me = MotionEvent.obtain(ev);
	        me.setAction(MotionEvent.ACTION_CANCEL);
	        gesture.onTouchEvent(me);
	        me.recycle();
	        slowScrollProduced = true;
	        smf.setSlowScrollProduced(true);
		}
		prevAbsVelocityXDPI = absXVelDIP;
        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
        	// The tracker is released when the gesture ends or is cancelled. Clearing it makes the
        	// next event start a new gesture.
        	mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
		
        // The detector returns true only when onFling moved the page. The fragment then gets the
        // event as a cancel so it drops its own gesture, and false is returned. In every other
        // case the fragment gets the event unchanged.
        if (!slowScrollProduced && gesture.onTouchEvent(ev)) {
			 ev.setAction(MotionEvent.ACTION_CANCEL);
			 smf.dispatchTouchEvent(ev);
		}else{
			smf.dispatchTouchEvent(ev);
			consumed = true;
		}
		 
		return consumed;
	}

	static class GestureListener
	implements GestureDetector.OnGestureListener
	{
		private static final String LOG_TAG = GestureListener.class.getName();
		
		private final GestureDetector gd;
		private final InfiniteViewPager mParent;
		
		public GestureListener(final InfiniteViewPager parent) {
			gd = new GestureDetector(parent.getContext(), this);
			this.mParent = parent;
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			return gd.onTouchEvent(event);
		}


		@Override
		public boolean onDown(MotionEvent e) {
			// The callbacks other than onFling report nothing as handled, so the detector's result
			// reflects only page changes.
			return false;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean continueEvent = false;
			// Either event can be null, for example when the detector never saw the down; the page
			// then stays as it is.
			if (e1 == null || e2 == null) {
				SMsg.e(LOG_TAG, "Null events " + e1 + " " + e2);
				return continueEvent;
			}
			// The sign is kept: a negative velocity means the finger moved left.
			float velocityXDPI = Misc.getPixelToDip(mParent.getContext(), (int)velocityX);
			if (Math.abs(velocityXDPI) > InfiniteViewPager.SLOW_DPI) {
				// Clamping deltaX to at least 1 keeps the slope division from dividing by zero.
				float deltaX = Math.max(1, Misc.getPixelToDip(mParent.getContext(), (int)Math.abs(e2.getX() - e1.getX())));
				float deltaY = Misc.getPixelToDip(mParent.getContext(), (int)Math.abs(e2.getY() - e1.getY()));
				// Example: deltaX 100 dip and deltaY 50 dip give a slope of 0.5, above 0.45, so
				// the fling counts as vertical and is ignored. A deltaX of 40 fails the 60 dip
				// minimum whatever the slope.
				float slope = deltaY / deltaX;
				// se desplaza verticalmente → cancelar evento fling
		        if (deltaX < InfiniteViewPager.FLY_DIF || slope > 0.45) {
		        	continueEvent = false;
		        } else {
		        	SMFragment smf = mParent.getCurrentSMFragment();
		        	// The current fragment can veto the change; otherwise a left fling goes to the
		        	// next page and a right fling to the previous one.
		        	if (smf.allowLeave()) {
			        	int current = mParent.getCurrentItem();
			        	if (velocityXDPI < 0) {
						    current ++;
						}else
						    current --;
						mParent.setCurrentItem(current);
						continueEvent = true;
		        	}
				}
			}
			
			return continueEvent;
		}


		@Override
		public void onLongPress(MotionEvent e) {
			return;
		}


		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}


		@Override
		public void onShowPress(MotionEvent e) {
			return;
		}


		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

}
