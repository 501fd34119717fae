/*
 * A RelativeLayout toolbar that switches between visible and hidden and plays an optional fade-in
 * or fade-out animation on itself when its state changes. toggleVisibility first cancels any
 * pending hide task. It then sets visibility through the superclass, so the setVisibility override
 * does not animate a second time.
 */
package jp.renrerel.viewer.viewer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

public class ToolBarBase extends RelativeLayout {
	public long hideDelayMs = 3000L;
	public RelativeLayout container;
	public Handler handler = null;
	public Timer timer = null;
	public TimerTask hideTask = null;
	public Animation fadeInAnimation = null;
	public Animation fadeOutAnimation = null;

	public ToolBarBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.container = this;
	}

	/**
	 * A GONE or INVISIBLE bar becomes VISIBLE with fade-in; a visible bar becomes INVISIBLE with
	 * fade-out.
	 */
	public void toggleVisibility() {
		// Cancels a pending hide so it cannot hide the bar after this toggle. The timer must be
		// non-null whenever hideTask is set.
		if (hideTask != null) {
			hideTask.cancel();
			timer.purge();
			hideTask = null;
		}

		int newVisibility;

		if ((getVisibility() == View.GONE) || (getVisibility() == View.INVISIBLE)) {

			if (fadeInAnimation != null) {
				container.startAnimation(fadeInAnimation);
			}
			newVisibility = View.VISIBLE;

		} else {

			if (fadeOutAnimation != null) {
				container.startAnimation(fadeOutAnimation);
			}

			newVisibility = View.INVISIBLE;
		}
		// Calls super directly, because the override below would start the same animation again.
		super.setVisibility(newVisibility);
	}

	public void setFadeinAnimation(Animation fadeinAnimation) {
		this.fadeInAnimation = fadeinAnimation;
	}

	public void setFadeoutAnimation(Animation fadeoutAnimation) {
		this.fadeOutAnimation = fadeoutAnimation;
	}

	@Override
	public void setVisibility(int visibility) {
		// Animates only on a real change. For example, setVisibility(VISIBLE) on a bar that is
		// already visible just sets it, with no fade.
		if (visibility == View.VISIBLE) {
			if ((fadeInAnimation != null)
					&& ((getVisibility() == View.GONE) || (getVisibility() == View.INVISIBLE))) {
				container.startAnimation(fadeInAnimation);
			}
		} else {
			// Both GONE and INVISIBLE fade out, but only when the bar is currently VISIBLE.
			if ((fadeOutAnimation != null) && (getVisibility() == View.VISIBLE)) {
				container.startAnimation(fadeOutAnimation);
			}
		}
		super.setVisibility(visibility);
	}

}
