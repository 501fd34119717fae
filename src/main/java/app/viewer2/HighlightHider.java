/*
 * Runnable that cancels a pending blinkTask on the activity handler, then posts a step that stops
 * the highlight view's animation and sets it to GONE.
 */
package app.viewer2;

import android.view.View;

public class HighlightHider implements Runnable{
	public final HighlightView owner;
	
	public HighlightHider(HighlightView view){
		owner=view;
	}

	@Override
	public void run() {
		owner.activity.handler.removeCallbacks(owner.blinkTask);
		owner.activity.handler.post(new Runnable() {
			
			@Override
			public void run() {
				owner.clearAnimation();
				owner.setVisibility(View.GONE);
				
			}
		});
	}
	
}
