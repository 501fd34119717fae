/*
 * Runnable that sets the inquiry activity's progress view to GONE. It touches a view, so it
 * belongs on the UI thread.
 */
package app.home.helpers;

import android.view.View;

import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

public class InquiryHideProgressTask implements Runnable {

    public final InquiryWebAct inquiryWebAct;

    public InquiryHideProgressTask(InquiryWebAct inquiryWebAct) {
        this.inquiryWebAct = inquiryWebAct;
    }

    @Override
    public void run() {
        this.inquiryWebAct.progressView.setVisibility(View.GONE);
    }
}
