/*
 * Draws a row of dots centred in the view and highlights the dot for the current page.
 * setViewPager registers a page-change listener that updates the position each time a page is
 * selected. pageCount is 3 whenever the pager has an adapter and 0 otherwise, whatever the
 * adapter's size. setPosition reduces the position modulo 3 and redraws.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

public class ViewIndicator extends View {

    public Context context;
    public ViewPager viewPager = null;
    public Paint paint = null;
    public int currentPosition;
    public IndicatorListener listener;


    public int pageCount;

    /**
     * Call this after the pager's adapter is set; otherwise pageCount stays 0 and no dots are
     * drawn until a page is selected. setOnPageChangeListener replaces any listener set earlier
     * through that same method.
     */
    public void setViewPager(ViewPager viewPager) {

        this.viewPager = viewPager;
        this.pageCount = (viewPager.getAdapter() == null) ? 0 : 3;
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageCount = (ViewIndicator.this.viewPager.getAdapter() == null) ? 0 : 3;
                setPosition(position);
                if (listener != null) {
                }
            }
        });
    }

    public void setListener(IndicatorListener listener){
        this.listener = listener;
    }
    public ViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Display metrics are read again on every draw.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        // Sizes scale with scaledDensity; at 2.0, for example, the radius is 10 px and the gap is
        // 40 px.
        float radius = 5 * metrics.scaledDensity;
        float gap = 20 * metrics.scaledDensity;

        // Created on the first draw and reused afterwards; only its colour changes per dot.
        if (paint == null) {
            paint = new Paint();
            paint.setStrokeWidth(1);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        for (int i = 0; i < pageCount; i++) {
            // Centres the row: with a width of 300, a gap of 40 and 3 dots, x is 110, 150 and 190,
            // so the middle dot sits at width / 2.
            float x = gap * i
                    + (getWidth() - (pageCount - 1) * gap) / 2;
            float y = getHeight() / 2.0F;
            // Only the dot whose index equals currentPosition uses the highlight colour.
            paint.setColor(Color.parseColor((currentPosition == i) ? "#0099ff" : "#888888"));
            canvas.drawCircle(x, y, radius, paint);
        }
    }

    public void setPosition(int position) {
        // Example: position 4 gives 1. The view redraws only when the remainder is below
        // pageCount, so with pageCount 0 nothing is invalidated.
        currentPosition = position % 3;
        if (currentPosition < pageCount) {
            invalidate();
        }
    }

    public interface IndicatorListener {
    }
}
