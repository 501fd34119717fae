/*
 * SQLite helper for clippings in tbl_scrap_data. insert writes one ScrapData per call, and select
 * reuses ContentsDatabase.table, so queries also close this helper. toList maps each "SELECT *"
 * row back to ScrapData, and getScrapList picks one of three fixed orderings. Each method that
 * opens the database closes it before returning.
 */
package app.scrap;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.content.cache.ContentsDatabase;

/**
 * 切り抜きのデータベース（tbl_scrap_data）
 */
public class ScrapDatabase extends SQLiteOpenHelper {

	/** getScrapList の並び順（1 媒体別、2 記事日付別、3 スクラップ日付別） */
	private static final String[] ORDERS = { "cd_media, dt_ymd_publish DESC, dt_scraped DESC",
			"dt_ymd_publish DESC, dt_scraped DESC", "dt_scraped DESC" };

	/**
	 * The caller supplies the schema version, and onUpgrade does nothing, so a version change
	 * keeps the existing table unchanged.
	 */
	public ScrapDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbl_scrap_data(data_id INTEGER PRIMARY KEY AUTOINCREMENT, cd_media TEXT, nm_media TEXT, "
				+ "cd_category TEXT, cd_contents_id TEXT, nm_contents TEXT, cd_kind TEXT, cd_page TEXT, nm_title TEXT, "
				+ "nm_scrap_title TEXT, dt_ymd_publish TEXT, dt_scraped INTEGER, pt_scrap_image TEXT, "
				+ "pt_scrap_thumb_image TEXT, pt_scrap_url TEXT, tx_copyright TEXT, fl_read TEXT, tx_memo TEXT, "
				+ "tx_tag TEXT, tx_comment TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(ScrapData data) {
		ContentValues values = new ContentValues();
		values.put("cd_media", data.magazineCode);
		values.put("nm_media", data.mediaName);
		values.put("cd_category", data.categoryCode);
		values.put("cd_contents_id", data.contentId);
		values.put("nm_contents", data.contentName);
		values.put("cd_kind", data.kindId);
		values.put("cd_page", data.pageId);
		values.put("nm_title", data.title);
		values.put("nm_scrap_title", data.scrapTitle);
		values.put("dt_ymd_publish", data.contentDate);
		values.put("dt_scraped", data.scrapedDate);
		values.put("pt_scrap_image", data.imagePath);
		values.put("pt_scrap_thumb_image", data.thumbnailPath);
		values.put("pt_scrap_url", data.imageUrl);
		values.put("tx_copyright", data.copyright);
		values.put("fl_read", data.readFlag);
		values.put("tx_memo", data.memo);
		values.put("tx_tag", data.tag);
		values.put("tx_comment", data.comment);
		// data_id is not in the values, so SQLite assigns it through AUTOINCREMENT.
		getWritableDatabase().insert("tbl_scrap_data", null, values);
		close();
	}

	/**
	 * SELECT の結果を文字列の表で返す
	 */
	public String[][] select(String sql, String... args) {
		return ContentsDatabase.table(this, sql, args);
	}

	/**
	 * "select *" の結果を切り抜きのリストにする
	 */
	public ArrayList<ScrapData> toList(String[][] rows) {
		ArrayList<ScrapData> list = new ArrayList<ScrapData>();
		for (String[] row : rows) {
			ScrapData d = new ScrapData();
			// Indexes follow the CREATE TABLE order, from data_id at 0 to tx_comment at 19.
			d.dataId = row[0];
			d.magazineCode = row[1];
			d.mediaName = row[2];
			d.categoryCode = row[3];
			d.contentId = row[4];
			d.contentName = row[5];
			d.kindId = row[6];
			d.pageId = row[7];
			d.title = row[8];
			d.scrapTitle = row[9];
			d.contentDate = row[10];
			// dt_scraped is parsed as a long, so a null or non-numeric value throws
			// NumberFormatException.
			d.scrapedDate = Long.parseLong(row[11]);
			d.imagePath = row[12];
			d.thumbnailPath = row[13];
			d.imageUrl = row[14];
			d.copyright = row[15];
			d.readFlag = row[16];
			d.memo = row[17];
			d.tag = row[18];
			d.comment = row[19];
			list.add(d);
		}
		return list;
	}

	/**
	 * すべての切り抜き。mode 1 媒体別、2 記事日付別、3 スクラップ日付別に並べる
	 */
	public ArrayList<ScrapData> getScrapList(int mode) {
		// mode picks ORDERS[mode - 1]; e.g. mode 2 sorts by article date and then clipping time,
		// newest first in both. A mode outside 1 to 3 throws ArrayIndexOutOfBoundsException, and
		// only these fixed strings are ever appended to the SQL.
		return toList(select("SELECT * FROM tbl_scrap_data ORDER BY " + ORDERS[mode - 1]));
	}

	/**
	 * SQL を実行して成功したかを返す
	 */
	public boolean execSql(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			close();
		}
	}

	public void closeConnection() {
		close();
	}
}
