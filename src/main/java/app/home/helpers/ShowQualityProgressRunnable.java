/*
 * Makes QualityConfigAct's home_quality_config_progress FrameLayout visible, looking it up on each
 * run. The body is the same as in ShowQualityConfigProgressRunnable, so the layout must hold that
 * id.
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
public class ShowQualityProgressRunnable implements Runnable {

	public final QualityConfigAct activity;
	
	/**
	 * @param a QualityConfigAct
	 */
	public ShowQualityProgressRunnable(QualityConfigAct a) {
		activity = a;
	}

	/**
	 * プログレスの表示を行います.
	 */
	@Override
	public void run() {
		FrameLayout v = (FrameLayout) activity.findViewById(R.id.home_quality_config_progress);
		v.setVisibility(View.VISIBLE);
	}

}
