/*
 * Records ad impressions, page views and in-app actions as rows in a local database, then bundles
 * them into one encrypted upload. The record methods and updateAdRecord stamp each event with a
 * Tokyo-time view date, taken from the current time plus a caller-supplied offset. They also
 * resolve the page entry and the back-number flag, then insert rows through AppDbHelper.
 * uploadLogs reads the tables back through getViewRecords and getActionRecords, adds device, app
 * and user blocks, encrypts the JSON and posts it, and clears the tables only after a successful
 * post. A second pass sends HeatmapStore records the same way. The "setting" preferences file
 * carries the new-user flag, the third-party id and the start times used by clearIfExpired.
 */
package app.ad.log;

import android.content.Context;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;

import app.api.EditionDetail;
import app.ads.InterstitialAdConfig;
import app.content.cache.ContentRecord;
import app.content.cache.ContentCache;
import app.device.AppVersionUtil;
import app.device.HttpUtil;
import app.device.IntentUtil;
import app.device.SecurityPrefs;
import app.hash.DesCipher;
import app.hash.HeatmapStore;

import app.attribute.UserInfo;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdLogUploader.java は広告関連のログをサーバに送信する為のクラスです。
 */
public class AdLogUploader {

    /**
     * Writes one row into tbl_ad_data for an ad shown on a page. The impression count goes into
     * the online or the offline column depending on connected, and the other column gets 0.
     * Duration arrives in milliseconds and is stored as whole seconds by integer division, so 2500
     * becomes 2. pageNum is either ANYWHERE_PAGE or an index into page.items. Any other index
     * makes items.get throw before anything is written.
     */
    public static void recordAdImpression(Context context, int pageNum, EditionDetail page, String widgetId, InterstitialAdConfig.AdUnit ad, long timeOffset, boolean connected, int impressions, int duration) {
        // Every method in this class opens the helper with the same name and version arguments, so
        // all reads and writes go to the same tables.
        AppDbHelper db = AppDbHelper.getInstance(context, "ad_data", null, 9);
        // The view date is the device clock shifted by timeOffset and formatted in Asia/Tokyo.
        // Rows written around midnight therefore fall on the Tokyo calendar day, not the device's
        // local day.
        String viewDate = HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        // Example: connected true and impressions 3 give online 3 and offline 0; connected false
        // gives online 0 and offline 3.
        int online = connected ? impressions : 0;
        int offline = connected ? 0 : impressions;
        EditionDetail.PageEntry entry;
        // The anywhere page has no entry in items, so its entry is read from the first element of
        // sections instead. An empty sections list would throw here.
        if (pageNum == ANYWHERE_PAGE) {
            // Anywhere page
            entry = page.sections.get(0);
        } else { // Non anywhere page
            entry = page.items.get(pageNum);
        }
        String kijiId = entry.kindId;
        String media = page.magazineCode;
        String date = page.date;
        String version = page.version;

        // The flag is kept as the string "1" or "0" because it is spliced into the SQL text and
        // later compared as a string in the WHERE clauses of the read-back queries.
        String viewDateBacknumber = "1";
        if (!isBackNumber(context, media, date)) viewDateBacknumber = "0";


        // Converts the caller's page number into the index stored in the log. See adjustPageIndex
        // for the worked cases.
        int displayOrder = adjustPageIndex(pageNum, page.hasExtraItems);
        // The VALUES list has no column list, so the order of these fifteen values must match the
        // column order of tbl_ad_data exactly. Every string passes through escapeSql so that
        // embedded single quotes stay inside their literals. The literal "1" fills the quality
        // column that getAdRecords later groups on.
        String sql_ad_general_log = String.format("INSERT INTO tbl_ad_data VALUES(null, '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, %d, %d, %d, '%s' );"
                , escapeSql(media), escapeSql(date), escapeSql(version),
                "1", escapeSql(viewDate), viewDateBacknumber,
                escapeSql(ad.adId), escapeSql(ad.campaignId), escapeSql(widgetId), online, offline, duration / 1000, displayOrder, escapeSql(kijiId));
        // The whole INSERT statement is handed to the helper as one string. The numeric fields are
        // formatted with %d and are not quoted.
        db.execWithTransaction(sql_ad_general_log);
    }

