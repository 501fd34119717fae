/*
 * Shrinks a list row by setting its layout height on each frame, from initialHeight down toward 0.
 */
package app.scrap;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;

/**
 * 一覧の行の高さを 0 まで縮めるアニメーション（削除した切り抜きの行）
 */
public class CollapseAnimation extends Animation {
	public final View view;
	public final AbsListView.LayoutParams params;
	public final int initialHeight;

	public CollapseAnimation(View view, AbsListView.LayoutParams params, int initialHeight) {
		this.view = view;
		this.params = params;
		this.initialHeight = initialHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: initialHeight 200 at interpolatedTime 0.25 gives 150, and at 1 gives 0; the int
		// cast drops any fraction.
		params.height = (int) (initialHeight * (1 - interpolatedTime));
		view.setLayoutParams(params);
		view.requestLayout();
	}
}
