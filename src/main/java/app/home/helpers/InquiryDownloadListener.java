/*
 * Download listener for the inquiry web view that ignores every download request. The activity
 * passed in is not kept.
 */
package app.home.helpers;

import android.webkit.DownloadListener;

import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

public class InquiryDownloadListener implements DownloadListener {

    public InquiryDownloadListener(InquiryWebAct inquiryWebAct) {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }
}
