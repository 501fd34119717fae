/*
 * Keeps heatmap click records in the heatmap table of a SQLite database and turns them into a JSON
 * body, alongside date and string helpers. insertRecord adds one row, loadRecords reads every row
 * back into HeatmapRecord objects, and clearRecords empties the table, all through the shared
 * HeatmapDbHelper instance. buildHeatmapJson wraps such a list with package, device and display
 * details. calculateAge, formatDate, formatDateTime and decrementChars work on their arguments
 * alone and touch no database.
 */
package app.hash;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.device.IntentUtil;
import app.device.SecurityPrefs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app.ad.log.HeatmapDbHelper;
import app.ad.log.HeatmapRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatmapStore
{
	/**
	 * Heatmap 정보 저장
	 * @param context
	 * @param r
	 */
	public static void insertRecord( Context context , HeatmapRecord r ) 
	{
		HeatmapDbHelper helper = HeatmapDbHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The leading null is written to the first column, which loadRecords reads as the id and
		// skips; the 13 placeholders take the values array in order and must match the table's
		// remaining columns.
		String query = "INSERT INTO heatmap VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?);";
		try
		{
			db.execSQL(query, new Object[] {
					r.mediaCode, r.contentDate, r.contentVersion, r.menId,
					r.pageIndex, r.pageWidth, r.pageHeight, r.x1, r.y1, r.x2, r.y2,
					r.orientation, r.actTimeSec });
		}
		catch ( Exception e ) 
		{
			// Failures are printed and dropped, so the caller gets no sign that a record was not
			// stored.
			e.printStackTrace();
		}
	}
	
	public static String buildHeatmapJson( Context context, 
			int displayVertical,ArrayList<HeatmapRecord> hmCache )
			throws JSONException
			{
		JSONObject root = new JSONObject();

		Display display = ((WindowManager)context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		int windowWidth = displayMetrics.widthPixels;
		// Height excludes displayVertical pixels, so a 1920-pixel display with 120 passed in
		// reports 1800; width is sent unchanged.
		int windowHeight = displayMetrics.heightPixels-displayVertical; //virtual display를 뺀값

		float xdpi = displayMetrics.xdpi;

		root.put( "pkg" , context.getPackageName() );
		root.put( "devid" , SecurityPrefs.getUniqueKey(context) );
		root.put( "os","2" );
		root.put( "osver" , Build.VERSION.RELEASE );
		root.put( "devmodel" , IntentUtil.getDeviceModel(false) );
		root.put( "devdispx" , String.valueOf(windowWidth) );
		root.put( "devdispy" , String.valueOf(windowHeight) );
		root.put( "devdpi" , String.valueOf(xdpi) ); 

		JSONArray jsonArray = new JSONArray();
		for ( int i=0; i<hmCache.size(); i++ )
		{
			HeatmapRecord r 		= hmCache.get(i);
			JSONObject jsonObject 	= new JSONObject();
			// Numeric fields are sent as strings, matching the top-level devdispx, devdispy and
			// devdpi values.
			jsonObject.put("media_code"			, r.mediaCode );
			jsonObject.put("content_date"		, r.contentDate );
			jsonObject.put("content_ver"		, r.contentVersion);
			jsonObject.put("menid"				, r.menId );
			jsonObject.put("pageindex"			, String.valueOf(r.pageIndex) );
			jsonObject.put("page_width"			, String.valueOf(r.pageWidth) );
			jsonObject.put("page_height"		, String.valueOf(r.pageHeight) );
			jsonObject.put("x1"					, String.valueOf(r.x1) );
			jsonObject.put("y1"					, String.valueOf(r.y1) );
			jsonObject.put("x2"					, String.valueOf(r.x2) );
			jsonObject.put("y2"					, String.valueOf(r.y2) );
			jsonObject.put("orientation"		, r.orientation );
			jsonObject.put("act_time_sec"		, String.valueOf(r.actTimeSec) );
			jsonArray.put(jsonObject);
		}
		root.put( "heatmap" , jsonArray );
		return root.toString();
	}

	/**
	 * Heatmap 테이블 초기화.
	 * @param context
	 */
	public static void clearRecords( Context context ) 
	{
		HeatmapDbHelper helper 	= HeatmapDbHelper.getInstance(context);
		SQLiteDatabase db		= helper.getWritableDatabase();
		String query = "DELETE FROM heatmap;";
		try
		{
			db.execSQL(query);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * 클릭 정보 조회
	 * @param context
	 * @return
	 */
	public static ArrayList<HeatmapRecord> loadRecords( Context context )
	{
		ArrayList<HeatmapRecord> hmCache = new ArrayList<HeatmapRecord>();
		HeatmapDbHelper helper = HeatmapDbHelper.getInstance(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		String query = "SELECT  id, media_code,  content_date,  version,  men_id,"
				+ "  page_index,  page_width,  page_height,  x1,  y1,  x2,  y2, "
				+ " orientation, act_time_sec  FROM heatmap;";
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		// Every column is copied as a string and the cursor closed before any parsing, so a parse
		// failure below leaves no cursor open; an empty table gives zero rows and an empty list.
		String[][] resultSet = new String[cursor.getCount()][cursor.getColumnCount()];
		for ( int i=0; i<cursor.getCount(); i++ )
		{
			for ( int j=0; j<cursor.getColumnCount(); j++ )
			{
				resultSet[i][j] = cursor.getString(j);
			}
			cursor.moveToNext();
		}
		cursor.close();

		for ( int i=0; i<resultSet.length; i++ )
		{
			String[] s = resultSet[i];
			HeatmapRecord r 	= new HeatmapRecord();
			// Index 0 is the id and is skipped; indexes 1 to 13 follow the SELECT column order, so
			// reordering the query means reordering these lines, and a null or non-numeric value
			// in a numeric column throws.
			r.mediaCode			= s[1];
			r.contentDate		= s[2];
			r.contentVersion	= s[3];
			r.menId 			= s[4];
			r.pageIndex			= Integer.valueOf(s[5]);
			r.pageWidth			= Integer.valueOf(s[6]);
			r.pageHeight		= Integer.valueOf(s[7]);
			r.x1				= Float.valueOf(s[8]);
			r.y1				= Float.valueOf(s[9]);
			r.x2				= Float.valueOf(s[10]);
			r.y2				= Float.valueOf(s[11]);
			r.orientation		= s[12];
			r.actTimeSec		= Integer.valueOf(s[13]);
			hmCache.add(r);
		}

		return hmCache;
	}

	/**
	 * Returns whole years from a yyyyMMdd birthday up to referenceTime in the system time zone, or
	 * 0 for a wrong length, unparsable parts, an impossible date or a birthday after the
	 * reference.
	 */
	public static int calculateAge(String birthday, long referenceTime)
	{
		if (birthday.equals("") || birthday.length() != 8)
			return 0;

		int year;
		int month;
		int day;

		try {
			year = Integer.parseInt(birthday.substring(0, 4));
			month = Integer.parseInt(birthday.substring(4, 6));
			day = Integer.parseInt(birthday.substring(6, 8));
		}
		catch (Exception e) {
			return 0;
		}

		// 날짜 유효성 검사
		Calendar calInstance =  Calendar.getInstance();
		// With leniency off, an impossible date such as month 13 or day 30 of February throws from
		// getTime instead of rolling over into the next month.
		calInstance.setLenient(false);
		calInstance.set(year, month, day);
		boolean validDate = true;
		try
		{
			// Calendar months start at 0, so the parsed month is shifted down by one here.
			calInstance.set(year, month - 1, day);
			// 잘못된 날짜면 getTime()에서 Exception 발생
			calInstance.getTime();
		}
		catch (IllegalArgumentException e)
		{
			validDate = false;
		}

		if (!validDate)
			return 0;

		// 기준 시각의 날짜 구하기 (시스템 타임존)
		Date currDate = new Date(referenceTime);
		int currYear = 1900 + currDate.getYear();
		int currMonth = 1 + currDate.getMonth();
		int currDay = currDate.getDate();

		// Age drops by one if the birthday has not yet come in the reference year: born on day 15
		// of month 6, a reference on day 14 of month 6 gives the year difference minus 1.
		int age = currYear - year;
		if (currMonth < month || (currMonth == month && currDay < day)) {
			--age;
		}
		if (age < 0) {
			return 0;
		}
		else {
			return age;
		}
	}

	/**
	 * Formats as yyyyMMdd in the given zone, so the same instant can fall on different days for
	 * different zones.
	 */
	public static String formatDate(long milliseconds, TimeZone tz) {
		Date currDate = new Date(milliseconds);
		SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyyMMdd");

		simpleFormatter.setTimeZone(tz);
		return simpleFormatter.format(currDate);
	}


	/**
	 * Same as formatDate with hours, minutes and seconds appended in 24-hour form.
	 */
	public static String formatDateTime(long milliseconds, TimeZone tz) {
		Date currDate = new Date(milliseconds);
		SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyyMMddHHmmss");

		simpleFormatter.setTimeZone(tz);
		return simpleFormatter.format(currDate);
	}



	// 각 문자의 코드 값을 1씩 줄인 문자열을 리턴한다.
	public static String decrementChars(String s)
	{
		// Each UTF-16 unit is lowered by one, so "b1" becomes "a0"; a zero char wraps to the
		// highest char value.
		char[] ch = s.toCharArray();
		for (int i = 0; i < ch.length; i++) ch[i]--;
		return new String(ch);
	}
}
