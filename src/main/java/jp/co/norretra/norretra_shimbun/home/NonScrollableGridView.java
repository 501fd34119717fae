/*
 * Grid view that reports a height covering all of its rows. It does this by replacing only the
 * height constraint it passes to the parent's measuring.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 自分ではスクロールせず、すべての行の高さに広がる GridView（外側の ScrollView でスクロールする）
 */
public class NonScrollableGridView extends GridView {

	public NonScrollableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An AT_MOST spec with a very large size lets GridView lay out every row. The shift by 2
		// keeps the size inside the 30 size bits of a MeasureSpec.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
