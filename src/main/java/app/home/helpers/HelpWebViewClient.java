/*
 * Handles page events of the help WebView: every URL loads in place, and HelpWebAct is asked to
 * schedule hiding of its progress indicator whenever a page starts, finishes or fails. On an SSL
 * handshake failure reported through the older error callback, it posts work to the activity's
 * handler that opens the failing URL in an external app and then closes the screen with a
 * slide-out animation. Form resubmissions are always resent without asking the user.
 */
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
import jp.co.norretra.norretra_shimbun.home.HelpWebAct;

/**
 * Keeps every link inside the help WebView. It calls HelpWebAct.scheduleHideProgress on each page start,
 * page finish and error.
 */
public class HelpWebViewClient extends WebViewClient {
    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    public final HelpWebAct helpAct;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public HelpWebViewClient(final HelpWebAct helpAct){
        // Kept for its handler, for starting the external app and for finishing the screen.
        this.helpAct = helpAct;
    }

    // ---------------------------------------------------------------------------------------------
    // Override
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // Only ERROR_FAILED_SSL_HANDSHAKE opens the URL in another app and closes this screen. Other codes
        // only reschedule.
        if(errorCode == ERROR_FAILED_SSL_HANDSHAKE){
            // エラー時は失敗したURLを外部アプリで開き、この画面を閉じる
            this.helpAct.handler.post(
                    new Runnable() {
                        @Override
                        public void run() {

                            // 外部アプリを起動
                            Uri uri = Uri.parse(failingUrl);
                            // ACTION_VIEW lets the system pick whichever installed app can show
                            // the failing URL.
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            helpAct.startActivity(intent);

                            // For this error, scheduleHideProgress runs twice: here, and also immediately below.
                            HelpWebAct.scheduleHideProgress(helpAct);

                            // 画面を閉じる
                            helpAct.finish();
                            // Called right after finish so the slide-out animation replaces the
                            // default closing transition.
                            helpAct.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                        }
                    }
            );
        }

        // Runs for every error code, and in the SSL case it runs before the posted Runnable, since
        // post only queues that work to run after this callback returns.
        HelpWebAct.scheduleHideProgress(this.helpAct);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // False lets the WebView load the URL itself, so links never leave this screen.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        HelpWebAct.scheduleHideProgress(this.helpAct);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        HelpWebAct.scheduleHideProgress(this.helpAct);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // Resends the form data straight away; the dontResend message is never used.
        resend.sendToTarget();
    }

    // ---------------------------------------------------------------------------------------------
    // Override(API >= M)
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only calls super. The SSL handshake handling is only in the older overload above.
        super.onReceivedError(view, request, error);
    }
}