    /**
     * Logs a page view through insertPageData, not tbl_ad_data, using the same page-entry lookup
     * as recordAdImpression. count and durationMillis come straight from the caller; the duration
     * is truncated to whole seconds, so 999 ms is stored as 0.
     */
    public static void updateAdRecord(Context context, int pageNum, EditionDetail page, int count, int durationMillis, long timeOffset) {
        AppDbHelper db = AppDbHelper.getInstance(context, "ad_data", null, 9);

        String viewDate = HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        EditionDetail.PageEntry entry;
        if (pageNum == ANYWHERE_PAGE) {
            // Anywhere page
            entry = page.sections.get(0);
        } else { // Non anywhere page
            entry = page.items.get(pageNum);
        }
        String kijiId = entry.kindId;
        String media = page.magazineCode;
        String date = page.date;
        String version = page.version;

        // Unlike recordAdImpression, the back-number flag is passed as a boolean here, so the
        // helper decides how it is stored.
        db.insertPageData(media, date, version, "1", viewDate, isBackNumber(context, media, date),
                adjustPageIndex(pageNum, page.hasExtraItems), kijiId, count, durationMillis / 1000);
    }

    /**
     * Inserts one content-action row with the fixed action code "37". getContentActions later
     * emits that code with idx, kid, ori and kiji_id. The many empty strings and zeros fill the
     * action columns that this code does not use.
     */
    public static void recordAdEvent(Context context, int pageNum, String media, String date, String version, boolean hasExtraItems, String menId, boolean orientationFlag, long timeOffset, String kijiId) {
        String viewDate = HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        // viewDate and dateTime are both computed from System.currentTimeMillis() in separate
        // calls. Around midnight the two reads could land on different days.
        String dateTime = HeatmapStore.formatDateTime(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        // Orientation is stored as "1" when orientationFlag is true and "2" otherwise.
        String orientation = orientationFlag ? "1" : "2";
        AppDbHelper.getInstance(context, "ad_data", null, 9)
                .insertContentAction(media, date, version, "1", viewDate, isBackNumber(context, media, date),
                        "37", dateTime, adjustPageIndex(pageNum, hasExtraItems), menId, orientation, "", "", "", kijiId, "",
                        0, 0, "", 0, 0, 0, 0, 0.0F, 0.0F, 0, 0, "");
    }

    /**
     * Same as recordAdEvent, but the action code comes from the caller and no article id is
     * stored. getContentActions decides which fields to upload from that code, and drops codes it
     * does not list.
     */
    public static void recordAdAction(Context context, int pageNum, String media, String date, String version, boolean hasExtraItems, String menId, boolean orientationFlag, long timeOffset, String actionCode) {
        String viewDate = HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        String dateTime = HeatmapStore.formatDateTime(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        String orientation = orientationFlag ? "1" : "2";
        AppDbHelper.getInstance(context, "ad_data", null, 9)
                .insertContentAction(media, date, version, "1", viewDate, isBackNumber(context, media, date),
                        actionCode, dateTime, adjustPageIndex(pageNum, hasExtraItems), menId, orientation, "", "", "", "", "",
                        0, 0, "", 0, 0, 0, 0, 0.0F, 0.0F, 0, 0, "");
    }

    /**
     * Inserts one row into the app-action table that getActionRecords reads. The code is chosen
     * like this: existsAd false gives "29"; existsAd true with an empty url gives "48"; existsAd
     * true with any other url gives "49". A null url with existsAd true would throw on equals.
     */
    public static void recordAppAction(Context context, long timeOffset, String url, boolean existsAd) {
        String action_code = existsAd ? (url.equals("") ? "48" : "49") : "29";
        String viewDate = HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));
        String dateTime = HeatmapStore.formatDateTime(System.currentTimeMillis() + timeOffset,
                TimeZone.getTimeZone("Asia/Tokyo"));

        // Only the view date, action code, timestamp and url are filled; the other app-action
        // fields are empty strings.
        AppDbHelper.getInstance(context, "ad_data", null, 9)
                .insertAppAction(viewDate, action_code, dateTime, "", "", "", "", "", "", url, "", "");
    }

    /**
     * Adds a page-data row with page index 0, id "dummy", count 1, time 0 and the back-number flag
     * false. It makes no back-number lookup and no page-entry lookup.
     */
    public static void recordPlaceholderAd(Context context, String media, String date, String version, long timeOffset) {
        AppDbHelper db = AppDbHelper.getInstance(context, "ad_data", null, 9);
        db.insertPageData(media, date, version, "1", HeatmapStore.formatDate(System.currentTimeMillis() + timeOffset, TimeZone.getTimeZone("Asia/Tokyo")), false, 0, "dummy", 1, 0);
    }

    /**
     * Sentinel page number for the anywhere page. The record methods and adjustPageIndex test for
     * it and pass it through unchanged.
     */
    private static final int ANYWHERE_PAGE = -1;

