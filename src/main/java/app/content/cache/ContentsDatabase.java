/*
 * SQLite helper for downloaded issues in tbl_contents_info, at version 1 with no upgrade steps.
 * Each read goes through table, which turns the rows into a string grid and closes the database.
 * toRecords then maps "SELECT *" rows into ContentRecord objects by column position, and the write
 * methods also close the connection after running.
 */
package app.content.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * ダウンロード済み紙面のデータベース（tbl_contents_info）
 */
public class ContentsDatabase extends SQLiteOpenHelper {

	public ContentsDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbl_contents_info(data_id INTEGER PRIMARY KEY AUTOINCREMENT, cd_media TEXT, "
				+ "cd_category TEXT, no_contents_version TEXT, cd_contents_id TEXT, dt_ymd_publish TEXT, "
				+ "pt_contents_dir TEXT, pt_contents_json_file TEXT, pt_contents_json_url TEXT, dt_end TEXT, "
				+ "cd_file_comp INTEGER, cd_reserve INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * SELECT の結果を文字列の表で返す
	 */
	public String[][] rawQuery(String sql, String... args) {
		return table(this, sql, args);
	}

	/** SELECT を実行して結果を文字列の表で返し、データベースを閉じる（ScrapDatabase も使う） */
	public static String[][] table(SQLiteOpenHelper helper, String sql, String... args) {
		Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
		try {
			// The array is sized from the cursor up front, e.g. 3 matching rows of "SELECT *" give
			// a 3 by 12 array, and no rows give a zero-length array.
			String[][] rows = new String[cursor.getCount()][cursor.getColumnCount()];
			for (int i = 0; cursor.moveToNext(); i++) {
				for (int j = 0; j < rows[i].length; j++) {
					rows[i][j] = cursor.getString(j);
				}
			}
			return rows;
		} finally {
			// Closing the helper after each query means the next call reopens the database.
			cursor.close();
			helper.close();
		}
	}

	/**
	 * "SELECT *" の結果を行ごとのレコードにする
	 */
	public ContentRecord[] toRecords(String[][] rows) {
		ContentRecord[] records = new ContentRecord[rows.length];
		for (int i = 0; i < rows.length; i++) {
			String[] row = rows[i];
			ContentRecord r = new ContentRecord();
			// Indexes follow the CREATE TABLE column order; index 0 (data_id) and index 11
			// (cd_reserve) are left out of the record.
			r.mediaCode = row[1];
			r.categoryCode = row[2];
			r.version = row[3];
			r.contentId = row[4];
			r.publishDate = row[5];
			r.contentPath = row[6];
			r.indexPath = row[7];
			r.jsonUrl = row[8];
			r.endDate = row[9];
			// A null cd_file_comp becomes 0, while a non-numeric value makes parseInt throw
			// NumberFormatException.
			r.fileComplete = row[10] == null ? 0 : Integer.parseInt(row[10]);
			records[i] = r;
		}
		return records;
	}

	public ContentRecord[] getAllRecords() {
		return toRecords(rawQuery("SELECT * FROM tbl_contents_info"));
	}

	/**
	 * 媒体・版・発行日の一致する行の data_id
	 */
	public String[] query(String mediaCode, String version, String publishDate) {
		// The values are bound as parameters, so they never become part of the SQL text.
		String[][] rows = rawQuery("SELECT data_id FROM tbl_contents_info WHERE cd_media = ? AND no_contents_version = ? AND dt_ymd_publish = ?",
				mediaCode, version, publishDate);
		String[] ids = new String[rows.length];
		for (int i = 0; i < rows.length; i++) {
			ids[i] = rows[i][0];
		}
		return ids;
	}

	public ContentRecord[] findByDate(String mediaCode, String publishDate) {
		return toRecords(rawQuery("SELECT * FROM tbl_contents_info WHERE cd_media = ? AND dt_ymd_publish = ?",
				mediaCode, publishDate));
	}

	public ContentRecord[] findRecords(String mediaCode, String version, String publishDate) {
		return toRecords(rawQuery("SELECT * FROM tbl_contents_info WHERE cd_media = ? AND no_contents_version = ? AND dt_ymd_publish = ?",
				mediaCode, version, publishDate));
	}

	/**
	 * 媒体と発行日の行をすべての版について削除する
	 */
	public void deleteRecord(String mediaCode, String publishDate) {
		// There is no version condition, so every version for that media code and date is removed.
		getWritableDatabase().delete("tbl_contents_info", "cd_media = ? AND dt_ymd_publish = ?",
				new String[] { mediaCode, publishDate });
		close();
	}

	/**
	 * 更新系の SQL を実行する。失敗すると SQLException
	 */
	public void execute(String sql) {
		// The database is closed whether or not execSQL throws, and any exception still reaches
		// the caller.
		try {
			getWritableDatabase().execSQL(sql);
		} finally {
			close();
		}
	}

	public void closeConnection() {
		close();
	}
}
