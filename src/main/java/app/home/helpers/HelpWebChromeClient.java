/*
 * Chrome client for the help WebView that refuses pop-up windows and ignores load progress.
 */
package app.home.helpers;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.norretra.norretra_shimbun.home.HelpWebAct;

public class HelpWebChromeClient extends WebChromeClient {
    public HelpWebChromeClient(HelpWebAct helpWebAct) {
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false tells WebView no new window was created, so the pop-up request is
        // dropped.
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

    }
}
