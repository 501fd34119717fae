/*
 * Shows a bundled HTML information page from the app's assets in a WebView set up like the other
 * web screens, with the package name added to the user agent and download, page and chrome helper
 * clients that receive this activity. The left toolbar button steps back through the WebView
 * history before it closes the screen. The right button reloads the page, but only while a network
 * connection exists. The back key closes the screen at once, whatever the history. onDestroy stops
 * loading, detaches the clients and destroys the WebView.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import app.device.HttpUtil;

import jp.co.norretra.norretra_shimbun.R;

import app.home.helpers.ThisAppChromeClient;
import app.home.helpers.ThisAppDownloadListener;
import app.home.helpers.ThisAppWebViewClient;

public class ThisAppAct extends FragmentActivity {


    /**
     * Set once in onCreate to the asset page and reused by the reload button.
     */
    public String url;
    public WebView webView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.url = "file:///android_asset/this_app_html/info.html";

        this.setContentView(R.layout.home_thisapp_act);

        // For font awesome
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 左ボタン設定
        TextView backButton = (TextView)findViewById(R.id.home_thisapp_toolbar_button_left);
        backButton.setTypeface(font);
        backButton.setClickable(true);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the back key, this button moves through the page history first
                        // and closes only on the first page.
                        if ((webView.canGoBack())) {
                            webView.goBack();
                        } else {
                            finish();
                            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                        }
                    }
                }
        );

        // 右ボタン設定
        final TextView reloadButton = (TextView)findViewById(R.id.home_thisapp_toolbar_button_right);
        reloadButton.setTypeface(font);
        reloadButton.setClickable(true);
        reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The reload is skipped while offline, even for this asset page.
                        if (HttpUtil.isNetworkConnected(getApplicationContext())) {
                            webView.loadUrl(url);
                        }
                    }
                }
        );

        webView = (WebView) findViewById(R.id.home_thisapp_webview);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String userAgent = webView.getSettings().getUserAgentString();
        String packageName = getApplicationContext().getPackageName();
        // For example, "<default agent>/<package name>", where the package name is read at run
        // time rather than written out.
        userAgent = userAgent + "/" + packageName;
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // getDir creates the private "localstorage" directory if needed; its path becomes the
        // WebView database path.
        final File path = getApplicationContext().getDir("localstorage", MODE_PRIVATE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath(path.getPath());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        ThisAppDownloadListener dl = new ThisAppDownloadListener(this);
        webView.setDownloadListener(dl);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // LOAD_NO_CACHE makes every load bypass the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        ThisAppWebViewClient wvc = new ThisAppWebViewClient(this);
        webView.setWebViewClient(wvc);

        ThisAppChromeClient wcc = new ThisAppChromeClient(this);
        webView.setWebChromeClient(wcc);

        // WebView timers are process-wide, so this resumes them for every WebView in the app.
        webView.resumeTimers();

        // The page ships in the app's assets, so it loads offline too; a page from the network
        // loads only while connected.
        if (url.startsWith("file:") || HttpUtil.isNetworkConnected(getApplicationContext())) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Closes immediately, without stepping back through the WebView history.
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // No null check is made, so this relies on onCreate having assigned webView. Clients are
        // detached before destroy so that no callbacks reach the helpers afterwards.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.destroy();
        webView = null;
    }
}
