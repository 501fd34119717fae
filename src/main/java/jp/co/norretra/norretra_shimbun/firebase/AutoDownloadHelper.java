/*
 * Keeps a queue of pending edition downloads in SharedPreferences as Gson JSON and works through
 * it in the background. enqueueDownload prunes day-old entries, checks the topic switch, the
 * remote settings and recent use, then appends an item and starts processQueue. processQueue calls
 * downloadItem on a worker thread for each item and drops, counts or retries it by the result.
 * downloadItem fetches the edition info, checks each page image by MD5 and hands every missing or
 * mismatched file to a one-off job for AutoDownloadService, stopping the run once more than ten
 * files are pending. enqueueDownload and processQueue's worker both hold the class lock, so their
 * load-modify-save sequences on the stored queue do not interleave.
 */
package jp.co.norretra.norretra_shimbun.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.firebase.jobdispatcher.ValidationEnforcer;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import app.viewer.DeviceInfo;

import app.api.BaseRequest;
import app.api.EditionDetail;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import app.util.PathBuilder;

import net.rentarex.ApiRequest;
import app.attribute.UserInfo;
import app.content.cache.ContentCache;
import app.config.AppConfig;
import app.config.AppContainer;
import app.settings.AppSettings;
import app.device.FileChecker;
import app.prefs.PreferenceWriter;
import app.device.StoragePathResolver;
import app.hash.HeatmapStore;
import app.device.FileUtil;

public class AutoDownloadHelper {

    // The same values TopAct.initAppSettings puts into its AppConfig: this class can run before
    // TopAct (push or job while the app is not open), so it builds its own config from them.
    static final String ROOT_DIR = "newsviewer/";
    /**
     * Contents live under newsviewer/contents/. TOP_DATA_DIR sits under CONTENTS_DIR in
     * fetchSetting's cache path, and AD_DATA_DIR only goes into AppConfig.
     */
    static final String CONTENTS_DIR = ROOT_DIR + "contents/";
    static final String TOP_DATA_DIR = "top_data/";
    static final String AD_DATA_DIR = "ad_data/";
    /** User-Agent suffix of every request (TopAct's config.appName). */
    static final String USER_AGENT = "newsviewer_android/";
    /** Cipher key string; requests use HeatmapStore.decrementChars of it. */
    static final String KEY = "jflobTovcnjiT";
    /**
     * Only used as AppConfig.maxContents in downloadItem.
     */
    static final int KEEP_DAYS = 7;
    /** TopAct's config.settingsUrl, used when TopAct has not stored its config yet. */
    static final String SETTINGS_URL = "https://api.news-viewer.example/epaper/Setting.jd";

    // Field names are the JSON keys of the stored queue
    public static class DownloadItem {
        public String a; // mediaCode
        public String b; // contentDate
        public String c; // version
        public String d; // sdURL
        public String e; // hdURL
        public long f; // timestamp
        public int g; // fail count
    }

    /**
     * Holds only the time it was queued. enqueueDownload adds one per "dl_a_voice" request and
     * prunes it a day later.
     */
    public static class VoiceRecord {
        public long a; // timestamp
    }

    /**
     * Stored whole as one JSON string under the key "data". Field a holds the page downloads and
     * field b holds the voice records.
     */
    public static class DownloadQueue {

        public ArrayList<DownloadItem> a = new ArrayList<>();
        public ArrayList<VoiceRecord> b = new ArrayList<>();
    }

    /**
     * processQueue removes the item on EXISTS_SAME_CONTENT, counts a failure on DOWNLOAD_ERROR and
     * ends the run on JOB_LIMIT. Other values cause no action there.
     */
    public enum DownloadResult {
        SUCCESS,
        EXISTS_SAME_CONTENT,
        DOWNLOAD_ERROR,
        JOB_LIMIT,
        RETRY
    };

