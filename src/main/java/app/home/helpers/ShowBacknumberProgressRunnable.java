/*
 * Makes the progress view visible that the grid's tap handler took from the tapped cell. It does
 * nothing when that reference is null, such as after HideBacknumberProgressRunnable cleared it.
 */
package app.home.helpers;

import android.view.View;

/**
 * バックナンバープログレス表示Runnable
 */
public class ShowBacknumberProgressRunnable implements Runnable {

	public final BacknumberGridFragment fragment;

	/**
	 * コンストラクタ
	 * @param f 呼び出し元
	 */
	public ShowBacknumberProgressRunnable(BacknumberGridFragment f) {
		fragment = f;
	}

	/**
	 * プログレスの表示を行います.
	 */
	@Override
	public void run() {
		if(fragment.progressView != null){
			// プログレスの表示
			fragment.progressView.setVisibility(View.VISIBLE);
		}
	}

}
