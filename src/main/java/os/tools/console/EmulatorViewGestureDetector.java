/*
 * Turns touches on the emulator view into transcript scrolling, key sends and soft keyboard
 * toggling. onTouchEvent feeds each event to an Android GestureDetector, which calls back into
 * this listener. onDown resets the carried scroll distance and stops a running fling. onScroll
 * either scrolls the transcript or maps the drag to key sends, depending on extraGestures and on
 * where the drag began. onFling starts a MyScrollerAnimation that calls realScroll on every frame,
 * and mScrollRemainder carries leftover distance so that small moves add up across callbacks.
 */
package os.tools.console;

import android.content.Context;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;

public class EmulatorViewGestureDetector implements GestureDetector.OnGestureListener {
	private EmulatorView emulatorView;
	/**
	 * Set by onDown when the touch interrupted a running fling, so the tap that follows only stops
	 * the scroll instead of toggling the keyboard.
	 */
	private boolean wasScrooling = false;
	/**
	 * Pixels of drag not yet turned into a whole row or key step; zeroed on every down and fling.
	 */
	private float mScrollRemainder;
	private MyScrollerAnimation scroller;
	private boolean extraGestures = true;
	
	private GestureDetector gd;

	public EmulatorViewGestureDetector(EmulatorView emulatorView) {
		this.emulatorView = emulatorView;
		scroller = new MyScrollerAnimation(this);
		scroller.setDuration(1500);
		scroller.setInterpolator(new DecelerateInterpolator());
		gd = new GestureDetector(emulatorView.getContext(),this);
	}

	/**
	 * Returns true only when the fling animation is mid-run; clearing the view's animation halts
	 * it.
	 */
	private boolean stopScroll() {
		if (scroller.hasStarted() && !scroller.hasEnded()) {
			emulatorView.clearAnimation();
			return true;
		} else
			return false;
	}

