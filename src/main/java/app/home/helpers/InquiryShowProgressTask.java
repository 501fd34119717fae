/*
 * Runnable that makes the inquiry activity's progress view visible, the counterpart of
 * InquiryHideProgressTask. It touches a view, so it belongs on the UI thread.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

public class InquiryShowProgressTask implements Runnable {

    public final InquiryWebAct inquiryWebAct;

    public InquiryShowProgressTask(InquiryWebAct inquiryWebAct) {
        this.inquiryWebAct = inquiryWebAct;
    }

    @Override
    public void run() {
        this.inquiryWebAct.progressView.setVisibility(View.VISIBLE);
    }
}