    /**
     * Returns false when the cache holds no records for the media, so an unknown title is never
     * counted as a back number. Otherwise it returns true when the given date differs from the
     * publish date of the first cached record.
     */
    public static boolean isBackNumber(Context context, String media, String date) {
        ContentRecord[] contents = ContentCache.findLatestRecords(context, media);
        if (contents == null || contents.length < 1) return false;
        // 最新のもの = contents[0] として、発行日（呼び出し元が渡す紙面の日付）が違う場合はtrue
        return !contents[0].publishDate.equals(date);
    }

    /**
     * Maps a page number to the logged index. -1 stays -1. When the flag is true the number is
     * kept (3 stays 3). Otherwise it is shifted by one (3 becomes 4), which turns a zero-based
     * index into a one-based one.
     */
    public static int adjustPageIndex(int pageNum, boolean isAnyWhere) {
        if (pageNum == ANYWHERE_PAGE) return pageNum; //エニホはそのまま
        if (isAnyWhere) return pageNum;
        return pageNum + 1;
    }

    /**
     * Builds the log JSON, posts it, and on success clears the log tables and the new-user flag.
     * It then tries the heatmap upload separately. Network and HTTP calls run on the calling
     * thread, so callers must not invoke this where blocking I/O is forbidden.
     */
    public static void uploadLogs(Context context, AppConfig config) {

        // Read before the logging check so that the normalized id ("-1" when empty) is what gets
        // written back below.
        String thirdUid = getThirdUid(context);
        // The "loging_enabled" key is read under that exact spelling and defaults to true. When it
        // is false, all pending logs and heatmap records are discarded and the new-user flag is
        // cleared, so none of them can be sent later.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loging_enabled", true)) {
            // ログを送っていない場合はログを消す
            clearTables(context);
            HeatmapStore.clearRecords(context);
            markNotNewUser(context);
            return;
        }
        // ログを送っている場合は情報を更新して送る
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("third_uid", thirdUid).commit();
        // Without a network, the collected data stays in the tables for the next call.
        if (!HttpUtil.isNetworkConnected(context)) return;


