/*
 * Keeps navigation inside the WebView by returning false from shouldOverrideUrlLoading. On form
 * resubmission it sends the resend message, so the form data goes again without a prompt.
 */
package app.home.helpers;

import android.app.Activity;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebSiteAct（と ThisAppAct）の WebViewClient。リンクは WebView 内で開き、フォームの再送信はそのまま送る。
 */
public class SiteWebViewClient extends WebViewClient {

	public SiteWebViewClient(Activity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		resend.sendToTarget();
	}
}
