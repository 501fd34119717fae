/*
 * The download callback is empty, so download requests from the page start nothing; the activity
 * argument is not kept.
 */
package app.home.helpers;

import android.webkit.DownloadListener;

import jp.co.norretra.norretra_shimbun.WebSiteAct;

/**
 * WebSiteAct のダウンロードは行わない。
 */
public class SiteDownloadListener implements DownloadListener {

	public SiteDownloadListener(WebSiteAct activity) {
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	}
}
