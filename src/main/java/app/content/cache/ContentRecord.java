package app.content.cache;

/**
 * tbl_contents_info の1行（ダウンロード済みの紙面）
 */
public class ContentRecord {
	public String mediaCode;
	public String categoryCode;
	public String version;
	public String contentId;
	/** 発行日 yyyyMMdd */
	public String publishDate;
	/** 紙面のフォルダ */
	public String contentPath;
	/** 紙面 JSON のファイル */
	public String indexPath;
	/** 紙面 JSON の URL */
	public String jsonUrl;
	/** 掲載終了日時 */
	public String endDate;
	/** 1 ならファイルがすべて揃っている */
	public int fileComplete;
}
