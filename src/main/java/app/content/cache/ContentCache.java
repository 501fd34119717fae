/*
 * Caches one edition's page images under storage/contentsDir/magazineCode/displayDate/idt/ and
 * reports download progress. Each page has a low-res image, a mid-res image and 16 high-res tiles
 * in a 4x4 grid. The constructor fills per-page flag arrays by checking files against their MD5
 * hashes. buildTaskList turns unset flags into DownloadItem tasks, reportProgress queues them on
 * the viewer's content service, and the check methods re-verify single files as they arrive,
 * updating the same arrays. Static helpers load the edition info and the ad manifest, prepare
 * hotspot media files, and keep contents database rows and directories in step.
 */
package app.content.cache;

import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import app.ads.InterstitialAdConfig;
import app.api.BaseRequest;
import app.api.ContentListResponse;
import app.api.EditionDetail;
import app.api.HotspotLink;
import app.api.MediaListResponse;
import app.api.TypedRequest;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.hash.HeatmapStore;
import app.config.AppConfig;
import app.device.FileChecker;
import net.rentarex.ApiRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Map;

public class ContentCache
{
    public Context context;
    public ImageViewerAct viewer;
    /**
     * The edition whose items list is indexed by every flag array; each array's length equals
     * items.size() at load time.
     */
    public EditionDetail content;
    /**
     * Ends with "/", so "idt/" appends directly; several methods instead append "/idt/", and
     * java.io.File collapses the doubled separator.
     */
    public String basePath;
    /**
     * When true, paid items are counted and queued like free ones; when false, only items with
     * isPaid false are.
     */
    public boolean forceAll;

    /**
     * Expected file count from countItems: 18 per eligible item (low-res, mid-res and 16 tiles).
     */
    public int totalCount;
    /**
     * Set once, on the first reportProgress call where it is still 0, to the number of eligible
     * files already present at that point.
     */
    public int pendingCount;
    /**
     * Indexed [item][row * 4 + column]; true means the tile file exists and matched its MD5 when
     * last checked.
     */
    public boolean[][] thumbDone;
    public boolean[] secondaryDone;
    public boolean[] primaryDone;
    /**
     * True only when every item, paid or not, has its low-res image, its mid-res image and its
     * tile flag set.
     */
    public boolean complete;
    /**
     * Per item, set true by checkThumb once all 16 tile flags are true; loadThumbStates resets it
     * from disk.
     */
    public boolean[] allThumbsDone;

    public ContentCache(Context context, EditionDetail contentList, boolean forceAll, ImageViewerAct viewer, AppConfig config)
    {
        this.content = contentList;
        this.viewer = viewer;
        this.context = context;
        this.forceAll = forceAll;

        // build the storage path
        String storage = FileUtil.getStoragePath(context, config.useExternalStorage);
        // basePath ends with "/", so "idt/" can be appended directly. The result is
        // storage/contentsDir/magazineCode/displayDate/.
        storage += "/" + config.contentsDir + "/" + contentList.magazineCode + "/";
        basePath = storage + contentList.displayDate + "/";

        // Primary, secondary and thumb states must all be loaded before updateCompleteFlag, which
        // reads all three arrays; passing true verifies MD5s and deletes mismatched files.
        loadPrimaryStates(true, config);
        loadSecondaryStates(true, config);
        loadThumbStates(true, config);
        updateCompleteFlag();

        // The tmp path is storage + "/" + contentsDir + "tmp/"; File.delete removes only a file or
        // an empty directory.
        String tmpPath = FileUtil.getStoragePath(context, config.useExternalStorage) + "/";
        tmpPath += config.contentsDir + "tmp/";
        File file = new File(tmpPath);
        file.delete();
    }

