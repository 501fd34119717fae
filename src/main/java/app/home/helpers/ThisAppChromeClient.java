package app.home.helpers;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import jp.co.norretra.norretra_shimbun.home.ThisAppAct;

/**
 * WebChromeClient<br>
 */
public class ThisAppChromeClient extends WebChromeClient {


	/**
	 * コンストラクタ
	 * @param a ThisAppAct
	 */
	public ThisAppChromeClient(ThisAppAct a) {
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
	 * onProgressChanged
	 * @param view WebView
	 * @param newProgress newProgress
	 */
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
	}

}
