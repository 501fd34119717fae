/*
 * Chrome client that ignores its activity argument and answers every request for a new window with
 * false, so no window is created.
 */
package app.home.helpers;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.norretra.norretra_shimbun.WebSiteAct;

/**
 * WebSiteAct の WebChromeClient。新しいウインドウは開かない。
 */
public class SiteWebChromeClient extends WebChromeClient {

	public SiteWebChromeClient(WebSiteAct activity) {
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		return false;
	}
}
