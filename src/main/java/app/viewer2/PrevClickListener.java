/*
 * Click handler that stops a headline view, moves its index back two places with wraparound, and
 * posts its slide-out runnable when the view has a handler.
 */
package app.viewer2;

import android.view.View;

import jp.renrerel.viewer.viewer.HeadLineView;

public class PrevClickListener implements View.OnClickListener {
    public final HeadLineView view;

    public PrevClickListener(HeadLineView view) {
        super();
        this.view=view;
    }

    @Override
    public void onClick(View v) {
        (view).stop();

        (view).index--;
        // Each step wraps below zero to the last item; for example, with 5 items, index 1 becomes
        // 0 and then 4.
        if((view).index<0)(view).index=(view).items.size()-1;
        (view).index--;
        if((view).index<0)(view).index=(view).items.size()-1;
        if((view).handler!=null)(view).handler.post((view).slideOutDownRunnable);
    }

    ;
}