	/**
	 * When extra keys are enabled, a tap in the top-right quarter toggles them. Otherwise the soft
	 * keyboard is toggled while the process runs, or hidden once it has stopped.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		if (consoleExtraButtons.getShowKeys(emulatorView.getContext()) && e != null && e.getX() > emulatorView.getWidth() / 2
				&& e.getY() < emulatorView.getHeight() / 2)
			emulatorView.switchShowExtraKeys();
		else if(!wasScrooling) {
			InputMethodManager imm = (InputMethodManager) emulatorView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (emulatorView.mTermOut.isRunning())
				imm.toggleSoftInput(0, 0);
			else
				imm.hideSoftInputFromWindow(emulatorView.getWindowToken(), 0);
		}
		return true;
	}

	public void onLongPress(MotionEvent e) {
		emulatorView.showContextMenuNor();
	}

	/**
	 * Scroll events act only when the parent reports slow scroll; returning false leaves them
	 * unconsumed.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if(emulatorView.mParent.getSlowScrollProduced()){
	    	if ( extraGestures )
				scrollFull(e1, e2, distanceX, distanceY);
			else
				mScrollRemainder = realScroll(mScrollRemainder+distanceY);
			return true;
		}
		return false;
	}	
	
	/**
	 * The step size is the longer display side divided by 50, so 1280 px gives 25. The zone is
	 * chosen by where the drag started (e1). Horizontal drags send left/right in the bottom third,
	 * del/tab in the middle third and home/end in the top third, with the last two at a double
	 * step of 50. Vertical drags scroll the transcript in the right third, page up/down in the
	 * middle third at 50 px per step, and up/down in the left third at 25 px per step.
	 */
	private void scrollFull(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		int height = emulatorView.getHeight();
		int width = emulatorView.getWidth();
		
		int diff = 50;
		boolean horizontal = Math.abs(distanceX) > Math.abs(distanceY) ; // Significa desplazamiento lateral 

		//Dimensiones de la pantalla
		Display display = ((WindowManager) emulatorView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int mXPixels = display.getWidth();
		int mYPixels = display.getHeight();

		diff = (mXPixels > mYPixels) ? mXPixels : mYPixels;
		diff = diff / 50;

		if (horizontal) {
			float aux = mScrollRemainder + distanceX;
			int n = (int) (aux/diff);
			if ( e1.getY() > height * (2.0 / 3.0) ) 
				emulatorView.sendLeftRight( n );
			else {
				diff = diff << 1;
				n = (int) (aux/diff);
				if ( e1.getY() > height * (1.0 / 3.0) )
					emulatorView.sendDelTab(n);
				else
					emulatorView.sendHomeEnd(n);
			}
			// Keeps what did not make a whole step: aux 60 with diff 25 gives n = 2 and carries 10
			// into the next call.
			mScrollRemainder = aux - n*diff;
		} else {
			float aux = mScrollRemainder + distanceY;
			int n = (int) (aux/diff);
			if ( e1.getX() > width * (2.0 / 3.0) )   
				mScrollRemainder = realScroll(aux);
			else {
				if ( e1.getX() > width * (1.0 / 3.0) ) {
					diff = diff << 1;
					n = (int) (aux/diff);
					emulatorView.sendPgUPDW(n);
				} else {
					emulatorView.sendUPDW(n);
				}
				mScrollRemainder = aux - n*diff;
			}

		}
	}
	/**
	 * Converts a pixel distance into whole rows of character height, moves the top row by the
	 * negated count, clamps it and returns the leftover. For example, dy 45 with charHeight 20
	 * gives 2 rows and returns 5.
	 */
	public float realScroll(float dy) {
		
		int topR = emulatorView.getTopRow(); 
		
		int rows = emulatorView.getRows();
		
		int charHeight = emulatorView.getCharacterHeight();
		
		int nDesp = (int) (dy / charHeight);
		
		float mScrollRemRet = dy - nDesp*charHeight;
		
		int activeRows = emulatorView.getActiveRows();
		topR = topR - nDesp;
		// The top row is kept between rows-1 and activeRows-1; reaching either limit also stops a
		// fling. When the two limits cross, the lower one is checked last and wins.
		if (topR > activeRows-1) {
			stopScroll();
			topR = activeRows-1;
		}
		if (topR < rows-1) {
			stopScroll();
			topR = rows-1;	
		}
		emulatorView.setTopRow(topR);
		emulatorView.invalidate();
		emulatorView.mostrarScrollBars();	

		return mScrollRemRet;
		 

	}

	public void onShowPress(MotionEvent e) { /* Unimplemented */
	}

	/**
	 * Its true result is what onTouchEvent returns for the down event.
	 */
	public boolean onDown(MotionEvent e) {
		mScrollRemainder = 0.0f;
		wasScrooling = stopScroll();
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mScrollRemainder = 0.0f;
        // The fling distance is twice the negated vertical velocity, so -1000 px/s asks for 2000
        // px, spread over 1500 ms with deceleration.
        scroller.setToScroll( -2 * velocityY);
        emulatorView.startAnimation(scroller);
        return true;
	}
	
	public void onSingleTapConfirmed(MotionEvent e){ /* Unimplemented */
	}
	
	VelocityTracker mVelocityTracker = null;
	
	/**
	 * Returns the gesture detector's verdict. The velocity tracker is obtained lazily and recycled
	 * and nulled on ACTION_UP, so each gesture starts with a fresh one.
	 */
	public boolean onTouchEvent(MotionEvent event) {
	  
	  boolean retval;
	  
	  retval = gd.onTouchEvent(event);

	  if (mVelocityTracker == null) {
		  // we retrieve a VelocityTracker object that watches the velocity of a touch gesture
		  mVelocityTracker = VelocityTracker.obtain();
	  }

	  mVelocityTracker.addMovement(event);

	  // Consideramos la velocidad de píxeles por segundo
	  mVelocityTracker.computeCurrentVelocity(1000, 
			  ViewConfiguration.getMaximumFlingVelocity());
	  mVelocityTracker.getYVelocity();
	  mVelocityTracker.getXVelocity();

	  // When the touch event has ended, we must remember to call recycle() when 
	  // done with the VelocityTracker object.
	  if (event.getAction() == MotionEvent.ACTION_UP) {
		  mVelocityTracker.recycle();
		  mVelocityTracker = null;
	  }

	  return retval;
	}
	
	/**
	 * Activa los comportamientos añadidos para los gestos realizados sobre la pantalla
	 * 
	 * @param extraGestures
	 */
	public void setExtraGestures(boolean extraGestures) {
		this.extraGestures = extraGestures;
	}

}
