/*
 * Shows an inquiry web page in a full-screen WebView, with a toolbar whose left button closes the
 * screen and whose right button reloads the page. onCreate reads the page address from the
 * application's config and an optional "show_reload" extra, then configures the WebView. It
 * attaches download, page and chrome helper clients that each receive this activity, and finally
 * calls reloadPage. reloadPage posts a task that shows the progress overlay and starts the load;
 * scheduleHideProgress queues the matching hide task 500 ms later on the same handler. The back
 * key steps back through the WebView's history before it closes the screen.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;

import app.config.AppConfig;
import app.config.AppContainer;

import app.device.HttpUtil;


import jp.co.norretra.norretra_shimbun.R;

import app.home.helpers.InquiryDownloadListener;
import app.home.helpers.InquiryHideProgressTask;
import app.home.helpers.InquiryShowProgressTask;
import app.home.helpers.InquiryWebChromeClient;
import app.home.helpers.InquiryWebViewClient;

public class InquiryWebAct extends Activity {

    /**
     * Assigned in onCreate and set to null in onDestroy; reloadPage and onKeyDown read it.
     */
    public WebView webView;
    /**
     * Stays null until onCreate copies inquiryWebUrl from the application settings.
     */
    public String url = null;
    /**
     * The default of true matches the default used when the intent carries no "show_reload" extra.
     */
    public boolean showReload = true;

    /**
     * Progress overlay that InquiryShowProgressTask and InquiryHideProgressTask receive this
     * activity to work with.
     */
    public FrameLayout progressView = null;

    /**
     * Created with the activity on the main thread, so every task posted here runs on the UI
     * thread in posting order.
     */
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.inquiry_web_act);

        AppContainer container = (AppContainer) getApplication();
        AppConfig appConfig = container.config;
        url = appConfig.settings.inquiryWebUrl;
        // A missing extra counts as true, so the reload button is hidden only when a caller passes
        // false explicitly.
        showReload = getIntent().getBooleanExtra("show_reload", true);

        // For font awesome
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 左ボタン設定
        TextView backButton = (TextView) findViewById(R.id.inquiry_web_act_toolbar_button_left);
        backButton.setTypeface(font);
        backButton.setClickable(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InquiryWebAct act = InquiryWebAct.this;
                act.finish();
                // Runs right after finish so that this screen slides out to the right while the
                // screen beneath stays still.
                act.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
            }
        });

        // 右ボタン設定
        final TextView reloadButton = (TextView) findViewById(R.id.inquiry_web_act_toolbar_button_right);
        reloadButton.setTypeface(font);
        reloadButton.setClickable(true);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadPage();
            }
        });
        if (!showReload) {
            // INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
            reloadButton.setVisibility(View.INVISIBLE);
        }

        webView = (WebView) findViewById(R.id.inquiry_web_act_webview);
        progressView = (FrameLayout) findViewById(R.id.inquiry_web_act_progress);
        progressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch on the overlay, so taps do not pass through
                // to views behind it while it is shown.
                return true;
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String userAgent = webView.getSettings().getUserAgentString();
        // Appends "/" and the package name to the default agent, for example "<default
        // agent>/jp.co.norretra.norretra_shimbun".
        String ua = userAgent + "/" + "jp.co.norretra.norretra_shimbun";
        webView.getSettings().setUserAgentString(ua);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // getDir creates the private "localstorage" directory if it does not exist yet; its path
        // becomes the WebView database path.
        final File path = getApplicationContext().getDir("localstorage", MODE_PRIVATE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath(path.getPath());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        InquiryDownloadListener dl = new InquiryDownloadListener(this);
        webView.setDownloadListener(dl);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // LOAD_NO_CACHE makes every load go to the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        InquiryWebViewClient wvc = new InquiryWebViewClient(this);
        webView.setWebViewClient(wvc);

        InquiryWebChromeClient wcc = new InquiryWebChromeClient(this);
        webView.setWebChromeClient(wcc);

        // WebView timers are process-wide, so this resumes JavaScript timers for every WebView in
        // the app, not only this one.
        webView.resumeTimers();

        reloadPage();
    }

    /**
     * Does nothing while offline: no overlay is shown and the current page stays. The show task is
     * posted rather than run directly, so the overlay appears on a later main-loop turn, after
     * loadUrl has been called.
     */
    public final void reloadPage() {
        if (HttpUtil.isNetworkConnected(getApplicationContext())) {
            handler.post(new InquiryShowProgressTask(this));
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back moves through the page history first. Only on the first page does it clear
                // the cache (true includes disk files) and the history and then close. Either way
                // the key is consumed.
                if ((webView.canGoBack())) {
                    webView.goBack();
                } else {
                    webView.clearCache(true);
                    webView.clearHistory();
                    this.finish();
                    this.overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Any exception during teardown is swallowed, including a NullPointerException if webView
        // is already null. Clients are detached before destroy so the helpers holding this
        // activity get no further callbacks.
        try {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Static so that helpers holding only the activity can call it. It posts to the same handler
     * as the show task, so the hide task always runs after any show task already queued.
     */
    public static void scheduleHideProgress(InquiryWebAct act) {
        act.handler.postDelayed(new InquiryHideProgressTask(act), 500);
    }
}
