/*
 * Creates, upgrades and writes to an SQLite database of five log tables for page, ad, ad link,
 * content action and app action data. Each insert method builds one positional INSERT statement
 * and passes it to execWithTransaction, so its arguments must follow the column order that
 * createTables declares. queryToArray and execWithTransaction both lock on the helper, open the
 * database, run one statement and close it again. One shared helper comes from getInstance.
 */
package app.ad.log;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import java.util.Locale;

/**
* ページ・広告・アクションデータのDB関連。
*/
public class AppDbHelper extends SQLiteOpenHelper {
	/**
	 * Set by the first getInstance call and never cleared by the code here; it is public, so other
	 * code can also read or replace it directly.
	 */
	public static AppDbHelper instance;
	
	/**
	 * Synchronized on the class, so concurrent first calls still build only one helper. Later
	 * calls return that helper and ignore their arguments, and factory is not passed on: the
	 * constructor receives null.
	 */
	public static synchronized AppDbHelper getInstance(final Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		if (instance == null) {
			instance = new AppDbHelper(context, name, null, version);
		}
		return instance;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * On any version change all five tables are dropped and recreated empty, so every stored row
	 * is lost. oldVersion and newVersion are not consulted.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE tbl_page_data;");
		db.execSQL("DROP TABLE tbl_ad_data;");
		db.execSQL("DROP TABLE  tbl_ad_link_data;");
		db.execSQL("DROP TABLE  tbl_content_action_data;");
		db.execSQL("DROP TABLE  tbl_app_action_data;");

		createTables(db);
	}

