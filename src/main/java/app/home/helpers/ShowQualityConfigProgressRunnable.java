/*
 * Looks up the home_quality_config_progress view in QualityConfigAct on each run and makes it
 * visible. The activity's current layout must hold that id as a FrameLayout.
 */
package app.home.helpers;

import android.view.View;
import android.widget.FrameLayout;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.QualityConfigAct;

/**
 * プログレス表示Runnable
 *
 */
public class ShowQualityConfigProgressRunnable implements Runnable {

    public final QualityConfigAct activity;

    public ShowQualityConfigProgressRunnable(QualityConfigAct a) {
        activity = a;
    }

    @Override
    public void run() {

        FrameLayout v = (FrameLayout) activity.findViewById(R.id.home_quality_config_progress);
        v.setVisibility(View.VISIBLE);
    }

}
