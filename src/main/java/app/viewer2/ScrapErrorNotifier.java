package app.viewer2;

/**
 * Posted to the viewer's handler when a scrap download fails. Clears errorInfo after showing the
 * dialog.
 */
public class ScrapErrorNotifier implements Runnable {
	
	public final BookViewer.ScrapDialog holder;
	
	public void run() {
		holder.viewer.showMessageDialog(
			16,
			"スクラップエラー",
			"スクラップに失敗しました。通信環境の良い場所で再度お試しください。");
		holder.viewer.errorInfo = null;
	}
	
	public ScrapErrorNotifier(BookViewer.ScrapDialog holder) {
		this.holder = holder;
	}
}
