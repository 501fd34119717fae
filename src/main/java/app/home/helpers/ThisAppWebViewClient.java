package app.home.helpers;

import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.norretra.norretra_shimbun.home.ThisAppAct;

/**
 * ThisAppAct の WebViewClient。リンクは WebView 内で開き、フォームの再送信はそのまま送る。
 */
public class ThisAppWebViewClient extends WebViewClient {

	public ThisAppWebViewClient(ThisAppAct activity) {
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