        // root collects the sections log, dv, app, usr, vw and ope in that order. An early return
        // in the block below abandons the upload and leaves all local data untouched.
        JSONObject root = new JSONObject();
        String content = null;
        try {
            JSONObject obj = null;
            try {
                obj = new JSONObject();
                obj.put("ver", VERSION); // version
            } catch (JSONException e) {
                obj = null;
                e.printStackTrace();
            }
            // If the version object could not be built, nothing is sent.
            if (obj == null) return;
            root.put("log", obj);
            // getDeviceInfo, getAppInfo and getUserInfo return null only when a JSONException is
            // raised while filling their objects. Any null aborts the whole upload.
            JSONObject deviceInfo = getDeviceInfo(context);
            if (deviceInfo != null) {
                root.put("dv", deviceInfo);
            } else return;
            JSONObject appInfo = getAppInfo(context);
            if (appInfo != null) {
                root.put("app", appInfo);
            } else return;
            JSONObject userInfo = getUserInfo(context);
            if (userInfo != null) {
                root.put("usr", userInfo);
            } else return;
            JSONArray view = getViewRecords(context);
            root.put("vw", view);
            JSONArray op = getActionRecords(context);
            // When there are neither views nor app actions, there is nothing worth sending, so the
            // method returns before encryption and keeps the tables as they are.
            if (view.length() == 0 && op.length() == 0) return;
            root.put("ope", op);
        } catch (JSONException e) {
            // 組み立て途中で失敗しても、それまでの内容を送る
            e.printStackTrace();
        }
        // After a JSONException in the block above, root holds whatever sections were added before
        // the failure, and that partial payload is still sent.
        content = root.toString();
        if (content != null) {
            byte[] encContent = null;
            try {
                // The payload is encrypted with DesCipher using config.key after
                // HeatmapStore.decrementChars transforms it. The third argument is a fixed
                // eight-character string, also used for the heatmap below.
                encContent = DesCipher.encrypt(HeatmapStore.decrementChars(config.key), content, "00000000");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // NO_WRAP keeps the Base64 text on one line, so it travels as a single form value.
            String content64 = Base64.encodeToString(encContent, Base64.NO_WRAP);

            HashMap<String, String> params = new HashMap<String, String>();
            // The encrypted log goes in the form field "content"; the heatmap upload below uses
            // "data".
            params.put("content", content64);
            try {
                // clearTables and markNotNewUser run only if postForm returns without throwing. A
                // failed post keeps every row for the next attempt, and the same rows are sent
                // again then.
                HttpUtil.postForm(config.settings.logUrl, params, config.appName);
                // サーバ送信完了したら、ローカルログデータ削除
                clearTables(context);
                // 新規ユーザーフラグを降ろす
                markNotNewUser(context);
            } catch (Exception e) {
                e.printStackTrace();
            }

            //ヒートマップの送信を試みる（失敗してもローカルデータは消さない）
            if (!HttpUtil.isNetworkConnected(context)) return;

            // With no heatmap URL configured, the stored heatmap records are deleted without being
            // sent, so they never pile up.
            if (config.settings.heatmapLogUrl == null) {
                HeatmapStore.clearRecords(context);
                return;
            }
            ArrayList<HeatmapRecord> records;
            // Fixed vertical display value passed to buildHeatmapJson.
            int displayVertical = 50;
            try {
                // A failure to load records ends the method quietly, and the records stay stored.
                records = HeatmapStore.loadRecords(context);
            } catch (Exception e) {
                return;
            }
            if (records.size() == 0) {
                return;
            }
            String json = null;
            try {
                json = HeatmapStore.buildHeatmapJson(context, displayVertical, records);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String dataStr = null;
            encContent = null;
            try {
                // Reuses the same key derivation and fixed string as the main log.
                encContent = DesCipher.encrypt(HeatmapStore.decrementChars(config.key), json, "00000000");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            dataStr = Base64.encodeToString(encContent, Base64.NO_WRAP);

            params = new HashMap<String, String>();
            params.put("data", dataStr);

            //ヒートマップの送信をするかどうか
            try {
                // An empty URL skips the post, yet the records are still cleared on the next line.
                // They are kept only when postForm throws.
                if (!(config.settings.heatmapLogUrl == null || config.settings.heatmapLogUrl.equals("")))
                    HttpUtil.postForm(config.settings.heatmapLogUrl, params, config.appName);

                HeatmapStore.clearRecords(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the five log tables, each with its own statement. A failure partway through could
     * leave some tables cleared and others not. Callers use this after a successful upload, when
     * logging is disabled, and when the logs have expired.
     */
    public static void clearTables(Context context) {
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        db.execWithTransaction("DELETE FROM tbl_page_data;");
        db.execWithTransaction("DELETE FROM tbl_ad_data;");
        db.execWithTransaction("DELETE FROM tbl_ad_link_data;");
        db.execWithTransaction("DELETE FROM tbl_content_action_data;");
        db.execWithTransaction("DELETE FROM tbl_app_action_data;");
    }

    /**
     * commit writes the preference synchronously. The next getUserInfo reads "new" as "0" even if
     * it runs right after this call.
     */
    public static void markNotNewUser(Context context) {
        context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("new_user", false)
                .commit();
    }


    /**
     * Builds the "dv" block: unique key, fixed OS code "2", OS release, model and network and
     * carrier codes. It returns null only on a JSONException, and uploadLogs then abandons the
     * upload.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject dv = new JSONObject();
        try {
            dv.put("uid", SecurityPrefs.getUniqueKey(context));
            dv.put("os", "2");
            dv.put("osv", Build.VERSION.RELEASE);
            dv.put("mdl", IntentUtil.getDeviceModel(false));
            // Network code: "0" when offline, "1" when the first connected Wi-Fi or mobile network
            // found is mobile, and "2" otherwise. That covers Wi-Fi found first or no connected
            // network of either type.
            String net = "2";
            if (HttpUtil.isNetworkConnected(context)) {
                ConnectivityManager con = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean mobileNetwork = false;
                // The loop stops at the first connected network that is Wi-Fi or mobile. A Wi-Fi
                // entry listed before a mobile one therefore yields "2" even when both are up.
                for (NetworkInfo info : con.getAllNetworkInfo()) {
                    if (info.isConnected()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            break;
                        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            mobileNetwork = true;
                            break;
                        }
                    }
                }
                if (mobileNetwork) net = "1";
            } else {
                net = "0";
            }
            dv.put("net", net);
            dv.put("car", getCarrierCode(context));
        } catch (JSONException e) {
            return null;
        }
        return dv;
    }

    /**
     * Builds the "app" block from the package name, the version name and the last start time. A
     * stored time of 0 is sent as the string "0" instead of a formatted date.
     */
    public static JSONObject getAppInfo(Context context) {
        JSONObject ai = new JSONObject();
        long last_access_time = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getLong("last_started_time", 0);
        try {
            ai.put("pac", context.getPackageName());
            ai.put("ver", AppVersionUtil.getVersionName(context));
            ai.put("ldt", last_access_time != 0 ?
                    HeatmapStore.formatDateTime(last_access_time,
                            TimeZone.getTimeZone("Asia/Tokyo")) : "0");
        } catch (JSONException e) {
            return null;
        }
        return ai;
    }

    /**
     * Builds the "usr" block from the stored profile attributes. All numeric values are sent as
     * strings.
     */
    public static JSONObject getUserInfo(Context context) {
        int sex = UserInfo.getSex(context);
        int job = UserInfo.getJob(context);
        int address = UserInfo.getAddress(context);
        String age = String.valueOf(UserInfo.getBirthdayKey(context));
        String pc = UserInfo.getZipcode(context);
        // A seven-character zip code other than "0000000" overrides the stored address with its
        // first three characters parsed as an integer. "1234567" gives 123, and "0123456" gives 12
        // because the leading zero is dropped. A non-digit in those three characters makes
        // Integer.valueOf throw NumberFormatException, which is not caught here. Any other zip
        // code is sent as "0".
        if (pc.length() == 7 && !pc.equals("0000000")) {
            address = Integer.valueOf(pc.substring(0, 3));
        } else {
            pc = "0";
        }
        // The "new_user" flag defaults to true, so a fresh install reports "1" until
        // markNotNewUser has run.
        String new_user = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean("new_user", true) ? "1" : "0";
        JSONObject usr = new JSONObject();
        try {
            usr.put("new", new_user);
            usr.put("age", age);
            usr.put("sex", String.valueOf(sex));
            usr.put("adr", String.valueOf(address));
            usr.put("job", String.valueOf(job));
            usr.put("zip", pc);
            usr.put("thirduid", getThirdUid(context));
        } catch (JSONException e) {
            return null;
        }
        return usr;
    }

    /**
     * Each distinct combination of media, date, version, quality, view date and back-number flag
     * becomes one "vw" object, with page, ad and action arrays nested under it. The combinations
     * come only from tbl_content_action_data. Page and ad rows are therefore reported only for
     * keys that also have at least one content-action row.
     */
    public static JSONArray getViewRecords(Context context) {
        JSONArray vw = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        // queryToArray returns rows of strings in the SELECT column order, and the indexes below
        // depend on that order.
        String[][] values = db.queryToArray("SELECT " +
                "DISTINCT media, date, version, quality, view_date, is_backnumber " +
                "FROM tbl_content_action_data ;");
        if (values == null) return vw;
        for (int i = 0; i < values.length; i++) {
            String media = values[i][0];
            String date = values[i][1];
            String version = values[i][2];
            String quality = values[i][3];
            String view_date = values[i][4];
            String is_backnumber = values[i][5];
            try {
                JSONObject v = new JSONObject();
                // "com" is always sent as an empty string.
                v.put("com", "");
                v.put("md", media);
                v.put("dt", date);
                v.put("ver", version);
                v.put("qlt", quality);
                v.put("vdt", view_date);
                v.put("bn", is_backnumber);
                // Each nested array filters its own table by the same six key values read from
                // this row.
                v.put("pg", getPageRecords(context, media, date, version,
                        quality, view_date, is_backnumber));
                v.put("ad", getAdRecords(context, media, date, version,
                        quality, view_date, is_backnumber));
                v.put("act", getContentActions(context, media, date, version,
                        quality, view_date, is_backnumber));
                vw.put(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vw;
    }

    /**
     * Sums count and time per page index and id for one view group. The SUM results come back as
     * strings in "ct" and "tm". Returns an empty array when the query yields null.
     */
    public static JSONArray getPageRecords(Context context,
                                           String media, String date, String version,
                                           String quality, String view_date, String is_backnumber) {
        JSONArray pg = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        // Every value is compared as a quoted string literal and escaped first, so the keys must
        // match the stored text exactly.
        String[][] values = db.queryToArray(String.format("SELECT " +
                        "page_index, men_id, SUM(count) AS count, SUM(time) AS time " +
                        "FROM tbl_page_data " +
                        "WHERE media = '%s' " +
                        "AND date = '%s' " +
                        "AND version = '%s' " +
                        "AND quality = '%s' " +
                        "AND view_date = '%s' " +
                        "AND is_backnumber = '%s' " +
                        "GROUP BY page_index, men_id; ",
                escapeSql(media), escapeSql(date), escapeSql(version), escapeSql(quality),
                escapeSql(view_date), escapeSql(is_backnumber)));
        if (values == null) return pg;
        for (int i = 0; i < values.length; i++) {
            String page_index = values[i][0];
            String men_id = values[i][1];
            String count = values[i][2];
            String time = values[i][3];
            try {
                JSONObject p = new JSONObject();
                p.put("idx", page_index);
                p.put("kid", men_id);
                p.put("ct", count);
                p.put("tm", time);
                pg.put(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return pg;
    }

    /**
     * Sums online and offline impressions and time for each combination of ad, creative, slot,
     * page index and id within one view group. Each row then gets its own link array from
     * tbl_ad_link_data.
     */
    public static JSONArray getAdRecords(Context context,
                                         String media, String date, String version, String quality,
                                         String view_date, String is_backnumber) {
        JSONArray ad = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        String[][] values = db.queryToArray(String.format("SELECT " +
                        "ad_id, creative_id, adwaku_id, page_index, men_id, " +
                        "SUM(imp_online_count) AS imp_online, SUM(imp_offline_count) AS imp_offline," +
                        " SUM(time) AS time " +
                        "FROM tbl_ad_data " +
                        "WHERE media = '%s' " +
                        "AND date = '%s' " +
                        "AND version = '%s' " +
                        "AND quality = '%s' " +
                        "AND view_date = '%s' " +
                        "AND is_backnumber = '%s' " +
                        "GROUP BY ad_id, creative_id, adwaku_id, page_index, men_id;",
                escapeSql(media), escapeSql(date), escapeSql(version), escapeSql(quality),
                escapeSql(view_date), escapeSql(is_backnumber)));
        if (values == null) return ad;
        for (int i = 0; i < values.length; i++) {
            String aid = values[i][0];
            String cid = values[i][1];
            String wid = values[i][2];
            String idx = values[i][3];
            String kid = values[i][4];
            String ion = values[i][5];
            String iof = values[i][6];
            String tm = values[i][7];
            try {
                JSONObject a = new JSONObject();
                a.put("aid", aid);
                a.put("cid", cid);
                a.put("wid", wid);
                a.put("idx", idx);
                a.put("kid", kid);
                a.put("ion", ion);
                a.put("iof", iof);
                a.put("tm", tm);
                // The link query reuses this row's aid, cid, wid, idx and kid together with the
                // six group keys, so links attach only to the ad row with the identical key set.
                a.put("lnk", getLinkRecords(context, media, date, version,
                        quality, view_date, is_backnumber, aid, cid, wid, idx, kid));
                ad.put(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ad;
    }

    /**
     * Returns per-link sums of online and offline clicks and online and offline time for one ad
     * row. The five ad fields and the six group keys all take part in the filter.
     */
    public static JSONArray getLinkRecords(Context context, String media, String date, String version,
                                           String quality, String view_date, String is_backnumber,
                                           String aid, String cid, String wid, String idx, String kid) {
        JSONArray lnk = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        String[][] values = db.queryToArray(String.format("SELECT " +
                        "link_id, " +
                        "SUM(clic_online_count) AS click_online, SUM(clic_offline_count) AS click_offline, " +
                        "SUM(online_time) AS online_time, " +
                        "SUM(offline_time) AS offline_time " +
                        "FROM tbl_ad_link_data " +
                        "WHERE media = '%s' " +
                        "AND date = '%s' " +
                        "AND version = '%s' " +
                        "AND quality = '%s' " +
                        "AND view_date = '%s' " +
                        "AND is_backnumber = '%s' " +
                        "AND ad_id = '%s' " +
                        "AND creative_id = '%s' " +
                        "AND adwaku_id = '%s' " +
                        "AND page_index = '%s' " +
                        "AND men_id = '%s' " +
                        "GROUP BY link_id; ",
                escapeSql(media), escapeSql(date), escapeSql(version), escapeSql(quality),
                escapeSql(view_date), escapeSql(is_backnumber), escapeSql(aid), escapeSql(cid),
                escapeSql(wid), escapeSql(idx), escapeSql(kid)));
        if (values == null) return lnk;
        for (int i = 0; i < values.length; i++) {
            String lid = values[i][0];
            String con = values[i][1];
            String cof = values[i][2];
            String ontm = values[i][3];
            String oftm = values[i][4];
            try {
                JSONObject l = new JSONObject();
                l.put("lid", lid);
                l.put("con", con);
                l.put("cof", cof);
                l.put("ontm", ontm);
                l.put("oftm", oftm);
                lnk.put(l);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lnk;
    }

    /**
     * Lists every content-action row of one view group without aggregation. Each row becomes an
     * object whose fields depend on the action code.
     */
    public static JSONArray getContentActions(Context context,
                                              String media, String date, String version, String quality,
                                              String view_date, String is_backnumber) {
        JSONArray act = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        // The twenty-three selected columns are read back by position below, so adding or
        // reordering a column needs matching index changes.
        String[][] values = db.queryToArray(String.format("SELECT " +
                        "action_code, action_datetime, page_index, men_id, orientation, " +
                        "ad_id, link_id, link_type, kiji_id, fnn_id, position_x, position_y, " +
                        "clip_page_lr, clip_x1, clip_y1, clip_x2, clip_y2, " +
                        "from_scale, to_scale, movie_play_time, movie_finish, url_scheme, query " +
                        " FROM " +
                        "tbl_content_action_data " +
                        "WHERE media =  '%s' " +
                        "AND date =  '%s' " +
                        "AND version =  '%s' " +
                        "AND quality =  '%s' " +
                        "AND view_date =  '%s' " +
                        "AND is_backnumber =  '%s';",
                escapeSql(media), escapeSql(date), escapeSql(version), escapeSql(quality),
                escapeSql(view_date), escapeSql(is_backnumber)));
        if (values == null) return act;
        for (int i = 0; i < values.length; i++) {
            String action_code = values[i][0];
            String adt = values[i][1];
            String idx = values[i][2];
            String kid = values[i][3];
            String ori = values[i][4];
            String aid = values[i][5];
            String lid = values[i][6];
            String lty = values[i][7];
            String kiji_id = values[i][8];
            String fnn_id = values[i][9];
            String x = values[i][10];
            String y = values[i][11];
            String scrap_page_lr = values[i][12];
            String x1 = values[i][13];
            String y1 = values[i][14];
            String x2 = values[i][15];
            String y2 = values[i][16];
            String sc1 = values[i][17];
            String sc2 = values[i][18];
            String mtm = values[i][19];
            String end = values[i][20];
            String uschm = values[i][21];
            String query = values[i][22];
            try {
                JSONObject a = new JSONObject();

                // Each branch copies only the columns that belong to its action code. Codes not
                // listed fall through to the final else and are dropped from the upload, although
                // their rows are still deleted by clearTables.
                if (action_code.equals("23")) {
                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("aid", aid);
                    a.put("lid", lid);
                    a.put("lty", lty);

                } else if (action_code.equals("24")) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("aid", aid);
                    a.put("lid", lid);
                    a.put("lty", lty);
                    a.put("mtm", mtm);
                    a.put("end", end);

                } else if (action_code.equals("37")) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);
                    a.put("kiji_id", kiji_id);

                } else if (action_code.equals("11")
                        || action_code.equals("31")
                        || action_code.equals("34")
                        || action_code.equals("10")
                        || action_code.equals("18")
                        || action_code.equals("46")
                        || action_code.equals("75")
                        || action_code.equals("76")
                        || action_code.equals("77")
                        || action_code.equals("78")
                        || action_code.equals("79")
                        ) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("ori", ori);

                } else if (action_code.equals("5")) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("lid", lid);
                    a.put("lty", lty);
                    // For this code uschm is included only when it is non-empty. Code "55" below
                    // always includes it.
                    if (!uschm.equals(""))
                        a.put("uschm", uschm);

                } else if (action_code.equals("1")
                        || action_code.equals("2")
                        || action_code.equals("3")
                        ) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);
                    a.put("x", x);
                    a.put("y", y);
                    a.put("sc1", sc1);
                    a.put("sc2", sc2);

                } else if (action_code.equals("9")
                        || action_code.equals("43")
                        ) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);
                    a.put("kiji_id", kiji_id);


                } else if (action_code.equals("51")
                        || action_code.equals("52")
                        || action_code.equals("53")
                        || action_code.equals("54")
                        ) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);

                } else if (action_code.equals("66")) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);
                    a.put("scrap_page_lr", scrap_page_lr);
                    a.put("x1", x1);
                    a.put("y1", y1);
                    a.put("x2", x2);
                    a.put("y2", y2);

                } else if (action_code.equals("55")) {

                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("idx", idx);
                    a.put("kid", kid);
                    a.put("ori", ori);
                    a.put("kiji_id", kiji_id);
                    a.put("uschm", uschm);


                } else if (action_code.equals("95")) {

                    // This is the only branch that sends no page index; it adds the search query
                    // instead.
                    a.put("acd", action_code);
                    a.put("adt", adt);
                    a.put("ori", ori);
                    a.put("kiji_id", kiji_id);
                    a.put("query", query);
                } else { // 該当なし（項目定義なし）
                    // continue skips act.put, so unmatched codes add nothing to the array.
                    continue;
                }

                act.put(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return act;
    }

    /**
     * Groups app-action rows by their date column in ascending order. Each row is wrapped as an
     * "ope" entry holding the date under "odt" and the row's fields under "act".
     */
    public static JSONArray getActionRecords(Context context) {
        JSONArray ope = new JSONArray();
        AppDbHelper db = AppDbHelper.getInstance(context,
                "ad_data", null, 9);
        // The outer query lists the distinct dates. The inner query then fetches every row for
        // each date, so rows come out ordered by date.
        String[][] odt_values = db.queryToArray("SELECT " +
                "DISTINCT date " +
                " FROM tbl_app_action_data  " +
                "ORDER BY date;");
        if (odt_values == null) return ope;
        for (int i = 0; i < odt_values.length; i++) {
            String odt = odt_values[i][0];
            String[][] act_values = db.queryToArray(String.format("SELECT " +
                            "date, action_code, datetime, query, region, scale, " +
                            "kiji_id, share_app, view_id, " +
                            "uschm, ref, gamen_id, kiji_title, media, contet_date, version, page_index, men_id, tab_id, tab_index " +
                            " FROM tbl_app_action_data  " +
                            "WHERE date = '%s'  " +
                            "ORDER BY date;",
                    escapeSql(odt)));
            // A JSONException while filling act is swallowed, and the partly filled act is still
            // wrapped and added below.
            for (int j = 0; j < act_values.length; j++) {
                String date = act_values[j][0];
                String action_code = act_values[j][1];
                String adt = act_values[j][2];
                String query = act_values[j][3];
                String region = act_values[j][4];
                String scale = act_values[j][5];
                String kiji_id = act_values[j][6];
                String share_app = act_values[j][7];
                String view_id = act_values[j][8];
                String uschm = act_values[j][9];
                String ref = act_values[j][10];
                String gamen_id = act_values[j][11];
                String kiji_title = act_values[j][12];
                String md1 = act_values[j][13];
                String dt1 = act_values[j][14];
                String ver1 = act_values[j][15];
                String idx1 = act_values[j][16];
                String kid1 = act_values[j][17];
                String tab_id = act_values[j][18];
                String tab_idx = act_values[j][19];

                JSONObject act = new JSONObject();
                try {

                    act.put("acd", action_code);
                    act.put("adt", adt);
                    act.put("query", query);
                    act.put("region", region);
                    act.put("scale", scale);
                    act.put("kiji_id", kiji_id);
                    act.put("share_app", share_app);
                    act.put("vid", view_id);
                    act.put("uschm", uschm);
                    act.put("ref", ref);
                    act.put("did", gamen_id);
                    act.put("kiji_title", kiji_title);
                    act.put("md", md1);
                    act.put("dt", dt1);
                    act.put("ver", ver1);
                    act.put("idx", idx1);
                    act.put("kid", kid1);
                    act.put("tab_id", tab_id);
                    act.put("tab_idx", tab_idx);
                } catch (JSONException e) {
                }
                JSONObject op = new JSONObject();
                try {
                    op.put("odt", date);
                    op.put("act", act);
                    ope.put(op);
                } catch (JSONException e) {
                }
            }
        }
        return ope;
    }

    /**
     * Maps the SIM operator name, lowercased, to a carrier code by substring match, checked in a
     * fixed order. When there is no TelephonyManager, or the name matches none of the patterns,
     * the code is "0".
     */
    public static String getCarrierCode(Context context) {
        TelephonyManager tel = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = "";
        if (tel != null) sim = tel.getSimOperatorName();
        sim = sim.toLowerCase();
        if (sim.contains("docomo")) {
            return "1";
        } else if (sim.contains("kddi")) {
            return "2";
        } else if (sim.contains("softbank")) {
            return "3";
        } else if (sim.contains("emobile")) {
            return "4";
        } else {
            return "0";
        }
    }

    /**
     * Clears the log tables when the previous start time is more than one week before the current
     * start time. Example: last = T and now = T + 8 days clears the tables; now = T + 6 days keeps
     * them. last == 0 means there was no previous start, and nothing is cleared.
     */
    public static void clearIfExpired(Context context) {
        SharedPreferences sf = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        long last = sf.getLong("last_started_time", 0);
        long now = sf.getLong("now_started_time", 0);
        if (last + DateUtils.WEEK_IN_MILLIS < now && last != 0) {
            //１週間以上だったらログをすべて消す
            clearTables(context);
        }
    }

    /**
     * Reads the third-party id from the "setting" preferences and returns "-1" when it is missing,
     * null or empty. uploadLogs and getUserInfo therefore always get a non-empty string.
     */
    public static String getThirdUid(Context context) {
        String thirdUid = context.getSharedPreferences(
                "setting", Context.MODE_PRIVATE).getString("third_uid", "-1");
        if (thirdUid == null || thirdUid.equals("")) thirdUid = "-1";
        return thirdUid;
    }

    // SQLの文字列リテラルに埋め込む値のシングルクォートをエスケープする
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a '...' SQL literal; for example,
        // it's becomes it''s. A null input stays null, and String.format then prints it as the
        // text null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Payload format version, sent as log.ver in every upload.
     */
    private static final String VERSION = "3";
}
