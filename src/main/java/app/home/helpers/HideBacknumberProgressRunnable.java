/*
 * Hides the tapped grid cell's progress view when run, then clears the fragment's shared
 * progressView reference.
 */
package app.home.helpers;

import android.view.View;

/**
 * バックナンバープログレス非表示Runnable
 */
public class HideBacknumberProgressRunnable implements Runnable {

    public final BacknumberGridFragment fragment;

    /**
     * コンストラクタ
     * @param f 呼び出し元
     */
    public HideBacknumberProgressRunnable(BacknumberGridFragment f) {
        fragment = f;
    }

    /**
     * プログレスの非表示を行います.
     */
    @Override
    public void run() {
        if (fragment.progressView != null){
            // プログレスの非表示
            fragment.progressView.setVisibility(View.GONE);
            // Once cleared, ShowBacknumberProgressRunnable does nothing until a new tap sets
            // progressView again.
            fragment.progressView = null;
        }
    }

}
