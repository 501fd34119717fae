package app.home.helpers;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

/**
 * WebChromeClient<br>
 */
public class InquiryWebChromeClient extends WebChromeClient {


	/**
	 * コンストラクタ
	 * @param a InquiryWebAct
	 */
	public InquiryWebChromeClient(InquiryWebAct a) {
	}

	/**
	 * onCreateWindow<br>
	 *     target="_blank" などの新規ウィンドウ要求で呼び出されます<br>
	 * @param view View
	 * @param isDialog isDialog
	 * @param isUserGesture isUserGesture
	 * @param resultMsg Message
	 * @return boolean
	 */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
            Message resultMsg) {

    	//リクエストは無視
		return false;
	}

	/**
	 * 読み込み率に応じて呼び出されます.
	 * @param view WebView
	 * @param newProgress 読み込み率(%)
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}

}