    /**
     * Always prunes day-old entries first, even when the request is then rejected for null fields,
     * a disabled topic, a failed settings fetch or 7 days without use. Holds the class lock, so a
     * running processQueue cannot save its older copy over the new item.
     */
    public static synchronized void enqueueDownload(final Context context, String mediaCode, String contentDate, String version, final String sdURL, final String hdURL, String topics) {

        // Clean old data
        {
            // Pruning loads and saves the queue at once, so it persists even if a check below
            // returns early. An entry goes once more than a day has passed since it was queued:
            // one queued 25 hours ago is dropped, one queued 23 hours ago stays.
            DownloadQueue downloadQueue = loadData(context);
            if (downloadQueue != null) {
                // Walks backwards so remove(i) does not shift the entries still to be visited.
                for (int i=downloadQueue.a.size()-1;i>=0;i--) {
                    DownloadItem downloadItem = downloadQueue.a.get(i);
                    if (downloadItem.f + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()) {
                        downloadQueue.a.remove(i);
                    }
                }
                for (int i=downloadQueue.b.size()-1;i>=0;i--) {
                    VoiceRecord voiceRecord = downloadQueue.b.get(i);
                    if (voiceRecord.a + TimeUnit.DAYS.toMillis(1) < System.currentTimeMillis()) {
                        downloadQueue.b.remove(i);
                    }
                }
                saveData(context, downloadQueue);
            }
        }

        // Any null field ends the call after pruning, with nothing queued.
        if (mediaCode == null || contentDate == null || version == null || topics == null || sdURL == null || hdURL == null) {
            return;
        }

        // Check if enabled
        SharedPreferences sharedPreferences = context.getSharedPreferences("fcm_topix", Context.MODE_PRIVATE);
        // The topic string is the key of a boolean switch in fcm_topix. An unknown topic reads as
        // false, and the push is ignored.
        if (!sharedPreferences.getBoolean(topics, false)) {
            return;
        }
        AppSettings settings = fetchSetting(context);
        if (settings == null || settings.firebaseDownTopics == null) {
            return;
        }
        // If last_used_mill was never written, -1 plus 7 days is far in the past, so the call
        // always ends here. Otherwise, once the stamp is more than 7 days old, every topic listed
        // in the settings is switched off through PreferenceWriter and the queue is emptied.
        if (context.getSharedPreferences("fcm_topix", Context.MODE_PRIVATE).getLong("last_used_mill", -1) + TimeUnit.DAYS.toMillis(7) < System.currentTimeMillis()) {
            for (int i=0;i<settings.firebaseDownTopics.size();i++) {
                PreferenceWriter.putBoolean(context, settings.firebaseDownTopics.get(i).code, false);
            }
            resetData(context);
            return;
        }

        // Get download queue (if voice download queue exists, append new voice queue)
        DownloadQueue downloadQueue = loadData(context);
        // A missing key, or a stored "null", starts a new empty queue.
        if (downloadQueue == null) {
            downloadQueue = new DownloadQueue();
        }

        // Only the "dl_a_voice" topic records a VoiceRecord. Every other topic queues a page
        // download with a zero fail count.
        if (!topics.equals("dl_a_voice")) {
            DownloadItem downloadItem = new DownloadItem();
            downloadItem.a = mediaCode; // mediaCode
            downloadItem.b = contentDate; // contentDate
            downloadItem.c = version; // version
            downloadItem.d = sdURL; // sdURL
            downloadItem.e = hdURL; // hdURL
            downloadItem.f = System.currentTimeMillis();
            downloadItem.g = 0; // attempt Counter
            downloadQueue.a.add(downloadItem);
        } else {
            VoiceRecord voiceRecord = new VoiceRecord();
            voiceRecord.a = System.currentTimeMillis();
            downloadQueue.b.add(voiceRecord);
        }
        // Called while this method still holds the class lock. The worker thread waits on the same
        // lock until this call returns, so it reads the item saved here.
        saveData(context, downloadQueue);
        processQueue(context);
    }

