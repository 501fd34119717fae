/*
 * Makes the given HelpWebAct's progress view visible when run. There is no null check, so that
 * progressView must already be set.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.HelpWebAct;

/**
 * プログレス表示Runnable
 *
 */
public class ShowHelpProgressRunnable implements Runnable {

	public final HelpWebAct activity;
	
	/**
	 * @param a HelpWebAct
	 */
	public ShowHelpProgressRunnable(HelpWebAct a) {
		activity = a;
	}

	/**
	 * プログレスの表示を行います.
	 */
	@Override
	public void run() {
		
		activity.progressView.setVisibility(View.VISIBLE);
	}

}
