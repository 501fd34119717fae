/*
 * SQLite helper for tbl_kiji_info in the database kiji_db at version 1. It deletes one issue's
 * rows by media code and publish date, or runs any write SQL, and closes the connection after each
 * call.
 */
package app.content.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 記事情報のデータベース（tbl_kiji_info）
 */
public class ViewerDatabase extends SQLiteOpenHelper {

	public ViewerDatabase(Context context) {
		super(context, "kiji_db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tbl_kiji_info(data_id INTEGER PRIMARY KEY AUTOINCREMENT, cd_media TEXT, dt_ymd_publish TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 紙面（媒体と発行日）の記事情報を削除する
	 */
	public void removeInfo(String mediaCode, String publishDate) {
		getWritableDatabase().delete("tbl_kiji_info", "cd_media = ? AND dt_ymd_publish = ?",
				new String[] { mediaCode, publishDate });
		close();
	}

	public void execute(String sql) {
		try {
			// The connection is closed even when execSQL throws, and the exception still
			// propagates.
			getWritableDatabase().execSQL(sql);
		} finally {
			close();
		}
	}
}
