/*
 * One clipping row: ScrapDatabase.toList fills it in column order and ScrapDatabase.insert writes
 * it, but insert leaves out dataId because the database assigns it.
 */
package app.scrap;

/**
 * tbl_scrap_data の1行（切り抜き）
 */
public class ScrapData {
	public String dataId;
	public String magazineCode;
	public String mediaName;
	public String categoryCode;
	public String contentId;
	public String contentName;
	public String kindId;
	public String pageId;
	/** 面の名前 */
	public String title;
	public String scrapTitle;
	/** 記事（紙面）の日付 yyyyMMdd */
	public String contentDate;
	/** 切り抜いた時刻（ミリ秒） */
	public long scrapedDate;
	public String imagePath;
	public String thumbnailPath;
	/** 画像ファイルがないときに取得する URL */
	public String imageUrl;
	public String copyright;
	public String readFlag;
	public String memo;
	public String tag;
	public String comment;
}
