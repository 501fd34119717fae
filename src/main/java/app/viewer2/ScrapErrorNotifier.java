package app.viewer2;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * Posted to the viewer's handler when a scrap download fails. Clears scrapRequest after showing the
 * dialog.
 */
public class ScrapErrorNotifier implements Runnable {
	
	public final ImageViewerAct.ScrapSaveCallback holder;
	
	public void run() {
		holder.viewer.showMessageDialog(
			16,
			"スクラップエラー",
			"スクラップに失敗しました。通信環境の良い場所で再度お試しください。");
		holder.viewer.scrapRequest = null;
	}
	
	public ScrapErrorNotifier(ImageViewerAct.ScrapSaveCallback holder) {
		this.holder = holder;
	}
}
