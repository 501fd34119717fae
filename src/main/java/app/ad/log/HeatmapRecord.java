/*
 * One heatmap row: a viewed page rectangle from (x1, y1) to (x2, y2), the page index and size, and
 * the seconds spent viewing it.
 */
package app.ad.log;

/**
 * heatmapテーブルの1行（閲覧したページ領域と閲覧秒数）。
 */
public class HeatmapRecord {
	public String mediaCode;
	public String contentDate;
	public String contentVersion;
	public String menId;
	public String orientation;
	public int pageIndex;
	public int pageWidth;
	public int pageHeight;
	public int actTimeSec;
	public float x1;
	public float y1;
	public float x2;
	public float y2;
}
