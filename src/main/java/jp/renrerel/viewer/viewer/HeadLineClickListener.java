/*
 * Handles clicks for a HeadLineView; each click reads that view's listener field and returns at
 * once when it is null.
 */
package jp.renrerel.viewer.viewer;

import android.view.View;

public class HeadLineClickListener implements View.OnClickListener {
	public final HeadLineView headLineView;

	public HeadLineClickListener(HeadLineView headLineView) {
		this.headLineView = headLineView;
	}

	@Override
	public void onClick(View view) {
		if (headLineView.listener == null) {
			return;
		}
	}
}
