package app.home.helpers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

/**
 * WebViewClient<br>
 */
public class InquiryWebViewClient extends WebViewClient {

    /** 呼び出し元 */
    public final InquiryWebAct activity;

    /**
     * コンストラクタ
     * @param a InquiryWebAct
     */
    public InquiryWebViewClient(InquiryWebAct a) {
        activity = a;
    }

    /**
     * ページ読み込み時に上書きします.
     * @param view WebView
     * @param url URL
     * @return false:WebView内で読み込む
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false keeps every link inside this WebView.
        return false;
    }

    /**
     * ページ読み込み終了時に呼び出されます.
     * @param view WebView
     * @param url URL
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // scheduleHideProgress runs at both the start and the finish of each page, and again after errors.
        InquiryWebAct.scheduleHideProgress(activity);
    }

    /**
     * ページ読み込み開始時に呼び出されます.
     * @param view WebView
     * @param url URL
     * @param favicon Bitmap
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        InquiryWebAct.scheduleHideProgress(activity);
    }

    /**
     * ページ読み込みエラー発生時に呼び出されます.
     * @param view WebView
     * @param request WebResourceRequest
     * @param error WebResourceError
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload only calls super. SSL handling is done in the deprecated overload below.
        super.onReceivedError(view, request, error);
    }

    /**
     * ページ読み込みエラー発生時に呼び出されます.
     * @param view WebView
     * @param errorCode エラーコード
     * @param description description
     * @param failingUrl failingUrl
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Only SSL handshake failures are handled here. Other codes go straight to the
        // scheduleHideProgress below.
        switch (errorCode) {
            //SSLハンドシェイクに失敗した場合は外部ブラウザでURLを開き、当画面を閉じる
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                // For this error scheduleHideProgress runs twice: once below right away, and once inside
                // this posted block.
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // failingUrl is passed to an external app, then this screen closes with
                        // the slide-out animation.
                        Uri uri = Uri.parse(failingUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                        InquiryWebAct.scheduleHideProgress(activity);
                        activity.finish();
                        activity.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                    }
                });
                break;
        }
        InquiryWebAct.scheduleHideProgress(activity);

    }

    /**
     * フォーム再送信が要求された場合に呼び出されます.
     * @param view WebView
     * @param dontResend 送信停止時に送信するmessage
     * @param resend 送信実行時に送信するmessage
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Form data is always resent without asking the user.
        resend.sendToTarget();
    }

}
