/*
 * Adds nothing to SiteWebViewClient; only the constructor parameter type narrows to ThisAppAct.
 */
package app.home.helpers;

import jp.co.norretra.norretra_shimbun.home.ThisAppAct;

/**
 * ThisAppAct の WebViewClient（SiteWebViewClient と同じ）。
 */
public class ThisAppWebViewClient extends SiteWebViewClient {

	public ThisAppWebViewClient(ThisAppAct activity) {
		super(activity);
	}
}
