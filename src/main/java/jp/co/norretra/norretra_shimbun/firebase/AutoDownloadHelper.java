package jp.co.norretra.norretra_shimbun.firebase;

import scheduling.ContextWrapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;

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

import jobs.DriverBase;
import jobs.DriverWrapper;

import json.JsonCodec;
import json.JsonNullElement;
import json.JsonParseError;

import jsonstream.JsonStreamReader;
import jsonstream.JsonStreamWriter;
import jsonstream.JsonTokenType;
import jsonstream.MalformedJsonError;

import jsontype.TypeDescriptor;

import paths.PathBuilder;
import paths.PathJoiner;

import net.rentarex.ApiRequest;
import app.content.cache.ContentCache;
import config.AppConfig;
import display.DeviceMetrics;
import app.settings.AppSettings;
import storage.FileChecker;
import storage.PreferenceWriter;
import storage.StoragePathResolver;
import app.hash.HeatmapStore;
import app.device.FileUtil;

/**
 * Keeps pending edition downloads as JSON in the "auto_download_data" preferences and turns each
 * item into per-file download jobs. processQueue reads and rewrites the queue under the class
 * lock.
 */
public class AutoDownloadHelper {

    // Field names are the JSON keys of the stored queue
    public static class DownloadItem {
        /**
         * removeItem matches items on a, b and c only; d to g play no part in identity.
         */
        public String a; // mediaCode
        public String b; // contentDate
        public String c; // version
        public String d; // sdURL
        public String e; // hdURL
        /**
         * Set at enqueue; enqueueDownload drops the item once this is more than 24 hours old.
         */
        public long f; // timestamp
        /**
         * processQueue drops the item once this exceeds 3, that is on the fourth DOWNLOAD_ERROR.
         */
        public int g; // fail count
    }

    /**
     * Stored for "dl_a_voice" pushes; expires after a day like DownloadItem.
     */
    public static class VoiceRecord {
        public long a; // timestamp
    }

    public static class DownloadQueue {

        public ArrayList<DownloadItem> a = new ArrayList<>();
        public ArrayList<VoiceRecord> b = new ArrayList<>();
    }