    public static void processQueue(final Context context) {

        // The worker thread keeps the caller from blocking on network and file work. Any exception
        // inside is printed and ends the run.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (AutoDownloadHelper.class) {

                        // The loop below walks this snapshot. removeItem and the fail-count update
                        // write to the stored queue, not to this list, so indices here stay stable
                        // for the whole run.
                        DownloadQueue downloadQueue = loadData(context);
                        if (downloadQueue == null) {
                            return;
                        }

                        boolean retry = false;

                        downloadQueue.a.size();
                        for (int i=0;i<downloadQueue.a.size();i++) {
                            DownloadResult rc = downloadItem(context, downloadQueue.a.get(i));
                            rc.toString();
                            if (rc == DownloadResult.EXISTS_SAME_CONTENT) {
                                removeItem(context, downloadQueue.a.get(i));
                            } else if (rc == DownloadResult.DOWNLOAD_ERROR) {
                                // g counts failed attempts. Failures 1 to 3 keep the item; on the
                                // fourth failure g becomes 4 and the item is removed.
                                downloadQueue.a.get(i).g++; // attempt +1
                                if (downloadQueue.a.get(i).g > 3) { // max attempt count
                                    removeItem(context, downloadQueue.a.get(i));
                                } else {
                                    // The count goes into the stored queue, which no longer holds
                                    // the items that this run has removed.
                                    DownloadQueue stored = loadData(context);
                                    // Every stored entry with the same media code, date and
                                    // version gets the count, so duplicates share it.
                                    for (DownloadItem item : stored.a) {
                                        if (item.a.equals(downloadQueue.a.get(i).a) && item.b.equals(downloadQueue.a.get(i).b) && item.c.equals(downloadQueue.a.get(i).c)) {
                                            item.g = downloadQueue.a.get(i).g;
                                        }
                                    }
                                    saveData(context, stored);
                                    retry = true; // background retry
                                }
                            } else if (rc == DownloadResult.JOB_LIMIT) {
                                // downloadItem has already scheduled an immediate retry job.
                                // Returning here skips the remaining items and the 10-minute
                                // retry.
                                return;
                            }
                        }
                        for (int i=0;i<downloadQueue.b.size();i++) {
                            VoiceRecord voiceRecord = downloadQueue.b.get(i);
                            DownloadResult.SUCCESS.toString();
                        }

                        if (retry) {
                            // 60*10 seconds gives scheduleRetry a window from 600 to 610 seconds
                            // after scheduling.
                            AutoDownloadHelper.scheduleRetry(context, 60*10); // Background retry after 10 minutes
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public static void resetData(Context context) {
        // Writes an empty queue rather than removing the key, so loadData then returns a queue
        // with no entries.
        saveData(context, new DownloadQueue());
    };

    public static void removeItem(Context context, DownloadItem item) {

        // Items are matched on media code, date and version, so every duplicate goes, not just
        // one. The fail count and timestamp play no part. The queue is reloaded before the change,
        // so other entries saved in the meantime are kept.
        if (item == null) return;

        DownloadQueue downloadQueue = loadData(context);
        for (Iterator<DownloadItem> iter = downloadQueue.a.listIterator(); iter.hasNext(); ) {

            DownloadItem i = iter.next();
            if (i.a.equals(item.a) && i.b.equals(item.b) && i.c.equals(item.c)) {
                iter.remove();
            }
        }
        saveData(context, downloadQueue);
    }

    /**
     * Checks one queued edition against local storage and schedules jobs for the page files that
     * are missing or corrupt. Returns DOWNLOAD_ERROR on any failed step, JOB_LIMIT when too many
     * files are pending, and SUCCESS once the checks ran.
     */
    public static DownloadResult downloadItem(Context context, DownloadItem item) {

        // Stays DOWNLOAD_ERROR on every early exit: no URL, a path outside the contents root, a
        // failed info fetch or a failed content download.
        DownloadResult rc = DownloadResult.DOWNLOAD_ERROR;

        final String mediaCode = item.a;
        // The high-quality setting (QualityConfigAct) picks the hd URL, otherwise the sd URL.
        final boolean highQuality = DeviceInfo.readHighQuality(context);
        final String url = highQuality ? item.e : item.d;

        if (url == null) {
            return rc;
        }

        // --- Download setup ---
        String jdtContentsRoot = StoragePathResolver.appendRootPath(context, false, new StringBuilder(), CONTENTS_DIR)
                .toString();
        // Path is <root>newsviewer/contents/<mediaCode>/<contentDate>/jdt/ plus the last segment
        // of the URL.
        String jdtContentsPath = StoragePathResolver.appendRootPath(context, false, new StringBuilder(), CONTENTS_DIR)
                .append(item.a)
                .append("/")
                .append(item.b)
                .append("/jdt/")
                .append(url.split("/")[url.split("/").length - 1])
                .toString();
        // The canonical-path check makes a media code or date that leads out of the contents root,
        // for example through "..", end with DOWNLOAD_ERROR.
        if (!isInsideDir(jdtContentsRoot, jdtContentsPath)) {
            return rc;
        }

        // Download only if there is no local version or it matches the incoming one
        int currentVer = ContentCache.getVersion(context, item.a, item.b);
        // item.c goes through Integer.valueOf, so a non-numeric version throws
        // NumberFormatException out to processQueue's catch. A stored version other than -1 that
        // differs from the item's gives EXISTS_SAME_CONTENT, and processQueue then removes the
        // item.
        if (currentVer == -1 || currentVer == Integer.valueOf(item.c)) {

            // Built from the class constants rather than read from the application. fetchSetting
            // runs again here, one blocking request for each item processed.
            AppConfig config = new AppConfig();

            config.highQuality = highQuality;

            config.useExternalStorage = false;
            config.rootDir = ROOT_DIR;
            config.topDataDir = TOP_DATA_DIR;
            config.contentsDir = CONTENTS_DIR;
            config.adDataDir = AD_DATA_DIR;
            config.key = KEY;
            config.zeroPadding = true;
            config.appName = USER_AGENT;
            config.maxContents = KEEP_DAYS;
            config.settingsUrl = settingsUrl(context);
            config.settings = fetchSetting(context);
            config.packageName = "jp.co.norretra.norretra_shimbun";

            // --- Download ---
            // User attributes sent with the ad request (age, sex, area, job), as HomeAct sends
            // them for its own downloads.
            int age = UserInfo.getBirthdayKey(context);
            int sex = UserInfo.getSex(context);
            int area = UserInfo.getAddress(context);
            int job = UserInfo.getJob(context);

            // Gets content info from jdt file url
            EditionDetail currentContentInfo;
            try {
                // Any exception here, from the network or from parsing, returns DOWNLOAD_ERROR,
                // which counts toward the item's failure limit.
                currentContentInfo = ContentCache.fetchContentInfo(context, url, jdtContentsPath, config);
            } catch (Exception e) {
                e.printStackTrace();
                return rc;
            }

            // When verifyAd returns true, no content download is made and the page files are
            // checked directly.
            boolean downloadAdsInfoSuccess = ContentCache.verifyAd(context, currentContentInfo, config);

            boolean downloadCacheSuccess;
            if (downloadAdsInfoSuccess) {
                downloadCacheSuccess = true;
            } else {
                if (config.packageName.equals("")) {
                    downloadCacheSuccess = ContentCache.downloadForPackage(context, currentContentInfo, config, age, sex, area, job);
                } else {
                    downloadCacheSuccess = ContentCache.downloadContent(context, config.packageName, currentContentInfo, config, age, sex, area, job);
                }
            }

            // A false result from either download leaves rc at DOWNLOAD_ERROR.
            if (downloadCacheSuccess) {

                // The storage path and contents dir are joined with "/" here, and ids ends in
                // <magazineCode>/<displayDate>/idt/.
                String contentsRoot = new StringBuilder().append(FileUtil.getStoragePath(context, config.useExternalStorage)).append("/").append(config.contentsDir).toString();
                String ids = PathBuilder.concat(new StringBuilder().append(FileUtil.getStoragePath(context, config.useExternalStorage)).append("/").append(config.contentsDir)
                        .append(currentContentInfo.magazineCode).append("/"), currentContentInfo.displayDate, "/", "idt/");
                // Checked again because magazineCode and displayDate now come from the downloaded
                // info, not the item.
                if (!isInsideDir(contentsRoot, ids)) {
                    return rc;
                }
                boolean hasDownloadFailure = false;

                int noOfErrors = 0;
                // noOfErrors is not reset per page, so the limit below counts bad files across all
                // pages checked so far in this edition.
                for (int i = 0; i < currentContentInfo.items.size(); i++) {

                    boolean success;
                    String fileUrl;
                    String ratioPath;

                    // Phone image sd (level 0: lowRes, one tile)
                    fileUrl = currentContentInfo.items.get(i).images.lowRes.variants.get(0).url;
                    ratioPath = ids + currentContentInfo.items.get(i).images.lowRes.variants.get(0).fileName;
                    // An MD5 exception leaves each image counted as missing.
                    success = false;
                    // An existing file is hashed and compared. On a mismatch it is deleted, so the
                    // scheduled job writes a new copy. Each missing or mismatched file becomes one
                    // download job.
                    if (isInsideDir(ids, ratioPath)) {
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.md5(ratioPath);
                                String expectedMd5 = currentContentInfo.items.get(i).images.lowRes.variants.get(0).md5Hash;
                                success = md5.equals(expectedMd5);
                                if (!success) {
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { }
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, fileUrl, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // Phone Image hd (level 1: midRes, one tile)
                    fileUrl = currentContentInfo.items.get(i).images.midRes.variants.get(0).url;
                    ratioPath = ids + currentContentInfo.items.get(i).images.midRes.variants.get(0).fileName;
                    if (isInsideDir(ids, ratioPath)) {
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.md5(ratioPath);
                                String expectedMd5 = currentContentInfo.items.get(i).images.midRes.variants.get(0).md5Hash;
                                success = md5.equals(expectedMd5);
                                if (!success) {
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { success = false; }
                        } else {
                            success = false;
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, fileUrl, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // Thumbnails (level 2: highRes, every tile)
                    for (int j = 0; j < currentContentInfo.items.get(i).images.highRes.variants.size(); j++) {
                        fileUrl = currentContentInfo.items.get(i).images.highRes.variants.get(j).url;
                        ratioPath = ids + currentContentInfo.items.get(i).images.highRes.variants.get(j).fileName;
                        if (!isInsideDir(ids, ratioPath)) {
                            continue;
                        }
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.md5(ratioPath);
                                String expectedMd5 = currentContentInfo.items.get(i).images.highRes.variants.get(j).md5Hash;
                                success = md5.equals(expectedMd5);
                                if (!success) {
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { success = false; }
                        } else {
                            success = false;
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, fileUrl, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // Checked after each page. For example, 4 bad files on page 1 and 7 on page 2
                    // make 11, so after page 2 an immediate retry job is scheduled and JOB_LIMIT
                    // stops the run; the 11 file jobs stay scheduled.
                    if (noOfErrors > 10) {
                        scheduleRetry(context, 0);

                        return DownloadResult.JOB_LIMIT;
                    }
                }

                // If any file is still pending, the item stays queued and SUCCESS is still
                // returned. processQueue takes no action on SUCCESS, so the item is checked again
                // on a later run.
                if (!hasDownloadFailure) {
                    removeItem(context, item);
                }

                rc = DownloadResult.SUCCESS;
            }
        } else {
            rc = DownloadResult.EXISTS_SAME_CONTENT;
        }

        return rc;
    }

    /**
     * Compares canonical paths, which resolves "." and "..". A separator is appended before the
     * prefix test, so /data/contents2 is not inside /data/contents while /data/contents/x is. The
     * base path itself also counts as inside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Schedules one job that passes the URL and target path to AutoDownloadService. Always returns
     * true, whatever schedule reports.
     */
    public static boolean scheduleFileDownload(Context context, String fileURL, String filePath) {

        final boolean onlyOnWifi = PreferenceWriter.isWifiOnly(context);
        final FirebaseJobDispatcher jobScheduler = new FirebaseJobDispatcher(context);
        ValidationEnforcer validator = new ValidationEnforcer(jobScheduler.driver);

        Bundle bundle = new Bundle();
        bundle.putString("fileURL", fileURL);
        bundle.putString("filePath", filePath);

        int onlyOnWifivalue;
        final int WIFI_ONLY = 1;
        final int ANY_NETWORK = 2;

        if (onlyOnWifi) {
            onlyOnWifivalue = WIFI_ONLY;
        } else {
            onlyOnWifivalue = ANY_NETWORK;
        }

        // The job tag is the URL's last path segment: a/b/p001.jpg gives p001.jpg.
        String tag = fileURL.split("/")[fileURL.split("/").length - 1];

        Job.Builder builder = new Job.Builder(validator);
        builder.serviceClassName = AutoDownloadService.class.getName();
        builder.extras = bundle;
        builder.tag = tag; // uniquely identifies the job within your app.
        // The value chosen from the Wi-Fi-only preference is the job's only constraint.
        builder.constraints = new int[]{ onlyOnWifivalue };
        builder.trigger = Trigger.NOW;
        builder.lifetime = 1;
        builder.recurring = false;
        builder.replaceCurrent = false;

        jobScheduler.schedule(builder.build());

        return true;
    }

    /**
     * Every retry job shares the tag "isRetry". Its isRetry extra makes AutoDownloadService run
     * processQueue instead of downloading one file.
     */
    public static void scheduleRetry(Context context, int delay) {

        final boolean onlyOnWifi = PreferenceWriter.isWifiOnly(context);
        final FirebaseJobDispatcher jobScheduler = new FirebaseJobDispatcher(context);
        final ValidationEnforcer validator = new ValidationEnforcer(jobScheduler.driver);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isRetry", true);

        int onlyOnWifivalue;
        final int WIFI_ONLY = 1;
        final int ANY_NETWORK = 2;

        if (onlyOnWifi) {
            onlyOnWifivalue = WIFI_ONLY;
        } else {
            onlyOnWifivalue = ANY_NETWORK;
        }

        // delay is in seconds: 600 gives a window from 600 to 610 seconds, and 0 or less runs as
        // soon as the constraint allows.
        JobTrigger executionWindow = delay > 0
                ? Trigger.executionWindow(delay, delay + 10)
                : Trigger.NOW;

        String tag = "isRetry";

        Job.Builder builder = new Job.Builder(validator);
        builder.serviceClassName = AutoDownloadService.class.getName();
        builder.extras = bundle;
        builder.tag = tag;
        builder.constraints = new int[]{ onlyOnWifivalue };
        builder.trigger = executionWindow;
        builder.lifetime = 1;
        builder.recurring = false;
        builder.replaceCurrent = false;

        jobScheduler.schedule(builder.build());
    }

    /**
     * Returns null when nothing is stored. Malformed JSON or trailing content throws
     * JsonSyntaxException/JsonIOException instead of giving an empty queue. (This is
     * Gson.fromJson(String, Class) written out.)
     */
    public static DownloadQueue loadData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auto_download_data", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        DownloadQueue downloadQueue = null;
        Object parsed = null;
        String value = sharedPreferences.getString("data", null);
        // Stored "" makes peek throw EOFException before isEmpty changes, so null is returned.
        // Stored "{" passes peek and then fails inside read, which becomes JsonSyntaxException.
        if (value != null) {
            StringReader stringReader = new StringReader(value);
            JsonReader reader = new JsonReader(stringReader);
            reader.setLenient(false);
            // Reading is lenient. The finally block restores strict mode before the
            // trailing-content check.
            reader.setLenient(true);
            // An empty document reads as null
            boolean isEmpty = true;
            try {
                reader.peek();
                isEmpty = false;
                parsed = gson.getAdapter(TypeToken.get(DownloadQueue.class)).read(reader);
            } catch (EOFException e) {
                if (!isEmpty) {
                    throw new JsonSyntaxException(e);
                }
            } catch (IllegalStateException e) {
                throw new JsonSyntaxException(e);
            } catch (IOException e) {
                throw new JsonSyntaxException(e);
            } catch (AssertionError e) {
                AssertionError error = new AssertionError("AssertionError (GSON 2.8.6): " + e.getMessage());
                error.initCause(e);
                throw error;
            } finally {
                reader.setLenient(false);
            }
            // A stored "null" or empty document leaves parsed null, skips this check and returns
            // null.
            if (parsed != null) {
                try {
                    // In strict mode any non-whitespace after the queue, for example a second {},
                    // raises MalformedJsonException, which is rethrown as JsonSyntaxException.
                    // Trailing whitespace passes.
                    if (reader.peek() != JsonToken.END_DOCUMENT) {
                        throw new JsonIOException("JSON document was not fully consumed.");
                    }
                } catch (MalformedJsonException e) {
                    throw new JsonSyntaxException(e);
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }
            }
            downloadQueue = DownloadQueue.class.cast(parsed);
        }
        return downloadQueue;
    }

    /**
     * commit() writes synchronously and returns once the value is written. A null queue is
     * stored as the JSON text "null", which loadData reads back as no queue.
     */
    public static void saveData(Context context, DownloadQueue queue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auto_download_data", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        // Null fields are left out. An item with a null d is written without a "d" key and reads
        // back with d null.
        writer.setSerializeNulls(false);
        // Gson reports a write failure as JsonIOException.
        if (queue == null) {
            gson.toJson(JsonNull.INSTANCE, writer);
        } else {
            gson.toJson(queue, DownloadQueue.class, writer);
        }
        String serializedQueue = stringWriter.toString();

        sharedPreferences.edit().putString("data", serializedQueue).commit();
    }

    /**
     * The Setting.jd URL: the one TopAct stored on the application when it has run, otherwise
     * the same literal TopAct uses.
     */
    static String settingsUrl(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof AppContainer) {
            AppConfig config = ((AppContainer) app).config;
            if (config != null && config.settingsUrl != null && !config.settingsUrl.isEmpty()) {
                return config.settingsUrl;
            }
        }
        return SETTINGS_URL;
    }

    /**
     * Blocking request for Setting.jd (ApiRequest kind 5), cached in the same file TopAct uses
     * (<root>newsviewer/contents/top_data/Setting.jd). Null on any failure.
     */
    public static AppSettings fetchSetting(Context context) {

        // Settings check
        final String url = settingsUrl(context);
        // The part after the last "/", i.e. "Setting.jd", names the cache file, as in TopAct.
        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        // The cache path is the storage path followed by CONTENTS_DIR, TOP_DATA_DIR and fileName,
        // joined with no separator added.
        final String saveFilePath = FileUtil.getStoragePath(context, false) + CONTENTS_DIR + TOP_DATA_DIR + fileName;
        AppSettings settings;

        BaseRequest request = new ApiRequest(
                context,
                        url
                        , saveFilePath
                        , HeatmapStore.decrementChars(KEY)
                        , "00000000"
                        , USER_AGENT
                        , 5
        );

        try {
            // A result that is not AppSettings throws ClassCastException, which the catch turns
            // into null like any other failure.
            settings = (AppSettings)request.load();
        } catch (Exception e) {
            settings = null;
            e.printStackTrace();
        }

        return settings;
    }
}
