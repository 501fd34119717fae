/*
 * Runs one home-data refresh as a thread body. With no network it reports a cancel; otherwise it
 * shows progress, calls HomeAct.refreshTopData, hides progress and then reports success or
 * failure.
 */
package jp.co.norretra.norretra_shimbun.home;

import app.device.HttpUtil;

public class HomeDataLoader implements Runnable {
	public final HomeAct home;
	public final HomeAct.ActionCallback callback;
	
	public HomeDataLoader(HomeAct homeAct, HomeAct.ActionCallback callback) {
		super();
		home = homeAct;
		this.callback = callback;
	}
	
	@Override
	public void run() {
		try {
			// ネットワークのチェック
			if (!HttpUtil.isNetworkConnected(home.getApplicationContext())) {
				callback.onCancel();
			} else {
				home.showProgress();
				if (!HomeAct.refreshTopData(home)) {
					// 失敗
					home.hideProgress();
					callback.onFailure();
				} else {
					home.hideProgress();
					callback.onSuccess();
				}
			}
		} catch (Exception e) {
			// An exception only hides progress, and no callback is called.
			home.hideProgress();
		}
	}
}
