/*
 * Shows the help page in a WebView, loading the URL from the app config settings. onCreate sets up
 * the toolbar, a touch-blocking progress overlay and the WebView settings and clients, then calls
 * loadHelpPage. That method posts a show-progress runnable and loads the URL only while the
 * network is connected. The static scheduleHideProgress posts the matching hide runnable 500 ms
 * later, for helper classes that hold the activity. Back walks the WebView history before closing,
 * and onDestroy tears the WebView down.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.app.Activity;
import android.content.Context;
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

import app.config.AppContainer;
import app.device.HttpUtil;
import app.home.helpers.HelpDownloadListener;
import app.home.helpers.HelpWebChromeClient;
import app.home.helpers.HelpWebViewClient;
import app.home.helpers.HideHelpProgressRunnable;
import app.home.helpers.ShowHelpProgressRunnable;

import jp.co.norretra.norretra_shimbun.R;

// ヘルプページ
@SuppressWarnings( "deprecation" )
public class HelpWebAct extends Activity {
    public static final int DEFAULT_CODE = 0;
    public String helpUrl = null;
    public WebView webView;
    /**
     * Read from the show_reload extra with a default of true; false hides the reload button.
     */
    public boolean showReload = true;
    public FrameLayout progressView = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.help_web_act );

        helpUrl = ((AppContainer) getApplication()).config.settings.infoHelpUrl;
        showReload = getIntent().getBooleanExtra( "show_reload", true );

        // toolbar
        Typeface iconFont = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );

        // Xボタン
        TextView closeButton = (TextView) findViewById( R.id.help_web_act_toolbar_button_left );
        closeButton.setTypeface( iconFont );
        closeButton.setClickable( true );
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            }
        });

        // 更新ボタン
        TextView updateButton = (TextView) findViewById( R.id.help_web_act_toolbar_button_right );
        updateButton.setTypeface( iconFont );
        updateButton.setClickable( true );
        updateButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadHelpPage();
            }
        });
        if( showReload == false ) {
            // INVISIBLE rather than GONE, so the hidden button keeps its space in the toolbar.
            updateButton.setVisibility( View.INVISIBLE );
        }

        // WebView
        webView = (WebView) findViewById( R.id.help_web_act_webview );
        progressView = (FrameLayout) findViewById( R.id.help_web_act_progress );
        // While the progress overlay is visible it consumes every touch, so the page cannot be
        // touched during loading.
        progressView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;        // タッチイベントを下に通さない
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled( true );
        webView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        // Keeps the WebView's default user agent and appends a slash and a fixed identifier
        // string.
        String userAgent = webView.getSettings().getUserAgentString()
                + "/"
                + "jp.co.norretra.norretra_shimbun";
        webView.getSettings().setUserAgentString( userAgent );

        // JavaScriptを有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // window.openを無効化
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( false );
        // ウィンドウ制御無効
        webView.getSettings().setSupportMultipleWindows( false );
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLightTouchEnabled( true );
        // ローカルストレージ
        String appCacheDir = getApplicationContext().getDir( "localstorage", Context.MODE_PRIVATE ).getPath();
        webView.getSettings().setDomStorageEnabled( true );
        webView.getSettings().setDatabasePath( appCacheDir );
        // ユーザー拡大縮小操作
        webView.getSettings().setSupportZoom( true );
        webView.getSettings().setBuiltInZoomControls( true );
        webView.getSettings().setDisplayZoomControls( false );
        webView.setDownloadListener( new HelpDownloadListener( this ) );
        // 縮小表示
        webView.getSettings().setLoadWithOverviewMode( true );
        webView.getSettings().setUseWideViewPort( true );
        // キャッシュコントロール
        webView.getSettings().setCacheMode( WebSettings.LOAD_NO_CACHE );
        // クライアント設定
        webView.setWebViewClient( new HelpWebViewClient( this ) );
        webView.setWebChromeClient( new HelpWebChromeClient( this ) );
        // WebView timers are shared by every WebView in the process, so this resumes them in case
        // another screen paused them.
        webView.resumeTimers();

        loadHelpPage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Example: after the user opens one link, the first back press returns to the help
            // page, and the second clears the cache and history and closes.
            if( webView.canGoBack() ) {
                webView.goBack();
            } else {
                webView.clearCache( true );
                webView.clearHistory();
                finish();
                overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            }
            return true;
        } else {
            return super.onKeyDown( keyCode, event );
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order: stop loading, detach both clients, remove child views, then destroy; any
        // exception is swallowed and webView is cleared.
        try {
            webView.stopLoading();
            webView.setWebViewClient( null );
            webView.setWebChromeClient( null );
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch( Exception e ) {
            // do nothing.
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

    // ヘルプ表示 と 更新ボタン処理
    public final void loadHelpPage() {
        // With no network, no progress is shown and nothing loads, so the reload button then does
        // nothing.
        if( HttpUtil.isNetworkConnected( getApplicationContext() ) ) {
            handler.post( new ShowHelpProgressRunnable( this ) );
            webView.loadUrl( helpUrl );
        }
    }

    /**
     * Initialized at construction despite being declared down here, so it already exists when
     * onCreate calls loadHelpPage.
     */
    public Handler handler = new Handler();
    public static void scheduleHideProgress( HelpWebAct act ) {
        // Delays hiding the progress overlay by 500 ms after the call.
        act.handler.postDelayed( new HideHelpProgressRunnable( act ), 500 );
    }
}
