/*
 * Hands out one shared SQLiteOpenHelper for a database named heatmap at schema version 1. Its
 * onCreate builds a single table keyed by an auto-incremented id, holding page size, two REAL
 * corner points and orientation.
 */
package app.ad.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
* heatmapデータベース関連。
*/
public class HeatmapDbHelper extends SQLiteOpenHelper {
	public static HeatmapDbHelper instance;
	
	public static synchronized HeatmapDbHelper getInstance(final Context context) {
		if (instance == null) {
			instance = new HeatmapDbHelper(context, "heatmap", null, 1);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final StringBuffer sql = new StringBuffer();
		sql.append("CREATE TABLE heatmap(");
		sql.append("  id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  media_code TEXT,");
		sql.append("  content_date TEXT,");
		sql.append("  version TEXT,");
		sql.append("  men_id TEXT,");
		sql.append("  page_index INTEGER,");
		sql.append("  page_width INTEGER,");
		sql.append("  page_height INTEGER,");
		sql.append("  x1 REAL,");
		sql.append("  y1 REAL,");
		sql.append("  x2 REAL,");
		sql.append("  y2 REAL,");
		sql.append("  orientation TEXT,");
		sql.append(" act_time_sec INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());
	}

	/**
	 * Left empty. getInstance always opens version 1, so an upgrade is not triggered through that
	 * path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	コンストラクタ.
	factoryは使わず、常にnullを渡す.
	*/
	public HeatmapDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, version);
	}
}