    /**
     * Recomputes counts, then either marks the edition complete in the database or queues the
     * outstanding tasks; it returns true on every path, including when queuing throws.
     */
    public boolean reportProgress()
    {
        totalCount = countItems();
        DownloadItem[] items = buildTaskList();

        // Example: 10 free items give totalCount 180; if 30 tasks are outstanding, pendingCount
        // becomes 150. Later calls keep that value unless it was 0.
        if (pendingCount == 0)
        {
            pendingCount = totalCount - items.length;
        }

        // Completion is checked before the task list is used, so a complete edition is recorded in
        // the database even though nothing is queued.
        if (complete)
        {
            markCompleteInDb(context, content.magazineCode, content.version, content.date);
            return true;
        }

        if (items.length == 0)
        {
            return true;
        }

        // With no content service bound, nothing is queued, yet the call still reports success.
        if (viewer.contentService == null)
        {
            return true;
        }

        try
        {
            // The listener is set before any batch is queued, so events for the first batch reach
            // the viewer.
            viewer.contentService.setCallback(viewer.pageEventListener);
            
            int remaining = items.length;
            int batchSize = 300;
            // Example: 650 tasks give ceil(650 / 300) = 3 batches of 300, 300 and 50; remaining
            // caps the last batch.
            int batchCount = (int) Math.ceil((double) items.length / (double) batchSize);

            for (int i = 0; i < batchCount; i++)
            {
                int currentBatch = remaining;
                if (currentBatch >= batchSize)
                {
                    currentBatch = batchSize;
                }
                remaining -= currentBatch;

                DownloadItem[] batch = new DownloadItem[currentBatch];
                for (int j = 0; j < currentBatch; j++)
                {
                    // Batch i starts at offset i * 300, so the third batch reads items 600 to 649.
                    batch[j] = items[i * batchSize + j];
                }

                viewer.contentService.enqueue(batch);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds tasks per item in list order: the low-res image (kind 0), then the mid-res image
     * (kind 1), then the missing tiles in tile order (kind 2), so each item's files stay together.
     * An item is skipped when its flag is set, or when it is paid and forceAll is false.
     */
    public DownloadItem[] buildTaskList()
    {
        int count = content.items.size();
        ArrayList<DownloadItem> tasks = new ArrayList();
        DownloadItem task;

        for (int i = 0; i < count; i++)
        {
            // Resetting to null stops the previous item's tile task from being re-added by the
            // containment check that follows.
            task = null;
            if (!primaryDone[i] && (forceAll || !this.content.items.get(i).isPaid))
            {
                task = new DownloadItem();
                task.url = this.content.items.get(i).images.lowRes.variants.get(0).url;
                task.localPath = this.basePath + "/idt/" + this.content.items.get(i).images.lowRes.variants.get(0).fileName;
                task.index = i;
                task.column = 1;
                task.row = 1;
                task.kind = 0;
            }

            // A task is dropped when its canonical path leaves the idt directory, e.g. a fileName
            // containing "../".
            if (task != null && isInside(this.basePath + "/idt", task.localPath))
            {
                tasks.add(task);
            }

            if (!this.secondaryDone[i] && (forceAll || !this.content.items.get(i).isPaid))
            {
                task = new DownloadItem();
                task.url = this.content.items.get(i).images.midRes.variants.get(0).url;
                task.localPath = this.basePath + "/idt/" + this.content.items.get(i).images.midRes.variants.get(0).fileName;
                task.index = i;
                task.column = 1;
                task.row = 1;
                task.kind = 1;
                if (isInside(this.basePath + "/idt", task.localPath))
                {
                    tasks.add(task);
                }
            }

            ArrayList<DownloadItem> thumbList = new ArrayList();

            for (int j = 0; j < 16; j++)
            {
                if (!this.thumbDone[i][j] && (forceAll || !this.content.items.get(i).isPaid))
                {
                    task = new DownloadItem();
                    task.url = this.content.items.get(i).images.highRes.variants.get(j).url;
                    task.localPath = this.basePath + "/idt/" + this.content.items.get(i).images.highRes.variants.get(j).fileName;
                    task.index = i;
                    // Tile j maps to column j % 4 and row j / 4, so j = 6 gives column 2, row 1;
                    // checkThumb reverses this with row * 4 + column.
                    task.column = j % 4;
                    task.row = j / 4;
                    task.kind = 2;
                    if (isInside(this.basePath + "/idt", task.localPath))
                    {
                        thumbList.add(task);
                    }
                }
            }

            for (int j = 0; j < thumbList.size(); j++)
            {
                tasks.add(thumbList.get(j));
            }
        }

        DownloadItem[] result = new DownloadItem[tasks.size()];
        for (int i = 0; i < tasks.size(); i++)
        {
            result[i] = tasks.get(i);
        }

        return result;
    }

    /**
     * Stops at the first incomplete item. An empty item list leaves complete true.
     */
    public void updateCompleteFlag()
    {
        int size = content.items.size();
        boolean done = true;

        for (int i = 0; i < size; i++)
        {
            if (!primaryDone[i] || !secondaryDone[i] || !allThumbsDone[i])
            {
                done = false;
                break;
            }
        }

        complete = done;
    }

    /**
     * Three passes each add one per eligible item, the last pass sixteen times. Example: 5 free
     * and 3 paid items with forceAll false give 5 + 5 + 80 = 90.
     */
    public int countItems()
    {
        int done = 0;

        for (int i = 0; i < this.content.items.size(); i++)
        {
            if (forceAll || !this.content.items.get(i).isPaid)
                done += 1;
        }

        for (int i = 0; i < this.content.items.size(); i++)
        {
            if (forceAll || !this.content.items.get(i).isPaid)
                done += 1;
        }

        for (int i = 0; i < this.content.items.size(); i++)
        {
            for (int j = 0; j < 16; j++)
            {
                if (forceAll || !this.content.items.get(i).isPaid)
                    done += 1;
            }
        }

        return done;
    }

    /**
     * Returns false only when content is null, leaving the arrays as they were. Otherwise both
     * arrays are rebuilt from disk, reading tiles 0 to 15 of each item's highRes variants.
     */
    public boolean loadThumbStates(boolean checkMd5, AppConfig config)
    {
        if (content == null)
        {
            return false;
        }

        int itemCount = content.items.size();
        boolean[][] results = new boolean[itemCount][16];
        boolean[] allDone = new boolean[itemCount];

        for (int i = 0; i < itemCount; i++)
        {
            // allDone[i] starts true and is cleared only in the branch for a missing or
            // out-of-directory tile.
            allDone[i] = true;
            for (int j = 0; j < 16; j++)
            {
                String path = basePath + "idt/" + content.items.get(i).images.highRes.variants.get(j).fileName;
                File file = new File(path);
                if (!isInside(basePath + "idt", path) || !file.exists())
                {
                    results[i][j] = false;
                    allDone[i] = false;
                }
                else if (checkMd5)
                {
                    try
                    {
                        String checksum = content.items.get(i).images.highRes.variants.get(j).md5Hash;
                        // A hash mismatch or a hashing exception deletes the tile, so the next
                        // buildTaskList queues it again.
                        if (checksum.equals(FileUtil.md5(path)))
                        {
                            results[i][j] = true;
                        }
                        else
                        {
                            file.delete();
                            results[i][j] = false;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        file.delete();
                        results[i][j] = false;
                    }
                }
                else
                {
                    // With checkMd5 false, the file merely existing inside idt counts as done.
                    results[i][j] = true;
                }
            }
        }

        // The arrays are replaced whole, not merged, so flags set earlier by checkThumb are
        // overwritten.
        thumbDone = results;
        allThumbsDone = allDone;

        return true;
    }

    /**
     * Same scan as loadThumbStates for each item's single mid-res variant; a null content leaves
     * secondaryDone unassigned.
     */
    public void loadSecondaryStates(boolean checkMd5, AppConfig config)
    {
        if (content == null)
        {
            return;
        }

        int itemCount = content.items.size();
        boolean[] results = new boolean[itemCount];

        for (int i = 0; i < itemCount; i++)
        {
            String path = basePath + "idt/" + content.items.get(i).images.midRes.variants.get(0).fileName;
            File file = new File(path);
            if (!isInside(basePath + "idt", path) || !file.exists())
            {
                results[i] = false;
            }
            else if (checkMd5)
            {
                try
                {
                    String checksum = content.items.get(i).images.midRes.variants.get(0).md5Hash;
                    if (checksum.equals(FileUtil.md5(path)))
                    {
                        results[i] = true;
                    }
                    else
                    {
                        file.delete();
                        results[i] = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    file.delete();
                    results[i] = false;
                }
            }
            else
            {
                results[i] = true;
            }
        }

        secondaryDone = results;
    }

    /**
     * Synchronized because it writes shared arrays as downloads finish. Example: row 2, column 3
     * gives tile 11. Unlike the load methods, a mismatched tile is not deleted here.
     */
    public synchronized boolean checkThumb(int index, int row, int column, AppConfig config)
    {
        int position = row * 4 + column;
        String fileName = content.items.get(index).images.highRes.variants.get(position).fileName;
        String path = basePath + "idt/" + fileName;
        boolean exists = isInside(basePath + "idt", path) && new File(path).exists();
        boolean allDone = false;

        if (!exists)
        {
            thumbDone[index][position] = false;
        }
        else
        {
            String expected = content.items.get(index).images.highRes.variants.get(position).md5Hash;
            String actual = "";
            try
            {
                // If hashing throws, actual stays "" and the error is only printed.
                actual = FileUtil.md5(path);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            if (expected.equals(actual))
            {
                thumbDone[index][position] = true;
            }
            else
            {
                thumbDone[index][position] = false;
            }
        }

        // Scans all 16 flags of the item; allDone becomes true only if the loop passes tile 15
        // without finding a false flag.
        int j = 0;
        while (true)
        {
            if (j >= 16)
            {
                allDone = true;
                break;
            }
            if (!thumbDone[index][j])
            {
                break;
            }
            j++;
        }

        // This flag is only ever set here, never cleared; a later failed tile leaves it as it was.
        if (allDone)
        {
            allThumbsDone[index] = true;
        }

        return allDone;
    }

    /**
     * Verifies one mid-res file after download. It uses FileChecker.isValid rather than a bare
     * existence test, and deletes a file whose hash does not match so it can be fetched again.
     * Returns true only on a match.
     */
    public boolean checkSecondary(int index, AppConfig config)
    {
        String fileName = content.items.get(index).images.midRes.variants.get(0).fileName;
        String path = basePath + "idt/" + fileName;

        if (!isInside(basePath + "idt", path) || !FileChecker.isValid(path))
        {
            secondaryDone[index] = false;
            return false;
        }

        String expected = content.items.get(index).images.midRes.variants.get(0).md5Hash;
        String actual = "";
        try
        {
            actual = FileUtil.md5(path);
        }
        catch (Exception e)
        {
            // a failed hash counts as a mismatch
        }

        if (expected.equals(actual))
        {
            secondaryDone[index] = true;
            return true;
        }

        secondaryDone[index] = false;
        new File(path).delete();
        return false;
    }

    /**
     * Same as checkSecondary, for the item's low-res image and primaryDone.
     */
    public boolean checkPrimary(int index, AppConfig config)
    {
        String fileName = content.items.get(index).images.lowRes.variants.get(0).fileName;
        String path = basePath + "idt/" + fileName;

        if (!isInside(basePath + "idt", path) || !FileChecker.isValid(path))
        {
            primaryDone[index] = false;
            return false;
        }

        String expected = content.items.get(index).images.lowRes.variants.get(0).md5Hash;
        String actual = "";
        try
        {
            actual = FileUtil.md5(path);
        }
        catch (Exception e)
        {
            // a failed hash counts as a mismatch
        }

        if (expected.equals(actual))
        {
            primaryDone[index] = true;
            return true;
        }

        primaryDone[index] = false;
        new File(path).delete();
        return false;
    }

    /**
     * Same scan as loadSecondaryStates, for the low-res image. Here a hashing exception deletes
     * the file without printing.
     */
    public void loadPrimaryStates(boolean checkMd5, AppConfig config)
    {
        if (content == null)
        {
            return;
        }

        int itemCount = content.items.size();
        boolean[] results = new boolean[itemCount];

        for (int i = 0; i < itemCount; i++)
        {
            // build the full path
            String path = basePath + "idt/" + content.items.get(i).images.lowRes.variants.get(0).fileName;
            File file = new File(path);
            if (!isInside(basePath + "idt", path) || !file.exists())
            {
                results[i] = false;
            }
            else if (checkMd5)
            {
                try
                {
                    String expected = content.items.get(i).images.lowRes.variants.get(0).md5Hash;
                    if (expected.equals(FileUtil.md5(path)))
                    {
                        results[i] = true;
                    }
                    else
                    {
                        results[i] = false;
                        file.delete();
                    }
                }
                catch (Exception e)
                {
                    file.delete();
                    results[i] = false;
                }
            }
            else
            {
                results[i] = true;
            }
        }

        primaryDone = results;
    }

    /**
     * Downloads the item's JSON to localPath + "_tmp", copies it into place, and then updates the
     * contents row for mediaCode and contentDate. Returns false when offline or when the download
     * or copy fails; the database is not touched in those cases.
     */
    public static boolean moveDownloadedFile(Context context, MediaListResponse.MediaItem item, AppConfig config)
    {
        if (!HttpUtil.isNetworkConnected(context))
        {
            return false;
        }

        String remoteUrl = item.getJsonPath(config.highQuality);
        String localPath = item.getLocalJsonPath(config.highQuality);
        String tmpPath = localPath + "_tmp";

        try
        {
            FileUtil.downloadFile(context, remoteUrl, tmpPath, config.appName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        File tmpFile = new File(tmpPath);
        File destFile = new File(localPath);
        // The parent directory is created first, because FileOutputStream cannot create missing
        // directories.
        File parentDir = new File(destFile.getParent());
        if (!parentDir.exists())
        {
            parentDir.mkdirs();
        }

        boolean success = true;
        try
        {
            FileChannel src = new FileInputStream(tmpFile).getChannel();
            FileChannel dst = new FileOutputStream(destFile).getChannel();

            // One transferTo call copies the file; the temporary file is deleted only after both
            // channels close without error.
            src.transferTo(0L, src.size(), dst);

            src.close();
            dst.close();
            tmpFile.delete();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }

        if (!success)
        {
            return false;
        }

        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);

        String update = "UPDATE tbl_contents_info SET no_contents_version = '%s', cd_contents_id = '%s' ,pt_contents_json_file = '%s', pt_contents_json_url = '%s' WHERE cd_media = '%s' AND  dt_ymd_publish = '%s'";
        // Each value passes through escapeSql before being placed inside the quoted literals of
        // the UPDATE.
        String sql = String.format(update, escapeSql(item.contentVersion), escapeSql(item.contentId), escapeSql(item.getLocalJsonPath(config.highQuality)), escapeSql(item.getJsonPath(config.highQuality)), escapeSql(item.mediaCode), escapeSql(item.contentDate));
        db.execute(sql);
        return true;
    }

    public static boolean downloadForPackage(Context context, EditionDetail contentList, AppConfig config, int age, int sex, int area, int job)
    {
        // Uses the app's own package name for the ad request.
        return downloadContent(context, context.getPackageName(), contentList, config, age, sex, area, job);
    }

    /**
     * Steps run in a fixed order: prepare hotspot media, download the ad manifest, fetch the
     * article JSON if it is missing, then load the back-number list. Returns false on a null
     * edition, a null manifest or a failed JSON download; the list response is not inspected.
     */
    public static boolean downloadContent(Context context, String packageName, EditionDetail contentList, AppConfig config, int age, int sex, int area, int job)
    {
        if (!validateEntries(context, contentList, config))
        {
            return false;
        }

        // get ad manifest
        InterstitialAdConfig manifest = loadManifest(context, packageName, contentList, true, config, age, sex, area, job);
        if (manifest == null)
        {
            return false;
        }

        // get json file
        boolean ok = true;
        // The article index is fetched only when the edition has items and a
        // URL is given, and only when no valid copy exists yet.
        if (contentList.items.size() != 0 && !contentList.articleIndexUrl.equals(""))
        {
            String jsonPath = getJsonPath(context, contentList, config);
            if (!FileChecker.isValid(jsonPath))
            {
                // download json file
                try
                {
                    FileUtil.downloadFile(context, contentList.articleIndexUrl, jsonPath, config.appName);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ok = false;
                }
            }
        }

        if (!ok)
        {
            return false;
        }

        String mediaCode = contentList.magazineCode;
        String contentUrl = config.settings.backnumberUrl;
        // The output file is named after the URL's last segment, so ".../list/back.json" gives
        // "back.json".
        String filename = contentUrl.substring(contentUrl.lastIndexOf("/") + 1, contentUrl.length());
        String outPath = FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + mediaCode + "/" + filename;
        // The key is derived from config.key via HeatmapStore.decrementChars.
        ApiRequest request = new ApiRequest(context, contentUrl, outPath, HeatmapStore.decrementChars(config.key), "00000000", config.appName, mediaCode, false);
        ContentListResponse response = (ContentListResponse) request.load();

        return true;
    }

    /**
     * Offline readiness check. Returns true only when the ad file exists and, for a non-empty
     * edition, the first page's mid-res image and the article JSON are valid. An empty edition
     * passes once the ad file is found. A null midRes or variants list on the first page returns
     * false.
     */
    public static boolean verifyAd(Context context, EditionDetail contentList, AppConfig config)
    {
        // validate list
        if (!validateEntries(context, contentList, config))
        {
            return false;
        }

        String adUrl = config.settings.adUrl;
        String adFilename = adUrl.substring(adUrl.lastIndexOf("/") + 1, adUrl.length());
        String adPath = FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + contentList.magazineCode + "/" + contentList.displayDate + "/ad_data/" + adFilename;

        if (!FileChecker.isValid(adPath))
        {
            return false;
        }

        if (contentList.items.size() == 0)
        {
            return true;
        }

        EditionDetail.PageEntry item = contentList.items.get(0);
        EditionDetail.ImageVariant variant = item.images.midRes;

        if (variant != null && variant.variants != null)
        {
            String path = FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + contentList.magazineCode + "/";
            path = path + contentList.displayDate + "/" + "idt/";

            if (!FileChecker.isValid(path + variant.variants.get(0).fileName))
            {
                return false;
            }

            if (!FileChecker.isValid(getJsonPath(context, contentList, config)))
            {
                return false;
            }

            String mediaCode = contentList.magazineCode;

            // load remote content list
            try
            {
                String contentUrl = config.settings.backnumberUrl;

                String filename = contentUrl.substring(contentUrl.lastIndexOf("/") + 1, contentUrl.length());
                String outPath = FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + mediaCode + "/" + filename;
                ApiRequest request = new ApiRequest(context, contentUrl, outPath, HeatmapStore.decrementChars(config.key), "00000000", config.appName, mediaCode, false);
                // The cached list is parsed but not used, and any failure here is ignored, so it
                // cannot change the result.
                ContentListResponse response = (ContentListResponse) request.parseCached();
            }
            catch (Exception e)
            {
            }

            return true;
        }

        return false;
    }

    /**
     * With download true the manifest is fetched, old files are cleaned and ad files are
     * downloaded; with false, only the cached manifest is parsed and paths are assigned. Returns
     * null if the request throws or yields nothing.
     */
    public static InterstitialAdConfig loadManifest(Context context, String packageName, EditionDetail contentList, boolean download, AppConfig config, int age, int sex, int area, int job)
    {
        String adUrl = config.settings.adUrl;
        String adFilename = adUrl.substring(adUrl.lastIndexOf("/") + 1, adUrl.length());
        String adPath = FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + contentList.magazineCode + "/" + contentList.displayDate + "/ad_data/" + adFilename;
        long now = System.currentTimeMillis();
        BaseRequest request = new ApiRequest(context, adUrl, adPath, "", "00000000", "", contentList.categoryCode, contentList.magazineCode, contentList.date, packageName, age, sex, area, job, false, now);

        InterstitialAdConfig manifest;
        try
        {
            manifest = (InterstitialAdConfig) (download ? request.load() : request.parseCached());
        }
        catch (Exception e)
        {
            return null;
        }

        if (manifest == null)
        {
            return null;
        }

        // build the directory path
        String storage = FileUtil.getStoragePath(context, config.useExternalStorage);
        String dirPath = storage + config.contentsDir + config.adDataDir;

        manifest.localDir = dirPath;

        // iterate entries
        for (String key : manifest.adUnits.keySet())
        {
            InterstitialAdConfig.AdUnit entry = manifest.adUnits.get(key);
            if (entry == null) continue;

            // build variant name
            String variant = key + "_" + entry.campaignId + "_" + entry.endInterval;
            String filePath;

            if (entry.adType.equals("1"))
            {
                filePath = dirPath + (variant + ".idt");
            }
            else if (entry.adType.equals("2"))
            {
                filePath = dirPath + (variant + ".hzt");
            }
            else
            {
                filePath = dirPath + (variant + ".mdt");
            }

            entry.localPath = filePath;

            // add a local file path to hotspots of type 9, 10 and 11
            for (int i = 0; i < entry.links.size(); i++)
            {
                HotspotLink extra = entry.links.get(i);

                if (extra.type.equals(String.valueOf(11)) || extra.type.equals(String.valueOf(10)) || extra.type.equals(String.valueOf(9)))
                {
                    String localPath = dirPath + variant + "_" + i + ".xpd";
                    // Link parameters become {url, local path}; the third link of that unit gets
                    // variant + "_2.xpd". The download loop below reads the path from
                    // parameters[1].
                    extra.parameters = new String[]{extra.parameters[0], localPath};
                }
            }
        }

        // Cache-only callers get the paths without any cleanup, preference pruning or network
        // traffic.
        if (!download)
        {
            return manifest;
        }

        // delete cached files older than a week
        String dirPath2 = manifest.localDir;
        if (dirPath2 != null && !dirPath2.equals(""))
        {
            File dir = new File(manifest.localDir);
            if (dir.isDirectory())
            {
                String[] children = dir.list();

                for (String name : children)
                {
                    // localDir is dirPath used as a prefix, so dirPath must end with a separator
                    // for this join to name the child.
                    File file = new File(manifest.localDir + name);
                    // Files last modified more than a week ago are deleted.
                    long cutoff = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;

                    if (file.lastModified() < cutoff)
                    {
                        file.delete();
                    }
                }
            }
        }

        // clean expired entries
        SharedPreferences prefs = context.getSharedPreferences("ad_expire", Context.MODE_PRIVATE);
        Map<String, ?> entries = prefs.getAll();

        for (Map.Entry<String, ?> entry : entries.entrySet())
        {
            String variant = entry.getKey();
            // Each stored value is read as a long with default 0, and removed once that time has
            // passed. Removing a key from prefs does not change the entries map being iterated,
            // because getAll returns its own map.
            long tm = prefs.getLong(variant, 0L);

            if (tm < System.currentTimeMillis())
            {
                prefs.edit().remove(variant).commit();
            }
        }

        // download ad files
        boolean online = HttpUtil.isNetworkConnected(context);
        if (online)
        {
            for (String key : manifest.adUnits.keySet())
            {
                InterstitialAdConfig.AdUnit entry = manifest.adUnits.get(key);
                if (entry == null) continue;

                // Only units with adType "1" download anything; other types get a path but no
                // download.
                if (!entry.adType.equals("3"))
                {
                    if (entry.adType.equals("1"))
                    {
                        File file = new File(entry.localPath);

                        // An existing image file is kept, so a unit's image is downloaded at most
                        // once while the file remains.
                        if (!file.exists() && isInside(manifest.localDir, entry.localPath))
                        {
                            try
                            {
                                FileUtil.downloadFile(context, entry.url, entry.localPath, config.appName);
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        // download hotspot files
                        for (int i = 0; i < entry.links.size(); i++)
                        {
                            HotspotLink extra = entry.links.get(i);

                            if (extra.type.equals(String.valueOf(11)) || extra.type.equals(String.valueOf(10)) || extra.type.equals(String.valueOf(9)))
                            {
                                String videoUrl = extra.parameters[0];
                                String localPath = extra.parameters[1];

                                if (!FileChecker.isValid(localPath))
                                {
                                    if (isInside(manifest.localDir, localPath) && HttpUtil.isNetworkConnected(context))
                                    {
                                        try
                                        {
                                            FileUtil.downloadFile(context, videoUrl, localPath, config.appName);
                                            // A successful download skips the reset below. An
                                            // offline device, a path outside localDir or a failed
                                            // download turns the hotspot into type "0".
                                            continue;
                                        }
                                        catch (Exception ex)
                                        {
                                        }
                                    }

                                    extra.type = String.valueOf(0);
                                }
                            }
                        }
                    }
                }
            }
        }

        return manifest;
    }

    /**
     * Loads the edition info with CacheSession attached as the database listener. On failure it
     * deletes the partial outPath and rethrows. It then removes older stored versions and trims
     * the media's cached editions.
     */
    public static EditionDetail fetchContentInfo(Context context, String origin, String outPath, AppConfig config)
    {
        BaseRequest request = new TypedRequest(context, origin, outPath, HeatmapStore.decrementChars(config.key), "00000000", config.appName);
        request.dbListener = new CacheSession(context, config.useExternalStorage, config.contentsDir, config);

        EditionDetail result = null;

        try
        {
            result = (EditionDetail) request.load();
        }
        catch (Exception e)
        {
            File file = new File(outPath);
            if (file.exists())
            {
                file.delete();
            }
            throw e;
        }

        if (result != null)
        {
            String magazineCode = result.magazineCode;
            String latestVersion = result.version;
            String latestDate = result.date;

            // Deletes every stored version below the latest for the same date. Example: version
            // "3" checks 0, 1 and 2. isItemValid also drops records whose index file is invalid.
            for (int i = 0; i < Integer.parseInt(latestVersion); i++)
            {
                if (isItemValid(context, magazineCode, String.valueOf(i), latestDate))
                {
                    deleteItem(context, magazineCode, String.valueOf(i), latestDate);
                }
            }

            // Limit number of cached contents of this media
            ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
            db.getAllRecords();
            String where = "SELECT * FROM tbl_contents_info WHERE cd_media = '%s'";
            String query = String.format(where, escapeSql(magazineCode));

            ContentRecord[] records = db.toRecords(db.rawQuery(query));
            int count = records.length;

            // Keeps the record with the greatest publishDate, found by string comparison (the
            // earliest such record wins ties). Other records are deleted in array order until the
            // count falls to maxContents. Example: 5 records with a limit of 3 deletes the first
            // two non-newest records.
            if (count > config.maxContents)
            {
                int newestIndex = 0;
                String newestDate = "00000000";
                for (int i = 0; i < records.length; i++)
                {
                    if (records[i].publishDate.compareTo(newestDate) > 0)
                    {
                        newestIndex = i;
                        newestDate = records[i].publishDate;
                    }
                }

                for (int i = 0; i < records.length; i++)
                {
                    if (i != newestIndex)
                    {
                        deleteItem(context, magazineCode, String.valueOf(records[i].version), records[i].publishDate);
                        count -= 1;

                        if (count <= config.maxContents)
                        {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns every row of the media that shares the greatest dt_ymd_publish, so the result can
     * hold several versions or be empty.
     */
    public static ContentRecord[] findLatestRecords(Context context, String mediaCode)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        String where = "SELECT * FROM tbl_contents_info WHERE cd_media = '%s' AND dt_ymd_publish = (SELECT MAX(dt_ymd_publish) from tbl_contents_info WHERE cd_media = '%s')";
        String query = String.format(where, escapeSql(mediaCode), escapeSql(mediaCode));
        return db.toRecords(db.rawQuery(query));
    }

    /**
     * Returns -1 when there is no record, or when the first record's index file is invalid; in
     * that case the record and the file at contentPath are also deleted. Otherwise it returns the
     * first record's version as an int.
     */
    public static int getVersion(Context context, String magazineCode, String publishDate)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        ContentRecord[] records = db.findByDate(magazineCode, publishDate);

        if (records != null)
        {
            if (records.length == 0)
            {
                return -1;
            }

            if (!FileChecker.isValid(records[0].indexPath))
            {
                db.deleteRecord(magazineCode, publishDate);
                if (new File(records[0].contentPath).exists())
                {
                    File file = new File(records[0].contentPath);
                    file.delete();
                }

                return -1;
            }
            else
            {
                return Integer.parseInt(records[0].version);
            }
        }
        else
        {
            return -1;
        }
    }

    /**
     * The version is parsed and written with %d, so a non-numeric version throws
     * NumberFormatException before any SQL runs.
     */
    public static void markCompleteInDb(Context context, String magazineCode, String version, String publishDate)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        String where = "UPDATE tbl_contents_info SET cd_file_comp = 1 WHERE cd_media = '%s' AND no_contents_version = '%d' AND dt_ymd_publish = '%s'";
        String query = String.format(where, escapeSql(magazineCode), Integer.parseInt(version), escapeSql(publishDate));
        db.execute(query);
    }

    // true when path resolves to a location below dir
    private static boolean isInside(String dir, String path)
    {
        // Canonical paths resolve ".." and symbolic links before comparison. Requiring a separator
        // after base rejects siblings sharing a prefix, e.g. "/a/idt2/x" is not inside "/a/idt",
        // and dir itself is not inside itself.
        try
        {
            String base = new File(dir).getCanonicalPath();
            return new File(path).getCanonicalPath().startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(Object value)
    {
        // Example: O'Neil becomes O''Neil. A null value stays null, which String.format writes as
        // the text null.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * An empty version looks up by media and date only. Returns true only when the first matching
     * record's index file is valid. An invalid one deletes the record (keyed by media and date, so
     * every version of that date) and the file at contentPath.
     */
    public static boolean isItemValid(Context context, String magazineCode, String version, String publishDate)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        ContentRecord[] records;

        if (version.equals(""))
        {
            records = db.findByDate(magazineCode, publishDate);
        }
        else
        {
            records = db.findRecords(magazineCode, version, publishDate);
        }

        if (records != null)
        {
            if (records.length == 0)
            {
                return false;
            }

            if (!FileChecker.isValid(records[0].indexPath))
            {
                db.deleteRecord(magazineCode, publishDate);
                if (new File(records[0].contentPath).exists())
                {
                    File file = new File(records[0].contentPath);
                    file.delete();
                }

                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Removes the contents record, the edition directory at contentPath and the viewer info for
     * this media and date. The record is looked up by version, but the deletes are keyed by media
     * and date only.
     */
    public static void deleteItem(Context context, String mediaCode, String version, String dateCode)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        ContentRecord[] records = db.findRecords(mediaCode, version, dateCode);

        if (records.length == 0)
        {
            return;
        }

        String dir = records[0].contentPath;
        db.deleteRecord(mediaCode, dateCode);

        FileUtil.deleteRecursively(dir);

        ViewerDatabase viewerDb = new ViewerDatabase(context);
        viewerDb.removeInfo(mediaCode, dateCode);
    }

    /**
     * Clears every contents record, then the directories under contentsDir, then all rows of
     * tbl_kiji_info in the viewer database.
     */
    public static void deleteAllContents(Context context, AppConfig config)
    {
        ContentsDatabase db = new ContentsDatabase(context, "contents_db", null);
        ContentRecord[] records = db.getAllRecords();

        if (records.length == 0)
        {
            return;
        }

        // delete all records one by one
        for (int i = 0; i < records.length; i++)
        {
            ContentRecord entry = records[i];

            db.deleteRecord(entry.mediaCode, entry.publishDate);
        }

        // delete contents directories, excluding "tmp", "top_data" and "top_thumb"
        String storage = FileUtil.getStoragePath(context, config.useExternalStorage);
        String path = storage + config.contentsDir;
        File parentDir = new File(path);

        File[] children = parentDir.listFiles();
        for (File child : children)
        {
            String name = child.getName();
            // These three directories survive the wipe; every other child of contentsDir is deleted
            // recursively.
            if (!(name.equals("tmp")) && !(name.equals("top_data")) && !(name.equals("top_thumb")))
            {
                FileUtil.deleteRecursively(child.getPath());
            }
        }

        ViewerDatabase viewerDb = new ViewerDatabase(context);
        viewerDb.execute("DELETE FROM tbl_kiji_info;");
    }

    public static String getJsonPath(Context context, EditionDetail contentList, AppConfig config)
    {
        String basePath = FileUtil.getStoragePath(context, config.useExternalStorage) + "/" + config.contentsDir + "/" + contentList.magazineCode + "/";
        basePath = basePath + contentList.displayDate + "/" + "jdt/";
        // The JSON file name is the last segment of articleIndexUrl, stored under
        // displayDate/jdt/.
        String[] parts = contentList.articleIndexUrl.split("/");
        basePath = basePath + parts[parts.length - 1];
        return basePath;
    }

    /**
     * Prepares each page hotspot's media before viewing; it returns false only for a null edition.
     * An unparseable type, missing parameters, a bad URL or a file that cannot be obtained sets
     * the type to "0". Types other than 8 to 11 are left untouched.
     */
    public static boolean validateEntries(Context context, EditionDetail contentList, AppConfig config)
    {
        if (contentList == null)
        {
            return false;
        }

        for (int i = 0; i < contentList.items.size(); i++)
        {
            for (int j = 0; j < contentList.items.get(i).links.size(); j++)
            {
                HotspotLink asset = contentList.items.get(i).links.get(j);

                int type;
                try
                {
                    type = Integer.parseInt(asset.type);
                }
                catch (Exception e)
                {
                    asset.type = String.valueOf(0);
                    continue;
                }

                switch (type)
                {
                    case 8:
                    case 9:
                    case 10:
                    {
                        String[] params = asset.parameters;
                        if (params == null || params.length == 0)
                        {
                            asset.type = String.valueOf(0);
                            break;
                        }

                        String encUrl = params[0];
                        String oldName;
                        String filename;
                        try
                        {
                            oldName = encUrl.split("/")[encUrl.split("/").length - 1];
                            // Every "mp3" in the last URL segment becomes "dat", so "a1.mp3" gives
                            // "a1.dat" and "mp3clip.mp3" gives "datclip.dat".
                            filename = encUrl.split("/")[encUrl.split("/").length - 1].replace("mp3", "dat");
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            asset.type = String.valueOf(0);
                            break;
                        }

                        if (filename.equals(""))
                        {
                            asset.type = String.valueOf(0);
                            break;
                        }

                        // rename a file stored under its old name to the .dat name
                        String dir = FileUtil.getStoragePath(context, config.useExternalStorage) + "/" + config.contentsDir + "/" + contentList.magazineCode + "/" + contentList.displayDate + "/idt//";
                        String filePath = dir + filename;
                        // A file saved under the URL's own name is renamed to the .dat name, so it
                        // is not downloaded again.
                        if (!oldName.equals(filename))
                        {
                            if (new File(dir + oldName).exists())
                            {
                                new File(dir + oldName).renameTo(new File(filePath));
                            }
                        }

                        // verify media file
                        if (!FileChecker.isValid(filePath))
                        {
                            if (HttpUtil.isNetworkConnected(context))
                            {
                                try
                                {
                                    // A successful download keeps the hotspot's type; only a
                                    // thrown exception, or being offline, sets it to "0".
                                    FileUtil.downloadFile(context, encUrl, filePath, config.appName);
                                }
                                catch (Exception e)
                                {
                                    asset.type = String.valueOf(0);
                                }
                            }
                            else
                            {
                                asset.type = String.valueOf(0);
                            }
                        }

                        break;
                    }
                    // Type 11 only checks that the URL has a usable last segment; nothing is
                    // downloaded or renamed here.
                    case 11:
                    {
                        String[] params = asset.parameters;
                        if (params == null || params.length == 0)
                        {
                            asset.type = String.valueOf(0);
                            break;
                        }

                        String encUrl = params[0];
                        try
                        {
                            String filename = encUrl.split("/")[encUrl.split("/").length - 1];
                            if (filename.equals(""))
                            {
                                asset.type = String.valueOf(0);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            asset.type = String.valueOf(0);
                        }
                        break;
                    }
                }
            }
        }

        return true;
    }
}