	/**
	 * Runs five CREATE TABLE statements on the database that SQLite is opening, and is called from
	 * both onCreate and onUpgrade. Every table begins with an auto-incremented data_id, and the
	 * insert methods pass null for it so SQLite assigns the next id.
	 */
	public final void createTables(SQLiteDatabase db) {
		final StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE tbl_page_data(");
		sql.append("  data_id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  media TEXT, ");
		sql.append(" date TEXT, ");
		sql.append(" version TEXT, ");
		sql.append(" quality TEXT, ");
		sql.append(" view_date TEXT, ");
		sql.append(" is_backnumber TEXT, ");
		sql.append(" page_index INTEGER, ");
		sql.append(" men_id TEXT, ");
		sql.append(" count INTEGER,");
		sql.append(" time INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());

		// Empties the builder so the next statement does not also carry the previous CREATE text;
		// the same reset comes before each later table.
		sql.setLength(0);
		sql.append("CREATE TABLE tbl_ad_data(");
		sql.append("  data_id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  media TEXT, ");
		sql.append(" date TEXT, ");
		sql.append(" version TEXT, ");
		sql.append(" quality TEXT, ");
		sql.append(" view_date TEXT, ");
		sql.append(" is_backnumber TEXT, ");
		sql.append(" ad_id TEXT, ");
		sql.append(" creative_id TEXT, ");
		sql.append(" adwaku_id TEXT, ");
		sql.append(" imp_online_count INTEGER, ");
		sql.append(" imp_offline_count INTEGER, ");
		sql.append(" time INTEGER, ");
		sql.append(" page_index INTEGER, ");
		sql.append(" men_id TEXT");
		sql.append(");");
		db.execSQL(sql.toString());

		sql.setLength(0);
		sql.append("CREATE TABLE tbl_ad_link_data(");
		sql.append("  data_id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  media TEXT, ");
		sql.append(" date TEXT, ");
		sql.append(" version TEXT, ");
		sql.append(" quality TEXT, ");
		sql.append(" view_date TEXT, ");
		sql.append(" is_backnumber TEXT, ");
		sql.append(" ad_id TEXT, ");
		sql.append(" creative_id TEXT, ");
		sql.append(" adwaku_id TEXT, ");
		sql.append(" page_index INTEGER, ");
		sql.append(" men_id TEXT, ");
		sql.append(" link_id TEXT, ");
		sql.append(" clic_online_count INTEGER, ");
		sql.append(" clic_offline_count INTEGER, ");
		sql.append(" online_time INTEGER, ");
		sql.append(" offline_time INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());

		sql.setLength(0);
		sql.append("CREATE TABLE tbl_content_action_data(");
		sql.append("  data_id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  media TEXT, ");
		sql.append(" date TEXT, ");
		sql.append(" version TEXT, ");
		sql.append(" quality TEXT, ");
		sql.append(" view_date TEXT, ");
		sql.append(" is_backnumber TEXT, ");
		sql.append(" action_code TEXT, ");
		sql.append(" action_datetime TEXT, ");
		sql.append(" page_index INTEGER, ");
		sql.append(" men_id TEXT, ");
		sql.append(" orientation TEXT, ");
		sql.append(" ad_id TEXT, ");
		sql.append(" link_id TEXT, ");
		sql.append(" link_type TEXT, ");
		sql.append(" kiji_id TEXT, ");
		sql.append(" fnn_id TEXT, ");
		sql.append(" position_x INTEGER, ");
		sql.append(" position_y INTEGER, ");
		sql.append(" clip_page_lr TEXT, ");
		sql.append(" clip_x1 INTEGER, ");
		sql.append(" clip_y1 INTEGER, ");
		sql.append(" clip_x2 INTEGER, ");
		sql.append(" clip_y2 INTEGER, ");
		sql.append(" from_scale REAL, ");
		sql.append(" to_scale REAL, ");
		sql.append(" movie_play_time INTEGER, ");
		sql.append(" movie_finish INTEGER, ");
		sql.append(" url_scheme TEXT, ");
		sql.append(" query TEXT");
		sql.append(");");
		db.execSQL(sql.toString());

		sql.setLength(0);
		// Unlike the other four tables, this one has no quality, view_date or is_backnumber column
		// and puts date first; insertAppAction's value list follows this exact order.
		sql.append("CREATE TABLE tbl_app_action_data(");
		sql.append("  data_id  INTEGER  PRIMARY KEY AUTOINCREMENT,");
		sql.append("  date TEXT, ");
		sql.append(" action_code TEXT, ");
		sql.append(" datetime TEXT, ");
		sql.append(" query TEXT, ");
		sql.append(" region TEXT, ");
		sql.append(" scale TEXT, ");
		sql.append(" kiji_id TEXT, ");
		sql.append(" share_app TEXT, ");
		sql.append(" view_id TEXT, ");
		sql.append(" uschm TEXT, ");
		sql.append(" ref TEXT, ");
		sql.append(" gamen_id TEXT, ");
		sql.append(" kiji_title TEXT, ");
		sql.append(" media TEXT, ");
		sql.append(" contet_date TEXT, ");
		sql.append(" version TEXT, ");
		sql.append(" page_index INTEGER, ");
		sql.append(" men_id TEXT, ");
		sql.append(" tab_id TEXT, ");
		sql.append(" tab_index INTEGER");
		sql.append(");");
		db.execSQL(sql.toString());
	}
	
	/**
	コンストラクタ.
	*/
	public AppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
    <p>SQLの実行結果を２次元配列にする</p>
    データが無いときはサイズ0の２次元配列を返す.
    @param sql SQL
    @return 結果の２次元配列
    */
	public final String[][] queryToArray(final String sql) {
		// Locks on the helper, as execWithTransaction does, so on one helper a query and a write
		// from different threads run one after the other, and one call's close cannot land while
		// the other is still using the database.
		synchronized(this) {
			final SQLiteDatabase db;
			try {
				db = this.getReadableDatabase();
			} catch(SQLiteException e) {
				// A database that cannot be opened gives the same empty array as a query with no
				// rows, so callers cannot tell the two cases apart.
				return new String[0][0];
			}
			
			final Cursor c = db.rawQuery(sql, null);
			// Puts the cursor on row 0. With no rows, getCount is 0 and the loop never runs, so
			// the result is new String[0][colCount].
			c.moveToFirst();

			final int rowCount = c.getCount();
			final int colCount = c.getColumnCount();

			final String[][] ret = new String[rowCount][colCount];
			for(int i = 0; i < rowCount; i ++) {
				for(int j = 0; j < colCount; j ++) {
					// Reads column j of the current row as text, and a SQL NULL comes back as
					// null. For example, a result of two rows and three columns fills ret[0][0..2]
					// and then ret[1][0..2].
					ret[i][j] = c.getString(j);
				}
				// Advances only after every column of the current row has been copied.
				c.moveToNext();
			}

			c.close();
			// Because the database is closed here, every call reopens it through
			// getReadableDatabase.
			db.close();
			
			return ret;
		}
	}

	/**
	SQLを実行する.
	@param sql SQL
	@return 成功ならtrue
	*/
	public final boolean execWithTransaction(final String sql) {
		synchronized(this) {
			final SQLiteDatabase db;
			try {
				db = this.getWritableDatabase();
			} catch(SQLiteException e) {
				e.printStackTrace();
				// An open failure is reported only as false plus a stack trace, and no statement
				// runs.
				return false;
			}
			//トランザクション処理
			db.beginTransaction();
			try {
				//SQLの実行
				db.execSQL(sql);
				//例外が起きなければコミット
				db.setTransactionSuccessful();
			} catch(Exception e) {
				e.printStackTrace();
				// Returning here still runs the finally block. Because setTransactionSuccessful
				// was not reached, endTransaction rolls the statement back.
				return false;
			} finally {
				//トランザクションを終了する
				db.endTransaction();
				// Closes the database after every statement, whether it committed or rolled back.
				db.close();
			}
			return true;
		}
	}

	/**
	SQLの文字列リテラルに埋め込むため、シングルクォートをエスケープする.
	*/
	private static String escapeSql(final String value) {
		// Doubles each single quote so the value stays inside its quoted literal, e.g. it's
		// becomes it''s. A null passes through unchanged, and String.format then writes it as the
		// text null inside the quotes, not as SQL NULL.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	ページデータを保存する.
	@param is_backnumber trueなら"1"、falseなら"0"として保存
	*/
	public void insertPageData(final String media, final String date, final String version, final String quality, final String view_date, final boolean is_backnumber, final int page_index, final String men_id, final int count, final int time) {
		// null lets SQLite assign data_id, and ten values then fill the other ten columns in
		// createTables order. Integers go in unquoted through %d, and is_backnumber is stored as
		// the text '1' or '0'. The boolean from execWithTransaction is not returned to the caller.
		final String sql = String.format("INSERT INTO tbl_page_data VALUES(null, '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', %d, %d );",
				escapeSql(media),
				escapeSql(date),
				escapeSql(version),
				escapeSql(quality),
				escapeSql(view_date),
				is_backnumber ? "1" : "0",
				page_index,	
				escapeSql(men_id),
				count,
				time
				);
	
		execWithTransaction(sql);
	}

	/**
	広告リンクデータを保存する.
	@param is_backnumber trueなら"1"、falseなら"0"として保存
	*/
	public void insertAdLink(final String media, final String date, final String version, final String quality, final String view_date, final boolean is_backnumber, final String ad_id, final String creative_id, final String adwaku_id, final int page_index, final String men_id, final String link_id, final int clic_online_count, final int clic_offline_count, final int online_time, final int offline_time) {
		// null plus sixteen values fill the seventeen columns of tbl_ad_link_data in declared
		// order. page_index and the four count and time values are written as unquoted integers.
		final String sql = String.format("INSERT INTO tbl_ad_link_data values(null, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', '%s', %d, %d, %d, %d );",
			escapeSql(media),
			escapeSql(date),
			escapeSql(version),
			escapeSql(quality),
			escapeSql(view_date),
			is_backnumber ? "1" : "0",
			escapeSql(ad_id),
			escapeSql(creative_id),
			escapeSql(adwaku_id),
			page_index,
			escapeSql(men_id),
			escapeSql(link_id),
			clic_online_count,
			clic_offline_count,
			online_time,
			offline_time
			);
		execWithTransaction(sql);
	}

	/**
	コンテンツ内のアクションデータを保存する.
	queryは常に空文字で保存する.
	@param is_backnumber trueなら"1"、falseなら"0"として保存
	*/
	public void insertContentAction (
			final String media,
			final String date,
			final String version,
			final String quality,
			final String view_date,
			final boolean is_backnumber,

			final String action_code,
			final String action_datetime,
			final int page_index,
			final String men_id,
			final String orientation,
			final String ad_id,
			final String link_id,
			final String link_type,
			final String kiji_id,
			final String fnn_id,
			final int position_x,
			final int position_y,
			final String clip_page_lr,
			final int clip_x1,
			final int clip_y1,
			final int clip_x2,
			final int clip_y2,
			final float from_scale,
			final float to_scale,
			final int movie_play_time,
			final int movie_finish,
			final String url_scheme
			) {
		// null plus 29 values fill the 30 columns, and the final "" fills query. %f writes six
		// decimals with a point whatever the device locale, e.g. 1.5f becomes 1.500000.
		final String sql = String.format(Locale.US, "INSERT INTO tbl_content_action_data values(null, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, '%s', %d, %d, %d, %d, %f, %f, %d, %d, '%s', '%s' );",
			escapeSql(media),
			escapeSql(date),
			escapeSql(version),
			escapeSql(quality),
			escapeSql(view_date),
			is_backnumber ? "1" : "0",

			escapeSql(action_code),
			escapeSql(action_datetime),
			page_index,
			escapeSql(men_id),
			escapeSql(orientation),
			escapeSql(ad_id),
			escapeSql(link_id),
			escapeSql(link_type),
			escapeSql(kiji_id),
			escapeSql(fnn_id),
			position_x,
			position_y,
			escapeSql(clip_page_lr),
			clip_x1,
			clip_y1,
			clip_x2,
			clip_y2,
			from_scale,
			to_scale,
			movie_play_time,
			movie_finish,
			escapeSql(url_scheme),
			""
			);
		// As with the other inserts, the success flag from execWithTransaction is not passed back.
		execWithTransaction(sql);
	}

	/**
	アプリ全体のアクションを保存する.
	残りの列は空文字または0で保存する.
	*/
	public void insertAppAction (
			final String date,
			final String action_code,

			final String action_datetime,
			final String query,
			final String region,
			final String scale,

			final String kiji_id,
			final String share_app,
			final String view_id,
			final String uschm,
			final String ref,
			final String gamen_id
			) {
		// Twelve caller values fill date through gamen_id. The fixed literals then write '' to
		// kiji_title, media, contet_date and version, 0 to page_index, '' to men_id and tab_id,
		// and 0 to tab_index, giving 21 values for the 21 columns. action_datetime is stored in
		// the column named datetime.
		final String sql = String.format("INSERT INTO tbl_app_action_data values(null, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '', '', '', '', 0, '', '', 0)",
			escapeSql(date),
			escapeSql(action_code),

			escapeSql(action_datetime),
			escapeSql(query),
			escapeSql(region),
			escapeSql(scale),

			escapeSql(kiji_id),
			escapeSql(share_app),
			escapeSql(view_id),
			escapeSql(uschm),
			escapeSql(ref),
			escapeSql(gamen_id)
			);
		execWithTransaction(sql);
	}
}
