package app.content.cache;

/**
 * 紙面の画像ファイル1つのダウンロード
 */
public class DownloadItem {
	public String url;
	public String localPath;
	/** ページの位置 */
	public int index;
	public int column;
	public int row;
	/** 0 低解像度、1 中解像度、2 タイル */
	public int kind;
}
