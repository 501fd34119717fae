/*
 * Shows the URL passed in the "url" extra in a full-screen WebView with JavaScript, DOM storage
 * and zoom enabled and caching turned off. The left toolbar button and the back key step back
 * through the WebView history, and once there is none they close the activity with a slide-out
 * animation. The right button reloads the starting URL when a network is connected. When the
 * media_code, publish_date and version extras are all present, onStart and onStop record start,
 * resume, finish and background events through AdLogUploader. onDestroy tears the WebView down and
 * clears the field.
 */
package jp.co.norretra.norretra_shimbun;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ad.log.AdLogUploader;
import app.device.HttpUtil;

import app.config.AppConfig;
import app.config.AppContainer;

import app.home.helpers.SiteDownloadListener;
import app.home.helpers.SiteWebChromeClient;
import app.home.helpers.SiteWebViewClient;

public class WebSiteAct extends FragmentActivity {

	public static final int DEFAULT_VALUE = 0;
	public WebView webView;
	public String url;
	public boolean showReload = true;

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise the platform
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.website_act);

		AppConfig appConfig = ((AppContainer) getApplication()).config;
	    url = this.getIntent().getStringExtra("url");
	    // A missing show_reload extra defaults to true, so the reload button is visible unless the
	    // caller passes false.
	    showReload = this.getIntent().getBooleanExtra("show_reload", true);
	    
	    //フォントを適用
	    Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
	    TextView btnLeft = (TextView)findViewById(R.id.website_act_toolbar_button_left);
	    btnLeft.setTypeface(iconFont);
	    btnLeft.setClickable(true);
	    btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // webView is assigned further down in onCreate. That works because this listener
			    // reads it only when clicked, after onCreate has finished.
			    if(webView.canGoBack())
			    	webView.goBack();
			    else {
		    		finish();
		    		//戻った時のアニメーションを指定
		    		overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
			    }

			}
		});

	    TextView btnRight = (TextView)findViewById(R.id.website_act_toolbar_button_right);
	    btnRight.setTypeface(iconFont);
	    btnRight.setClickable(true);
	    // Reload always loads the original url rather than the page currently shown, and the tap
	    // is ignored when no network is connected.
	    btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//ネットワークチェック
				if(HttpUtil.isNetworkConnected(getApplicationContext()))
					webView.loadUrl(url);
			}
		});

    // INVISIBLE keeps the button's space in the toolbar, so the layout does not shift.
    if(!showReload)
    		btnRight.setVisibility(TextView.INVISIBLE);
	    
	    webView = (WebView)findViewById(R.id.website_act_webview);
	     // These three extras gate the ad logging in onStart and onStop, and logging is skipped
	     // when any of them is absent.
	     mediaCode = this.getIntent().getStringExtra("media_code");
	     publishDate = this.getIntent().getStringExtra("publish_date");
	     version = this.getIntent().getStringExtra("version");
	     this.getIntent().getBooleanExtra("is_paid_content", false);

	     webView.setHorizontalScrollBarEnabled(false);
	     webView.setVerticalScrollBarEnabled(true);
	     webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	     
	     // カスタムUserAgent
	     String userAgent = webView.getSettings().getUserAgentString();
	     // Appends a slash and the app's package name to the WebView's default user agent string.
	     userAgent += "/" + getPackageName(); 
	     webView.getSettings().setUserAgentString(userAgent);

	     webView.getSettings().setJavaScriptEnabled(true); // Javascript     
	     webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false); // Javascriptからのウインドウ表示を止める
	     webView.getSettings().setSupportMultipleWindows(false); // Popを止める
	     webView.getSettings().setLoadsImagesAutomatically(true); // 画像読み込み                
	     webView.getSettings().setLightTouchEnabled(true);
	     // Creates or reuses a private app directory named localstorage and hands its path to the
	     // WebView as the database path.
	     String dbPath = getApplicationContext().getDir("localstorage", MODE_PRIVATE).getPath();	// Javascriptローカルストレージ
	     webView.getSettings().setDomStorageEnabled(true);
	     webView.getSettings().setDatabasePath(dbPath);
	     webView.getSettings().setSupportZoom(true); // ズーム
	     webView.getSettings().setBuiltInZoomControls(true);
	     webView.getSettings().setDisplayZoomControls(false); // ズームボタン不要

         // ダウンロード
	     webView.setDownloadListener(new SiteDownloadListener(this));
         // 全体像表示
	     webView.getSettings().setLoadWithOverviewMode(true);
         // 親ウインドウ寸法に合わせる
	     webView.getSettings().setUseWideViewPort(true);
         //キャッシュ使わない
	     webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	     // Navigation and browser events go to the helper clients, each of which receives this
	     // activity.
	     webView.setWebViewClient(new SiteWebViewClient(this));
	     webView.setWebChromeClient(new SiteWebChromeClient(this));
	     // resumeTimers restarts JavaScript timers for every WebView in the process. The first
	     // load below happens only when a network is connected, so otherwise the page stays blank
	     // until reload is pressed.
	     webView.resumeTimers();

	     //ネットワークチェック
	     if(HttpUtil.isNetworkConnected(this.getApplicationContext()))
	    	 	webView.loadUrl(url);

	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 戻る
		    // The back key is always consumed. It moves back through the history, or on the first
		    // page it clears the cache and history and then finishes. Other keys get the default
		    // handling.
		    if(webView.canGoBack())
		    		webView.goBack();
		    else {
		    		webView.clearCache(true);
		    		webView.clearHistory();
		    		finish();
		    		//戻った時のアニメーションを指定
		    		overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
		    }
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Loading is stopped and the clients are detached before destroy, so the clients get no
		// further callbacks from this WebView.
		webView.stopLoading();
		webView.setWebViewClient(null);
		webView.setWebChromeClient(null);
		webView.destroy();
		webView = null;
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
		// Nothing is logged when any of the three extras is missing.
		if(mediaCode == null || publishDate == null || version == null)
			return;
        boolean isPortrait = (this.getResources().getConfiguration()).orientation ==
        							Configuration.ORIENTATION_PORTRAIT;
        String logCode;     					
        // firstStart separates the first onStart of this instance (51) from later starts after
        // returning from the background (54).
        if(firstStart) {
        		logCode = "51"; // 開始
        		firstStart = false; 
        } else
        		logCode = "54"; // 再開
        AdLogUploader.recordAdAction(getApplicationContext(), 0, mediaCode, publishDate, version, false, "", isPortrait, 0, logCode);	
        // The placeholder record is written on every logged start, but never in onStop.
        AdLogUploader.recordPlaceholderAd(getApplicationContext(), mediaCode, publishDate, version, 0);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if(mediaCode == null || publishDate == null || version == null)
			return;
        boolean isPortrait = (this.getResources().getConfiguration()).orientation ==
        							Configuration.ORIENTATION_PORTRAIT;
        String logCode;     	
        // isFinishing separates a real exit (52) from the activity merely leaving the foreground
        // (53).
        if(isFinishing())
        		logCode = "52";//　終了
        else
        		logCode = "53";//　アプリ退避
        AdLogUploader.recordAdAction(getApplicationContext(), 0, mediaCode, publishDate, version, false, "", isPortrait, 0, logCode);	

	}

	public String mediaCode = null;
	public String publishDate = null;
	public String version = null;	
	/**
	 * Starts true for each new activity instance and is cleared by the first logged onStart.
	 */
	public boolean firstStart = true;
}
