/*
 * Click handler that restarts a headline view by calling stop and then start on it, in that order.
 */
package app.viewer2;

import android.view.View;

import jp.renrerel.viewer.viewer.HeadLineView;

public class RestartClickListener implements View.OnClickListener {
    public final HeadLineView view;
    public RestartClickListener(HeadLineView view) {
        super();
        this.view=view;
    }

    @Override
    public void onClick(View v) {
        (view).stop();
        (view).start();
    }

    ;
}
