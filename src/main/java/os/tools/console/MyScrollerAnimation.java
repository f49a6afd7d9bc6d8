/*
 * Drives a fling: each frame scrolls by value times the growth in interpolated time since the last
 * frame. Over the whole run the steps add up to the value set by setToScroll.
 */
package os.tools.console;

import android.view.animation.Animation;
import android.view.animation.Transformation;

class MyScrollerAnimation extends Animation {

	private EmulatorViewGestureDetector parent;
	private float prevInter;
	private float value;
	private float accValue;
	public MyScrollerAnimation(EmulatorViewGestureDetector parent) {
		this.parent = parent;
	}

	protected void applyTransformation(float interpolatedTime,
			Transformation t) {
		float neoVal = (interpolatedTime - prevInter) * value;
		prevInter = interpolatedTime;
		accValue += neoVal;
		parent.realScroll(neoVal);
	}

	public void setToScroll(float value) {
		prevInter = 0;
		accValue = 0;
		this.value = value;
	}
}