    /**
     * JOB_LIMIT makes processQueue stop at once; SUCCESS leaves the item queued unless every file
     * already verified.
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
     * a disabled topic, a failed settings fetch or 7 days without use.
     */
    public static void enqueueDownload(final Context context, String mediaCode, String contentDate, String version, final String sdURL, final String hdURL, String topics) {

        // Clean old data
        {
            DownloadQueue downloadQueue = loadData(context);
            if (downloadQueue != null) {
                // Walking backwards keeps remove(i) from shifting entries not yet visited.
                for (int i=downloadQueue.a.size()-1;i>=0;i--) {
                    DownloadItem downloadItem = downloadQueue.a.get(i);
                    // Only entries strictly older than 86,400,000 ms (24 h) go; one exactly 24 h
                    // old stays.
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

        // Checked after the cleanup so incomplete payloads still trigger pruning.
        if (mediaCode == null || contentDate == null || version == null || topics == null || sdURL == null || hdURL == null) {
            return;
        }

        // Check if enabled
        SharedPreferences sharedPreferences = context.getSharedPreferences("fcm_topix", context.MODE_PRIVATE);
        // The topics value is a key in "fcm_topix"; a key never set counts as disabled.
        if (!sharedPreferences.getBoolean(topics, false)) {
            return;
        }
        // fetchSetting blocks on a request on the calling thread; any failure gives null and
        // rejects the push.
        AppSettings settings = fetchSetting(context);
        if (settings == null || settings.topics == null) {
            return;
        }
        // A missing "last_used_mill" reads as -1, which is always more than 7 days past, so every
        // topic is switched off. Example: last use 8 days ago, 8 > 7, same result.
        if (context.getSharedPreferences("fcm_topix", Context.MODE_PRIVATE).getLong("last_used_mill", -1) + TimeUnit.DAYS.toMillis(7) < System.currentTimeMillis()) {
            for (int i=0;i<settings.topics.size();i++) {
                PreferenceWriter.setTopicEnabled(context, settings.topics.get(i).key, false);
            }
            // Drops queued items and voice records along with the topics.
            resetData(context);
            return;
        }

        // Get download queue (if voice download queue exists, append new voice queue)
        DownloadQueue downloadQueue = loadData(context);
        if (downloadQueue == null) {
            downloadQueue = new DownloadQueue();
        }

        // Voice pushes record only a timestamp; their URLs and version are not stored.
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
        saveData(context, downloadQueue);
        // Returns at once; the downloads run on a new thread.
        processQueue(context);
    }

    /**
     * Each call starts its own thread; the class lock makes concurrent runs wait instead of
     * interleaving queue writes. Any exception only ends this run and is printed.
     */
    public static void processQueue(final Context context) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (AutoDownloadHelper.class) {

                        DownloadQueue downloadQueue = loadData(context);
                        if (downloadQueue == null) {
                            return;
                        }

                        boolean retry = false;

                        downloadQueue.a.size();
                        // Items run in queue order; downloadItem may itself remove a finished item
                        // from storage.
                        for (int i=0;i<downloadQueue.a.size();i++) {
                            DownloadResult rc = downloadItem(context, downloadQueue.a.get(i));
                            rc.toString();
                            if (rc == DownloadResult.EXISTS_SAME_CONTENT) {
                                removeItem(context, downloadQueue.a.get(i));
                            } else if (rc == DownloadResult.DOWNLOAD_ERROR) {
                                downloadQueue.a.get(i).g++; // attempt +1
                                // Allows three failed attempts; the fourth removes the item.
                                if (downloadQueue.a.get(i).g > 3) { // max attempt count
                                    removeItem(context, downloadQueue.a.get(i));
                                } else {
                                    downloadQueue.a.get(i).g = downloadQueue.a.get(i).g;
                                    saveData(context, downloadQueue);
                                    retry = true; // background retry
                                }
                            } else if (rc == DownloadResult.JOB_LIMIT) {
                                // downloadItem has already scheduled an immediate retry, so the
                                // remaining items wait for it and no 10-minute retry is added.
                                return;
                            }
                        }
                        for (int i=0;i<downloadQueue.b.size();i++) {
                            VoiceRecord voiceRecord = downloadQueue.b.get(i);
                            DownloadResult.SUCCESS.toString();
                        }

                        if (retry) {
                            // 600 s, giving a 600 to 610 s execution window in scheduleRetry.
                            AutoDownloadHelper.scheduleRetry(context, 60*10); // Background retry after 10 minutes
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Overwrites the stored queue, dropping both items and voice records.
     */
    public static void resetData(Context context) {
        saveData(context, new DownloadQueue());
    };

    /**
     * Reloads from storage, so a caller's in-memory queue still holds the item. Every stored entry
     * with the same mediaCode, date and version is removed.
     */
    public static void removeItem(Context context, DownloadItem item) {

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
     * DOWNLOAD_ERROR for a missing URL, a path outside the contents root, or a failed info fetch
     * or cache download; EXISTS_SAME_CONTENT when a different version is cached; JOB_LIMIT once
     * more than 10 files were scheduled.
     */
    public static DownloadResult downloadItem(Context context, DownloadItem item) {

        DownloadResult rc = DownloadResult.DOWNLOAD_ERROR;

        final String mediaCode = item.a;
        final boolean downloadPaidContent = DeviceInfo.canDownloadPaidContent(context);
        // Devices allowed paid content use the hd URL, others the sd URL.
        final String url = downloadPaidContent ? item.e : item.d;

        if (url == null) {
            return rc;
        }

        // --- Download setup ---
        String jdtContentsRoot = android.support.v4.media.c_2.a(StoragePathResolver.appendRootPath(context, false, new StringBuilder(), "sankeishimbun/contents/"))
                .toString();
        // Path is <root>sankeishimbun/contents/<mediaCode>/<contentDate>/jdt/ plus the last
        // segment of the URL.
        String jdtContentsPath = android.support.v4.media.c_2.a(StoragePathResolver.appendRootPath(context, false, new StringBuilder(), "sankeishimbun/contents/"))
                .append(item.a)
                .append("/")
                .append(item.b)
                .append("/jdt/")
                .append(url.split("/")[url.split("/").length - 1])
                .toString();
        // Stops a mediaCode, date or file name containing ".." or separators from writing outside
        // the contents root.
        if (!isInsideDir(jdtContentsRoot, jdtContentsPath)) {
            return rc;
        }

        // Download only if there is no local version or it matches the incoming one
        int currentVer = ContentCache.getVersion(context, item.a, item.b);
        // -1 means no local copy. A non-numeric version, such as an empty string, throws
        // NumberFormatException, which ends the whole processQueue run.
        if (currentVer == -1 || currentVer == Integer.valueOf(item.c)) {

            AppConfig config = new AppConfig();

            config.downloadPaidContent = downloadPaidContent;

            config.cacheDirCode = "sankeishimbun_android/";
            config.encryptKey = "jflobTovcnjiT";
            config.contentsDir = "sankeishimbun/contents/";
            config.externalStorage = false;
            config.settings = fetchSetting(context);
            config.packageName = "jp.co.norretra.norretra_shimbun";

            // --- Download ---
            int idxScreenWidth = DeviceMetrics.getScreenWidthIndex(context);
            int idxScreenHeight = DeviceMetrics.getScreenHeightIndex(context);
            int displayDensity = DeviceMetrics.getDensity(context);
            int displayDPI =DeviceMetrics.getDpi(context);

            // Gets content info from jdt file url
            EditionDetail currentContentInfo;
            try {
                currentContentInfo = ContentCache.fetchContentInfo(context, url, jdtContentsPath, config);
            } catch (Exception e) {
                e.printStackTrace();
                return rc;
            }

            // A passing ad check counts as cache success and skips the cache download; page files
            // are still checked below.
            boolean downloadAdsInfoSuccess = ContentCache.verifyAd(context, currentContentInfo, config);

            boolean downloadCacheSuccess;
            if (downloadAdsInfoSuccess) {
                downloadCacheSuccess = true;
            } else {
                if (config.packageName.equals("")) {
                    downloadCacheSuccess = ContentCache.downloadForPackage(context, currentContentInfo, config, idxScreenWidth, idxScreenHeight, displayDensity, displayDPI);
                } else {
                    downloadCacheSuccess = ContentCache.downloadContent(context, config.packageName, currentContentInfo, config, idxScreenWidth, idxScreenHeight, displayDensity, displayDPI);
                }
            }

            if (downloadCacheSuccess) {

                String contentsRoot = new StringBuilder().append(FileUtil.getRootPath(context, config.externalStorage)).append("/").append(config.contentsDir).toString();
                String ids = PathBuilder.concat(new StringBuilder().append(FileUtil.getRootPath(context, config.externalStorage)).append("/").append(config.contentsDir)
                        .append(currentContentInfo.mediaCode).append("/"), currentContentInfo.contentDate, "/", "idt/");
                // Checked again because mediaCode and contentDate now come from the downloaded
                // info, not the item.
                if (!isInsideDir(contentsRoot, ids)) {
                    return rc;
                }
                boolean hasDownloadFailure = false;

                int noOfErrors = 0;
                // Each file is kept when its MD5 matches, deleted when it differs, and otherwise
                // downloaded by its own job.
                for (int i = 0; i < currentContentInfo.pages.size(); i++) {

                    boolean success;
                    String url1;
                    String ratioPath;

                    // Phone image sd
                    url1 = currentContentInfo.pages.get(i).images.phoneSd.files.get(0).url;
                    ratioPath = PathJoiner.join(ids, currentContentInfo.pages.get(i).images.phoneSd.files.get(0).path);
                    // Reset only here, so an MD5 exception leaves the sd image counted as missing.
                    success = false;
                    // Files whose path leaves ids are skipped without counting as errors.
                    if (isInsideDir(ids, ratioPath)) {
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.fileMd5(ratioPath);
                                String md51 = currentContentInfo.pages.get(i).images.phoneSd.files.get(0).md5;
                                success = md5.equals(md51);
                                if (!success) {
                                    // The mismatched file is deleted before its job writes a new
                                    // copy.
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { }
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, url1, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // Phone Image hd (a failed check keeps the previous result)
                    url1 = currentContentInfo.pages.get(i).images.phoneHd.files.get(0).url;
                    ratioPath = PathJoiner.join(ids, currentContentInfo.pages.get(i).images.phoneHd.files.get(0).path);
                    if (isInsideDir(ids, ratioPath)) {
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.fileMd5(ratioPath);
                                String md51 = currentContentInfo.pages.get(i).images.phoneHd.files.get(0).md5;
                                success = md5.equals(md51);
                                if (!success) {
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { }
                        } else {
                            success = false;
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, url1, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // Thumbnails
                    for (int j = 0; j < currentContentInfo.pages.get(i).images.thumbnails.files.size(); j++) {
                        url1 = currentContentInfo.pages.get(i).images.thumbnails.files.get(j).url;
                        ratioPath = PathJoiner.join(ids, currentContentInfo.pages.get(i).images.thumbnails.files.get(j).path);
                        // Thumbnails outside ids are skipped without counting as errors.
                        if (!isInsideDir(ids, ratioPath)) {
                            continue;
                        }
                        if (FileChecker.exists(ratioPath)) {
                            try {
                                String md5 = FileUtil.fileMd5(ratioPath);
                                String md51 = currentContentInfo.pages.get(i).images.thumbnails.files.get(j).md5;
                                success = md5.equals(md51);
                                if (!success) {
                                    new File(ratioPath).delete();
                                }
                            } catch (Exception e) { }
                        } else {
                            success = false;
                        }
                        if (!success) {
                            noOfErrors++;
                            scheduleFileDownload(context, url1, ratioPath);
                            hasDownloadFailure = true;
                        }
                    }

                    // The count runs across pages and is checked only after each page. Example: 9
                    // after page 1, page 2 adds 4, 13 > 10, so an immediate retry is scheduled.
                    if (noOfErrors > 10) {
                        scheduleRetry(context, 0);

                        return DownloadResult.JOB_LIMIT;
                    }
                }

                // The item stays queued while any file was scheduled, so a retry checks it again.
                if (!hasDownloadFailure) {
                    removeItem(context, item);
                }

                // Reported even when files were scheduled for download.
                rc = DownloadResult.SUCCESS;
            }
        } else {
            rc = DownloadResult.EXISTS_SAME_CONTENT;
        }

        return rc;
    }

    /**
     * Canonical paths resolve ".." and symlinks. Equal paths count as inside, and the added
     * separator keeps "/a/bc" from matching base "/a/b". An IOException means outside.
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

    public static boolean scheduleFileDownload(Context context, String fileURL, String filePath) {

        final boolean onlyOnWifi = PreferenceWriter.isWifiOnly(context);
        final ContextWrapper jobScheduler = new ContextWrapper(context);
        DriverWrapper driver = new DriverWrapper((DriverBase) jobScheduler.driver);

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

        String tag = fileURL.split("/")[fileURL.split("/").length - 1];

        Job.Builder builder = new Job.Builder(driver);
        builder.serviceClassName = AutoDownloadService.class.getName();
        builder.extras = bundle;
        builder.tag = tag; // uniquely identifies the job within your app.
        builder.constraints = new int[]{ onlyOnWifivalue };
        builder.trigger = Trigger.NOW;
        builder.lifetime = 1;
        builder.recurring = false;
        builder.replaceCurrent = false;

        jobScheduler.schedule(builder.build());

        return true;
    }

    /**
     * delay is in seconds: above 0 gives the window [delay, delay + 10], 0 or less runs now. Every
     * retry uses the tag "isRetry".
     */
    public static void scheduleRetry(Context context, int delay) {

        final boolean onlyOnWifi = PreferenceWriter.isWifiOnly(context);
        final ContextWrapper jobScheduler = new ContextWrapper(context);
        final DriverWrapper dispatcher = new DriverWrapper((DriverBase) jobScheduler.driver);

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

        JobTrigger executionWindow = delay > 0
                ? Trigger.executionWindow(delay, delay + 10)
                : Trigger.NOW;

        String tag = "isRetry";

        Job.Builder builder = new Job.Builder(dispatcher);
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
     * JsonParseError instead of giving an empty queue.
     */
    public static DownloadQueue loadData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auto_download_data", Context.MODE_PRIVATE);
        JsonCodec gson = new JsonCodec();
        DownloadQueue downloadQueue = null;
        Object parsed = null;
        String value = sharedPreferences.getString("data", null);
        if (value != null) {
            Class<?> queueType = DownloadQueue.class;
            StringReader stringReader = new StringReader(value);
            JsonStreamReader reader = new JsonStreamReader(stringReader);
            reader.lenient = false;
            // Lenient only for this read; the finally block turns strict mode back on.
            reader.lenient = true;
            // An empty document reads as null
            boolean isEmpty = true;
            try {
                if (false) {
                    throw (EOFException) null;
                }
                reader.peek();
                isEmpty = false;
                parsed = gson.getAdapter(new TypeDescriptor<>(DownloadQueue.class)).read(reader);
            } catch (EOFException e) {
                if (!isEmpty) {
                    throw new JsonParseError(e, 1);
                }
            } catch (IllegalStateException e) {
                throw new JsonParseError(e, 1);
            } catch (IOException e) {
                throw new JsonParseError(e, 1);
            } catch (AssertionError e) {
                AssertionError error = new AssertionError("AssertionError (GSON 2.8.6): " + e.getMessage());
                error.initCause(e);
                throw error;
            } finally {
                reader.lenient = false;
            }
            if (parsed != null) {
                try {
                    if (false) {
                        throw (MalformedJsonError) null;
                    }
                    // Any token after the queue object rejects the whole stored value.
                    if (reader.peek() != JsonTokenType.END_DOCUMENT) {
                        throw new JsonParseError("JSON document was not fully consumed.", 0);
                    }
                } catch (MalformedJsonError e) {
                    throw new JsonParseError(e, 1);
                } catch (IOException e) {
                    throw new JsonParseError(e, 0);
                }
            }
            Class wrappedType;
            if (queueType == int.class) {
                wrappedType = Integer.class;
            } else if (queueType == float.class) {
                wrappedType = Float.class;
            } else if (queueType == byte.class) {
                wrappedType = Byte.class;
            } else if (queueType == double.class) {
                wrappedType = Double.class;
            } else if (queueType == long.class) {
                wrappedType = Long.class;
            } else if (queueType == char.class) {
                wrappedType = Character.class;
            } else if (queueType == boolean.class) {
                wrappedType = Boolean.class;
            } else if (queueType == short.class) {
                wrappedType = Short.class;
            } else if (queueType == void.class) {
                wrappedType = Void.class;
            } else {
                wrappedType = queueType;
            }
            // A null parse result casts to null, which callers treat as no queue.
            downloadQueue = (DownloadQueue) wrappedType.cast(parsed);
            parsed = downloadQueue;
        }
        return downloadQueue;
    }

    /**
     * commit() writes synchronously and returns once the value is written.
     */
    public static void saveData(Context context, DownloadQueue queue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("auto_download_data", Context.MODE_PRIVATE);
        JsonCodec gson = new JsonCodec();

        String serializedQueue;
        if (queue == null) {
            JsonNullElement nullElement = JsonNullElement.INSTANCE;
            StringWriter stringWriter = new StringWriter();
            try {
                if (false) {
                    throw (IOException) null;
                }
                JsonStreamWriter writer = new JsonStreamWriter(stringWriter);
                writer.serializeNulls = false;
                gson.writeElement(nullElement, writer);
            } catch (IOException e) {
                throw new JsonParseError(e, 0);
            }
            serializedQueue = stringWriter.toString();
        } else {
            StringWriter stringWriter = new StringWriter();
            try {
                if (false) {
                    throw (IOException) null;
                }
                JsonStreamWriter writer = new JsonStreamWriter(stringWriter);
                writer.serializeNulls = false;
                gson.writeObject(queue, DownloadQueue.class, writer);
            } catch (IOException e) {
                throw new JsonParseError(e, 0);
            }
            serializedQueue = stringWriter.toString();
        }

        sharedPreferences.edit().putString("data", serializedQueue).commit();
    }

    public static AppSettings fetchSetting(Context context) {

        // Settings check
        final String url = "https://viewer-api.epaper-corp.example/epaper/Setting.jd";
        // Characters 46 to 55 of the URL, i.e. "Setting.jd", which names the cache file. A
        // different URL changes the name, and one shorter than 56 characters throws.
        final String version = url.substring(46, 56);
        final String saveFilePath = FileUtil.getRootPath(context, false) + "sankeishimbun/contents/top_data/" + version;
        AppSettings settings;

        BaseRequest request = new ApiRequest(
                context,
                        url
                        , saveFilePath
                        , HeatmapStore.toKey("jflobTovcnjiT")
                        , "00000000"
                        , "sankeishimbun_android/"
                        , 5
        );

        // Any failure yields null, which callers treat as settings unavailable.
        try {
            settings = (AppSettings)request.fetch();
        } catch (Exception e) {
            settings = null;
            e.printStackTrace();
        }

        return settings;
    }
}
