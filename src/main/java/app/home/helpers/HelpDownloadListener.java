/*
 * Accepts download requests from the help WebView and drops them, so nothing is fetched or handed
 * to another app.
 */
package app.home.helpers;

import android.webkit.DownloadListener;

import jp.co.norretra.norretra_shimbun.home.HelpWebAct;

/**
 * ヘルプ画面のダウンロードリスナー。ダウンロード要求は何もせず無視する。
 */
public class HelpDownloadListener implements DownloadListener {
    /**
     * The activity argument is not kept.
     */
    public HelpDownloadListener(HelpWebAct helpWebAct) {
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
    }
}
