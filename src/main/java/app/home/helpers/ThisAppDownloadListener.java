package app.home.helpers;

import android.webkit.DownloadListener;

import jp.co.norretra.norretra_shimbun.home.ThisAppAct;

/**
 * DownloadListener<br>
 * ダウンロードリンククリック時に呼び出されます.
 */
public class ThisAppDownloadListener implements DownloadListener {

	/**
	 * コンストラクタ
	 * @param a ThisAppAct
	 */
	public ThisAppDownloadListener(ThisAppAct a) {
	}

	/**
	 * onDownloadStart
	 * @param url url
	 * @param userAgent userAgent
	 * @param contentDisposition contentDisposition
	 * @param mimetype mimetype
	 * @param contentLength contentLength
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
	}

}
