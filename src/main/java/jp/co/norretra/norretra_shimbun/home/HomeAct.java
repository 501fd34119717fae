/*
 * Runs the home screen, which shows a grid of media tiles and a headline ticker built from a
 * downloaded media list, plus a locked right-hand drawer menu. Refreshes start in onResume: the
 * subscription purchases are checked first when the config lists product ids, and then a
 * HomeLoadTask runs on a worker thread. refreshTopData reloads the list into mediaList and prunes
 * old thumbnails, and refreshLayout turns mediaList into gridItems, sizes the tiles and acts on a
 * pending launch link. Tapping a tile either opens an external or web link or calls openItem.
 * openItem stores the item in mediaItem and runs openMediaTask on a worker thread, which fetches
 * or checks the content before it starts ImageViewerAct. Worker threads reach the UI through the
 * handler inherited from BaseActivity.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.Purchase;

import app.ad.log.AdLogUploader;
import app.ad.log.AppDbHelper;
import app.api.EditionDetail;
import app.api.LinkParams;
import app.api.MediaListRequest;
import app.api.MediaListResponse;
import app.attribute.UserInfo;
import app.dialog.AlertCallback;
import app.base.BaseActivity;
import app.base.ImageLoader;
import app.topix.TopixDownloadChecker;
import app.billing.BillingManager;
import app.billing.PurchaseAckTask;
import app.billing.PurchaseStorage;
import androidx.collection.LruCache;
import app.config.AppConfig;
import app.config.AppContainer;
import app.content.cache.ContentCache;
import app.hash.HeatmapStore;
import app.home.helpers.AdDataSaveTask;
import app.home.helpers.ContentDownloadTask;
import app.home.helpers.DeleteContentDataTask;
import app.home.helpers.TermsTextListener;
import app.home.helpers.SendAttributesListener;
import app.home.helpers.HomeKeyListener;
import app.home.helpers.NotifyLoadFailedTask;
import app.home.helpers.HideLayoutsTask;
import app.home.helpers.ToastTask;
import app.viewer2.AgreementPrefs;
import app.viewer2.BitmapCache;
import app.home.helpers.MailUtil;
import app.base.HomeThumbnailCache;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.device.IntentUtil;
import app.device.ScreenUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.co.norretra.norretra_shimbun.FontFitTextView;
import jp.co.norretra.norretra_shimbun.MyApplication;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.WebSiteAct;
import jp.co.norretra.norretra_shimbun.scrap.ScrapListAct;
import jp.co.norretra.norretra_shimbun.top.TopAct;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import jp.renrerel.viewer.menu.MenuView;
import jp.renrerel.viewer.viewer.AdminSetting;
import jp.renrerel.viewer.viewer.HeadLineView;

/**
 * Much of the state is in public fields, because helper tasks and static methods get this activity
 * passed in and work on it directly. Several methods skip their UI work when the inherited handler
 * is null.
 */
public class HomeAct extends BaseActivity {

    public static final int NONE = 0;

    /**
     * The media list now on screen. refreshTopData replaces it, and onCreate restores it from the
     * saved state under "baitaiApiData".
     */
    public MediaListResponse mediaList;
    /**
     * Set from the resources in onResume. onConfigurationChanged compares against it so that only
     * an orientation change rebuilds the layout. refreshLayout reads it to choose the column rule.
     */
    public int orientation;
    /**
     * The link taken from the "urlscheme" launch extra in onCreate. refreshLayout handles it and
     * sets it back to null, so each link acts only once.
     */
    public String urlScheme = null;

    // 新聞タイル表示用
    public GridAdapter gridAdapter;
    public NonScrollableGridView gridView;
    /**
     * Stays 3 until refreshLayout works out the real count from the screen size and orientation.
     */
    public int numColumns = 3;
    /**
     * Stays 0 until the first refreshLayout. The landscape column formula reads the value left
     * from the previous layout, before this one is recomputed.
     */
    public int gridItemWidth;
    public int gridItemHeight;
    public ImageLoader imageLoader = null;
    public HomeThumbnailCache bitmapCache = null;
    public AppConfig appConfig;
    /**
     * The item that openMediaTask works on. openItem sets it just before it starts the worker
     * thread.
     */
    public MediaListResponse.MediaItem mediaItem;
    /**
     * Both overlays consume every touch (see onCreate), so while one is visible the tiles beneath
     * cannot be tapped. itemProgress is the spinner of the tile tapped last.
     */
    public FrameLayout frontView = null;
    public FrameLayout progressView = null;
    public FrameLayout itemProgress = null;
    public HeadLineView headLineView;
    /**
     * Headlines copied from mediaList by refreshLayout and read by the UI-thread runnable that
     * refills the ticker.
     */
    public ArrayList<HeadLineItem> headLineItems;
    /**
     * Time of the last accepted tile tap, used for the 500 ms tap guard in onCreate.
     */
    public long lastClickTime;

    // サイドメニュー
    public MenuView menuView;
    public DrawerLayout drawerLayout;
    /**
     * Kept in step with the drawer by the menu key, the toolbar button and menu selection. The
     * drawer is not opened or closed anywhere without it.
     */
    public boolean menuOpened = false;

    /**
     * onCreate hands this same list to GridAdapter. refreshLayout later points the field at a
     * fresh list and copies that list into the adapter.
     */
    public ArrayList<GridItem> gridItems = new ArrayList<>();
    /**
     * Only refreshTopData sets this, to true. Nothing in this class sets it back to false.
     */
    public boolean gridDataChanged = false;

    // JSON取得
    public Runnable openMediaTask = new Runnable() {
        @Override
        public void run() {
            EditionDetail content;
            boolean deleteJson = false;
            boolean networkConnected = HttpUtil.isNetworkConnected(getApplicationContext());

            // Ad logs are pruned and uploaded on every open, before connectivity picks the branch
            // below.
            AdLogUploader.clearIfExpired(getApplicationContext());

            AdLogUploader.uploadLogs(getApplicationContext(), appConfig);

            // -1 is treated as "no stored copy" for this mediaCode and contentDate. With no
            // network, -1 gives the offline error.
            int downloadedVersion = ContentCache.getVersion(getApplicationContext(), mediaItem.mediaCode, mediaItem.contentDate);
            if (networkConnected) {
                // 新しい版がある場合は保存済みのデータを入れ替える
                if (downloadedVersion != -1 && downloadedVersion < Integer.parseInt(mediaItem.contentVersion)) {
                    if (!ContentCache.moveDownloadedFile(getApplicationContext(), mediaItem, appConfig)) {
                        notifyLoadFailed(HomeAct.this);
                        showDownloadError();
                        return;
                    }
                    deleteJson = true;
                }
                try {
                    // Both the remote and the local JSON paths are picked by
                    // appConfig.highQuality, so the quality setting decides which edition is
                    // fetched.
                    content = ContentCache.fetchContentInfo(getApplicationContext(), mediaItem.getJsonPath(appConfig.highQuality), mediaItem.getLocalJsonPath(appConfig.highQuality), appConfig);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoadFailed(HomeAct.this);
                    showDownloadError();
                    return;
                }
                // The old JSON is removed only after the new info has been fetched, using the path
                // built from that fresh content.
                if (deleteJson) {
                    File file = new File(ContentCache.getJsonPath(getApplicationContext(), content, appConfig));
                    if (file.exists()) {
                        file.delete();
                    }
                }
                int uiBirthday = UserInfo.getBirthdayKey(getApplicationContext());
                int uiSex = UserInfo.getSex(getApplicationContext());
                int uiAddress = UserInfo.getAddress(getApplicationContext());
                int uiJob = UserInfo.getJob(getApplicationContext());
                boolean downloadResult;
                // An empty packageName selects downloadForPackage. Any other value is passed to
                // downloadContent. Both receive the reader's stored birthday, sex, address and job
                // values.
                if (appConfig.packageName.equals("")) {
                    downloadResult = ContentCache.downloadForPackage(getApplicationContext(), content, appConfig, uiBirthday, uiSex, uiAddress, uiJob);
                } else {
                    downloadResult = ContentCache.downloadContent(getApplicationContext(), appConfig.packageName, content, appConfig, uiBirthday, uiSex, uiAddress, uiJob);
                }
                if (!downloadResult) {
                    notifyLoadFailed(HomeAct.this);
                    showDownloadError();
                    return;
                }
            } else if (downloadedVersion == -1) {
                notifyLoadFailed(HomeAct.this);
                showOfflineError();
                return;
            } else {
                try {
                    content = ContentCache.fetchContentInfo(getApplicationContext(), mediaItem.getJsonPath(appConfig.highQuality), mediaItem.getLocalJsonPath(appConfig.highQuality), appConfig);
                } catch (Exception e3) {
                    notifyLoadFailed(HomeAct.this);
                    showDownloadError();
                    return;
                }
                if (!ContentCache.verifyAd(getApplicationContext(), content, appConfig)) {
                    notifyLoadFailed(HomeAct.this);
                    showOfflineError();
                    return;
                }
            }
            String message = mediaItem.message;
            // The viewer gets the content JSON location, the back-number, scrap and free flags,
            // the full media item and index -1.
            final Intent intent = new Intent(HomeAct.this, ImageViewerAct.class);
            intent.putExtra("contentJsonUrl", content.contentJsonUrl);
            intent.putExtra("contentJsonFilePath", content.contentJsonFilePath);
            intent.putExtra("isSingleMedia", false);
            intent.putExtra("hasBacknumber", mediaItem.backNumber);
            intent.putExtra("canScrapMedia", mediaItem.scrapEnabled);
            intent.putExtra("scrapType", mediaItem.scrapType);
            intent.putExtra("isFreeMedia", !mediaItem.isPaid);
            intent.putExtra("index", -1);
            // The top of the visible display frame is passed as the status bar height, so a frame
            // top of 63 px becomes 63.0f.
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            intent.putExtra("statusBarHeight", (float) frame.top);
            intent.putExtra("media_data", mediaItem);
            // A non-empty media message is shown first, and only its negative button opens the
            // viewer. The positive button does nothing, so the item is simply not opened.
            if (!message.equals("") && handler != null) {
                showMessageDialog(" ", message, getString(R.string.home_newspaper_mediamessage_dialog_button), new AlertCallback() {
                    @Override
                    public void onNegativeClick() {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                        // NotifyLoadFailedTask is posted 500 ms after the viewer is started, on every path
                        // that opens it.
                        handler.postDelayed(new NotifyLoadFailedTask(HomeAct.this), 500L);
                    }

                    @Override
                    public void onPositiveClick() {
                    }
                });
                // Returning here keeps the direct start below from opening the viewer a second
                // time.
                return;
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
            handler.postDelayed(new NotifyLoadFailedTask(HomeAct.this), 500L);
        }
    };

    // サイドメニュー
    public MenuView.OnMenuItemSelectedListener menuListener = new MenuView.OnMenuItemSelectedListener() {
        @Override
        public void onMenuItemSelected(int menuId) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
            menuOpened = false;
            Intent intent;
            switch (menuId) {
                case 4:
                    try {
                        // When no mail app can take the intent, the ActivityNotFoundException is
                        // turned into a short toast posted through the handler. Without a handler
                        // nothing is shown.
                        MailUtil.launch(getApplicationContext(), HomeAct.this);
                    } catch (ActivityNotFoundException e) {
                        Handler handler1 = handler;
                        if (handler1 != null) {
                            handler1.post(new ToastTask(HomeAct.this, HomeAct.this, "メールアプリがインストールされていません。", Toast.LENGTH_SHORT));
                        }
                    }
                    return;
                case 6:
                    // Screen type 6 is logged as screen id "30" by logScreenView. The scrap list
                    // is then opened with the same slide animation as the other screens.
                    logScreenView(6);
                    System.gc();
                    intent = new Intent(getApplicationContext(), ScrapListAct.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 9:
                    logScreenView(1);
                    String agreementUrl = appConfig.settings.agreeTextUrl;
                    // The saved file name is the last path segment of the terms URL, so
                    // ".../docs/terms.txt" gives "terms.txt", stored under rootDir + "tmp/".
                    String filename = agreementUrl.substring(agreementUrl.lastIndexOf("/") + 1, agreementUrl.length());
                    AgreementPrefs.sendAgreement(getApplicationContext(), appConfig.settings.agreeTextUrl, FileUtil.getStoragePath(getApplicationContext(), false) + appConfig.rootDir + "tmp/" + filename, appConfig.key, "00000000", appConfig.appName, new TermsTextListener(HomeAct.this));
                    return;
                case 10:
                    // The progress overlay also swallows touches, so nothing can be tapped while
                    // the deletion runs on its own thread.
                    HomeAct.this.showProgress();
                    new Thread(new DeleteContentDataTask(HomeAct.this)).start();
                    return;
                case 11:
                    startActivity(new Intent(getApplicationContext(), QualityConfigAct.class));
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 12:
                    startActivity(new Intent(getApplicationContext(), PushTopixConfigAct.class));
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 13:
                    logScreenView(9);
                    startActivity(new Intent(getApplicationContext(), ViewerConfigAct.class));
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 14:
                    UserInfo.showAttributeDialog(HomeAct.this, new SendAttributesListener(HomeAct.this));
                    return;
                case 16:
                    intent = new Intent(getApplicationContext(), HelpWebAct.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 17:
                    intent = new Intent(getApplicationContext(), HowtoImagePagerAct.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 33:
                    logScreenView(5);
                    intent = new Intent(getApplicationContext(), ThisAppAct.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
                    return;
                case 34:
                    // The only menu target opened without a transition animation.
                    startActivity(new Intent(getApplicationContext(), AdminSetting.class));
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * An inner class, because getView reads the activity's tile size, bitmapCache and imageLoader.
     * The resource id passed to super is 0 because getView inflates layoutResId itself.
     */
    public class GridAdapter extends ArrayAdapter<GridItem> {
        public LayoutInflater inflater;
        public int layoutResId;

        public GridAdapter(Context context, int layoutResId, ArrayList<GridItem> items) {
            super(context, 0, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = layoutResId;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            GridViewHolder holder;
            // Tile and badge sizes are set only when a view is inflated. Recycled views keep the
            // sizes and the holder they were built with.
            if (v == null) {
                v = this.inflater.inflate(this.layoutResId, parent, false);
                holder = new GridViewHolder();
                holder.nameText = (FontFitTextView) v.findViewById(R.id.home_grid_medianame_text);
                holder.thumbImage = (ImageView) v.findViewById(R.id.home_grid_thumbimage);
                holder.progress = (FrameLayout) v.findViewById(R.id.home_grid_progress);
                ((FrameLayout) v.findViewById(R.id.home_grid_thumb_root)).setLayoutParams(new LinearLayout.LayoutParams(gridItemWidth, gridItemHeight));
                // The thumbnail draws with a software layer.
                holder.thumbImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                holder.tagImage = (ImageView) v.findViewById(R.id.home_grid_tasukiimage);
                holder.tagBase = (RelativeLayout) v.findViewById(R.id.home_grid_tasukiimage_base);
                holder.tagBase.setLayoutParams(new FrameLayout.LayoutParams(gridItemWidth, gridItemHeight));
                // The badge sits in the tile's bottom-right corner.
                holder.tagBase.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                // The badge is a square one third of the tile width. For example, a 432 px tile
                // gets a 144 × 144 badge.
                holder.tagImage.setLayoutParams(new RelativeLayout.LayoutParams(gridItemWidth / 3, gridItemWidth / 3));
                v.setTag(holder);
            } else {
                holder = (GridViewHolder) v.getTag();
            }

            GridItem item = getItem(position);
            // A recycled tile may still show the spinner from an earlier tap, so each bind hides
            // it.
            holder.progress.setVisibility(View.INVISIBLE);
            if (item.name != null && !item.name.equals("")) {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(item.name);
            } else {
                holder.nameText.setVisibility(View.INVISIBLE);
            }
            // The memory cache is keyed by thumbnailUrl, while the in-flight task is matched by
            // localThumbPath.
            Bitmap bitmapTmp = bitmapCache.cache.get(item.thumbnailUrl);
            // A memory-cache hit is shown at once, and no load task is started or checked.
            if (bitmapTmp != null) {
                holder.thumbImage.setImageBitmap(bitmapTmp);
            } else {
                ImageLoader loader = imageLoader;
                if (loader != null) {
                    String thumbPath = item.localThumbPath;
                    String imgUrl = item.thumbnailUrl;
                    ImageView showThumb = holder.thumbImage;
                    // The placeholder is decoded on each cache miss, even when the running task is
                    // kept.
                    Bitmap loadingBitmap = BitmapFactory.decodeResource(HomeAct.this.getResources(), R.drawable.loading);
                    ImageLoader.LoadTask task = ImageLoader.getLoadTask(showThumb);
                    boolean needLoad = true;
                    // If this ImageView already has a task for the same localThumbPath, it is left
                    // running. A task for a different id is cancelled, so a recycled tile does not
                    // show the old image.
                    if (task != null) {
                        if (task.localPath != null && task.localPath.equals(thumbPath)) {
                            needLoad = false;
                        } else {
                            task.cancel(true);
                        }
                    }
                    // 同じ画像を読み込み中でなければ新しく読み込む
                    if (needLoad) {
                        // The placeholder drawable is built around the new task. The next bind
                        // reads the task back from the same ImageView through getLoadTask.
                        ImageLoader.LoadTask newTask = loader.new LoadTask(showThumb);
                        showThumb.setImageDrawable(new ImageLoader.LoadDrawable(loader.context.getResources(), loadingBitmap, newTask));
                        // Loads run on the shared thread pool so several tiles can load at once.
                        // The parameters are the local path first, then the URL.
                        newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{thumbPath, imgUrl});
                    }
                }
            }
            // Free media get the free badge and paid media get the paid badge. A paid item whose
            // status check returns 10 has its badge cleared and hidden, and returns early.
            if (item.media.isPaid) {
                if (TopixDownloadChecker.checkStatus(getApplicationContext(), item.media.mediaCode, appConfig) == 10) {
                    holder.tagImage.setImageDrawable(null);
                    holder.tagImage.setVisibility(View.GONE);
                    return v;
                }
                holder.tagImage.setImageResource(R.drawable.paid_content);
            } else {
                holder.tagImage.setImageResource(R.drawable.free_content);
            }
            holder.tagImage.setVisibility(View.VISIBLE);
            return v;
        }
    }

    /**
     * Holds the views of one tile so that a recycled view does not have to look them up again.
     */
    public static class GridViewHolder {
        public FontFitTextView nameText;
        public ImageView thumbImage;
        public ImageView tagImage;
        public RelativeLayout tagBase;
        public FrameLayout progress;
    }

    /**
     * One tile: its caption, the local and remote thumbnail locations, and the media item that a
     * tap acts on.
     */
    public static class GridItem {
        public String name;
        public String localThumbPath;
        public String thumbnailUrl;
        public MediaListResponse.MediaItem media;
    }

    public static class HeadLineItem {
        public String title;
        public String mediaCode;

        public HeadLineItem() {
        }
    }

    /** 見出しのタップで開く紙面を探すためのリスナー（HeadLineItemClickListener） */
    public static class HeadLineHandler implements HeadLineView.HeadLineListener {
        public final HomeAct home;

        public HeadLineHandler(HomeAct home) {
            this.home = home;
        }
    }

    public interface ActionCallback {
        void onFailure();

        void onSuccess();

        void onCancel();
    }

    /**
     * The same HomeLoadTask that onResume starts directly when there are no product ids. Here it
     * is used after each of the three billing outcomes.
     */
    public static void startBackgroundRefresh(HomeAct homeAct) {
        new Thread(new HomeLoadTask(homeAct)).start();
    }

    // 媒体一覧を取得し直し、内容が変わっていれば古いサムネイルを整理する
    public static boolean refreshTopData(HomeAct homeAct) {
        // Without a config or settings the screen cannot run. It goes to TopAct, finishes, and
        // reports false.
        boolean topDataChanged = false;
        if (homeAct.appConfig == null || homeAct.appConfig.settings == null) {
            homeAct.startActivity(new Intent(homeAct.getApplicationContext(), TopAct.class));
            homeAct.finish();
        } else {
            String baitaiUrl = homeAct.appConfig.settings.mediaUrl;
            String filename = baitaiUrl.substring(baitaiUrl.lastIndexOf("/") + 1, baitaiUrl.length());
            // The list file is stored under contentsDir + topDataDir, named after the last segment
            // of mediaUrl, and thumbnails go under contentsDir + "top_thumb/". The key is passed
            // through HeatmapStore.decrementChars before it is used.
            MediaListResponse newMediaList = (MediaListResponse) new MediaListRequest(homeAct.getApplicationContext(), baitaiUrl, FileUtil.getStoragePath(homeAct.getApplicationContext(), false) + homeAct.appConfig.contentsDir + homeAct.appConfig.topDataDir + filename, HeatmapStore.decrementChars(homeAct.appConfig.key), "00000000", homeAct.appConfig.appName, FileUtil.getStoragePath(homeAct.getApplicationContext(), false) + homeAct.appConfig.contentsDir + "top_thumb/", FileUtil.getStoragePath(homeAct.getApplicationContext(), false) + homeAct.appConfig.contentsDir, false, false).load();
            // A failed load returns false and keeps the current mediaList untouched.
            if (newMediaList == null) {
                return topDataChanged;
            }
            boolean isAllEquals = true;
            // Change detection is positional. Lists differ if the
            // category count or a category's item count differs, or any item at the same index has
            // a different mediaCode, publishDate or version. Changes to names or thumbnails alone
            // count as equal.
            if (homeAct.mediaList == null || homeAct.mediaList.mediaGroups.size() != newMediaList.mediaGroups.size()) {
                isAllEquals = false;
            } else {
                compare:
                for (int i = 0; i < homeAct.mediaList.mediaGroups.size(); i++) {
                    // Example: two groups of 4 and 3 items against 4 and 4 items stop at group 1
                    // and count as changed, with no item comparison for that group.
                    if (homeAct.mediaList.mediaGroups.get(i).items.size() != newMediaList.mediaGroups.get(i).items.size()) {
                        isAllEquals = false;
                        break;
                    }
                    for (int j = 0; j < homeAct.mediaList.mediaGroups.get(i).items.size(); j++) {
                        MediaListResponse.MediaItem oldItem = homeAct.mediaList.mediaGroups.get(i).items.get(j);
                        MediaListResponse.MediaItem newItem = newMediaList.mediaGroups.get(i).items.get(j);
                        if (!oldItem.mediaCode.equals(newItem.mediaCode) || !oldItem.contentDate.equals(newItem.contentDate) || !oldItem.contentVersion.equals(newItem.contentVersion)) {
                            isAllEquals = false;
                            break compare;
                        }
                    }
                }
            }
            if (!isAllEquals) {
                homeAct.gridDataChanged = true;
            }
            // The new list replaces the old one even when they compare equal, so changed names or
            // image URLs still reach the next layout.
            homeAct.mediaList = newMediaList;
            // Because gridDataChanged is never cleared here, one change makes every later refresh
            // prune thumbnails too.
            if (homeAct.gridDataChanged) {
                // 30日以上前のサムネイルを削除
                File thumbDir = new File(FileUtil.getStoragePath(homeAct.getApplicationContext(), false) + homeAct.appConfig.contentsDir + "top_thumb/");
                if (thumbDir.exists() && thumbDir.isDirectory()) {
                    String[] list = thumbDir.list();
                    int length = list.length;
                    for (int n = 0; n < length; n++) {
                        File f = new File(thumbDir.getPath() + "/" + list[n]);
                        // 2592000000 ms is 30 × 24 × 3600 × 1000. Age is measured from the file's
                        // last-modified time, and subdirectories are left in place.
                        if (!f.isDirectory() && f.lastModified() + 2592000000L < System.currentTimeMillis()) {
                            f.delete();
                        }
                    }
                }
            }
            // Returns true whenever a list was loaded, changed or not. False means the config was
            // missing or nothing was loaded.
            return true;
        }
        return topDataChanged;
    }

    /**
     * The flag records whether the link opened was the first Android link (true) or the backup
     * link (false), as the tile-tap code passes it.
     */
    public static void startBackgroundDownload(HomeAct homeAct, String mediaCode, String publishDate, String version, boolean isPrimaryLink, String url) {
        new Thread(new AdDataSaveTask(homeAct, isPrimaryLink, mediaCode, publishDate, version, url)).start();
    }

    /**
     * Hides the loading layouts on the UI thread. When the handler is null this does nothing.
     */
    public static void notifyLoadFailed(HomeAct homeAct) {
        Handler handler1 = homeAct.handler;
        if (handler1 != null) {
            handler1.post(new HideLayoutsTask(homeAct));
        }
    }

    /**
     * Sizes and lists are computed on the calling thread. Changes to the grid and the ticker are
     * posted to the UI thread, so this may be called from a worker.
     */
    public final void refreshLayout() {
        Display d = getWindowManager().getDefaultDisplay();
        Point p = new Point();
        d.getSize(p);
        int t;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Example: a 1920 px long side with a previous tile width of 300 gives 1920/20 = 96, ×
            // 17 = 1632, / 310 = 5, capped at 5. On the first layout the width is 0, so the
            // divisor is 10.
            numColumns = Math.min((int) Math.floor(Math.max(p.x, p.y) / 20 * 17 / (gridItemWidth + 10)), 5);
            t = Math.max(p.x, p.y);
        } else {
            // In portrait, a diagonal larger than 6.8 from ScreenUtil gives 3 columns and anything
            // smaller gives 2. The short side of the screen is then the width basis.
            if (ScreenUtil.getScreenDiagonal(getApplicationContext()) > 6.8f) {
                numColumns = 3;
            } else {
                numColumns = 2;
            }
            t = Math.min(p.x, p.y);
        }
        // Each tile uses 80% of its column and is 1.35 times as tall as wide. For example, 1080 px
        // across 2 columns gives 540 × 0.8 = 432 wide and 583 tall.
        gridItemWidth = (int) (t / numColumns * 0.8);
        gridItemHeight = (int) (gridItemWidth * 1.35f);
        gridItems = new ArrayList<>();
        MediaListResponse list = mediaList;
        if (list != null) {
            for (int c = 0; c < list.mediaGroups.size(); c++) {
                String categoryName = list.mediaGroups.get(c).groupName;
                for (int n = 0; n < list.mediaGroups.get(c).items.size(); n++) {
                    String mediaName = list.mediaGroups.get(c).items.get(n).mediaCode;
                }
            }
            for (int c = 0; c < list.headlines.size(); c++) {
                String title = list.headlines.get(c).message;
                String url = list.headlines.get(c).mediaCode;
            }
            // Tiles are flattened in group order and then item order. Group names are not turned
            // into tiles.
            for (int c = 0; c < mediaList.mediaGroups.size(); c++) {
                for (int n = 0; n < mediaList.mediaGroups.get(c).items.size(); n++) {
                    GridItem grid = new GridItem();
                    MediaListResponse.MediaItem media = mediaList.mediaGroups.get(c).items.get(n);
                    grid.name = media.mediaName;
                    grid.thumbnailUrl = media.imageUrl;
                    grid.localThumbPath = media.localImagePath;
                    grid.media = media;
                    gridItems.add(grid);
                }
            }
            for (int c = 0; c < gridItems.size(); c++) {
                String title = gridItems.get(c).name;
            }
        }
        // clear() empties the list the adapter was built with, and addAll copies the fresh
        // gridItems into it. The column count is applied after the adapter is set again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                gridAdapter.clear();
                gridAdapter.addAll(gridItems);
                gridView.setAdapter(gridAdapter);
                gridView.setNumColumns(numColumns);
                gridAdapter.notifyDataSetChanged();
            }
        });
        // With a null or empty headline list, items stays empty, and the ticker below is hidden
        // rather than skipped.
        ArrayList<HeadLineItem> items = new ArrayList<>();
        if (!(mediaList == null || mediaList.headlines == null || mediaList.headlines.isEmpty())) {
            for (int c = 0; c < mediaList.headlines.size(); c++) {
                HeadLineItem item = new HeadLineItem();
                item.title = mediaList.headlines.get(c).message;
                item.mediaCode = mediaList.headlines.get(c).mediaCode;
                items.add(item);
            }
        }
        headLineItems = items;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The ticker is stopped, given fresh items with index -1, and started again, so
                // each layout restarts it from the beginning.
                headLineView.expandImage.setVisibility(View.GONE);
                headLineView.stop();
                headLineView.items = new ArrayList<>();
                headLineView.index = -1;
                headLineView.setHandler(handler);
                for (int i = 0; i < headLineItems.size(); i++) {
                    headLineView.items.add(headLineItems.get(i).title);
                }
                headLineView.start();
                if (headLineItems != null && !headLineItems.isEmpty()) {
                    headLineView.setVisibility(View.VISIBLE);
                } else {
                    headLineView.setVisibility(View.GONE);
                }
            }
        });
        // The listener is set on the calling thread and is not part of the posted runnable.
        headLineView.setListener(new HeadLineHandler(this));
        // A pending launch link is handled here, once the grid data exists. Links starting with
        // "http" open in WebSiteAct. Links with the app's own scheme open a matching tile.
        // Anything else goes to a plain ACTION_VIEW intent.
        if (!(urlScheme == null || urlScheme.equals(""))) {
            if (urlScheme.startsWith("http")) {
                String viewerUrl = new String(urlScheme);
                Intent it = new Intent(getApplicationContext(), WebSiteAct.class);
                it.putExtra("url", viewerUrl);
                startActivity(it);
                overridePendingTransition(R.anim.slide_up, R.anim.stay);
            } else if (urlScheme.startsWith(getResources().getString(R.string.url_scheme))) {
                LinkParams.ParsedLink parsedLink = LinkParams.parseLinkParams(urlScheme);
                // Cleared before the search, so a link that matches no tile is dropped and not
                // tried again.
                urlScheme = null;
                MediaListResponse.MediaItem linkedItem = null;
                try {
                    linkedItem = findItemForUrl(parsedLink);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (linkedItem == null) {
                    return;
                }
                openItem(linkedItem);
                return;
            } else {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
                    // Cleared before the resolvability check, so a link no app can handle is
                    // dropped quietly. Any exception from parsing or starting is swallowed as
                    // well.
                    urlScheme = null;
                    if (!IntentUtil.isIntentResolvable(getApplicationContext(), i)) {
                        return;
                    }
                    startActivity(i);
                    return;
                } catch (Exception e2) {
                }
            }
            // Reached by the http branch and by a swallowed exception, so those links are also
            // handled only once.
            urlScheme = null;
        }
    }

    /**
     * Records one app-action row for a screen view. Screen types 0 to 18 map to fixed screen ids,
     * and any other value is stored with an empty id.
     */
    public final void logScreenView(int screenType) {
        Context con = getApplicationContext();
        // The date and the date-time are both formatted in the Asia/Tokyo zone, whatever the
        // device zone is.
        String dateStr = HeatmapStore.formatDate(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
        String timeStr = HeatmapStore.formatDateTime(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
        AppDbHelper databaseManager = AppDbHelper.getInstance(con, "ad_data", null, 9);
        String screenId;
        switch (screenType) {
            case 0:
                screenId = "13";
                break;
            case 1:
                screenId = "14";
                break;
            case 2:
                screenId = "15";
                break;
            case 3:
                screenId = "16";
                break;
            case 4:
                screenId = "17";
                break;
            case 5:
                screenId = "19";
                break;
            case 6:
                screenId = "30";
                break;
            case 7:
                screenId = "32";
                break;
            case 8:
                screenId = "33";
                break;
            case 9:
                screenId = "35";
                break;
            case 10:
                screenId = "58";
                break;
            case 11:
                screenId = "59";
                break;
            case 12:
                screenId = "69";
                break;
            case 13:
                screenId = "70";
                break;
            case 14:
                screenId = "71";
                break;
            case 15:
                screenId = "72";
                break;
            case 16:
                screenId = "73";
                break;
            case 17:
                screenId = "74";
                break;
            case 18:
                screenId = "81";
                break;
            default:
                screenId = "";
                break;
        }
        // Only the date, screen id and time are filled in, and every other column is written as an
        // empty string.
        databaseManager.insertAppAction(dateStr, screenId, timeStr, "", "", "", "", "", "", "", "", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home_act);
        progressView = (FrameLayout) findViewById(R.id.home_newspaper_progress);
        // Returning true consumes each touch, so the overlay blocks the grid and toolbar while it
        // is visible.
        progressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        frontView = (FrameLayout) findViewById(R.id.home_newspaper_frontview);
        frontView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        // Taken from the application object. onStart and refreshTopData go to TopAct when it or
        // its settings are missing.
        appConfig = ((AppContainer) getApplication()).config;
        // One eighth of the app's heap limit, in bytes. For example, a memory class of 256 MB
        // gives 256 × 1048576 / 8 = 33554432 bytes. sizeOf counts bitmap bytes, so the units
        // match.
        int cacheSize = (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1048576) / 8;
        LruCache<String, Bitmap> lruCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap image) {
                return image.getByteCount();
            }
        };
        bitmapCache = new HomeThumbnailCache(lruCache);
        imageLoader = new ImageLoader(getApplicationContext(), bitmapCache);
        // The viewer's shared bitmap cache is emptied under a lock on its class when the home
        // screen is created. Each entry is first set to null and then the map is cleared.
        synchronized (BitmapCache.class) {
            for (String key : BitmapCache.cache.keySet()) {
                Bitmap bitmap = BitmapCache.cache.get(key).get();
                BitmapCache.cache.put(key, null);
            }
            BitmapCache.cache.clear();
        }
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        TextView button = (TextView) findViewById(R.id.home_newspaper_toolbar_button_left);
        button.setTypeface(iconFont);
        // The left toolbar button reloads the home data on a new thread, with a
        // HomeActLoadCallback bound to this activity.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActLoadCallback callback = new HomeActLoadCallback(HomeAct.this);
                new Thread(new HomeDataLoader(HomeAct.this, callback)).start();
            }
        });
        button = (TextView) findViewById(R.id.home_newspaper_toolbar_button_right);
        button.setTypeface(iconFont);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);
                menuOpened = true;
            }
        });
        // A restored list lets the screen show the previous media before the next refresh
        // finishes.
        if (savedInstanceState != null) {
            this.mediaList = (MediaListResponse) savedInstanceState.getSerializable("baitaiApiData");
        }
        gridView = (NonScrollableGridView) findViewById(R.id.home_newspaper_grid);
        this.gridView.setFocusable(false);
        this.gridAdapter = new GridAdapter(getApplicationContext(), R.layout.home_grid_item, this.gridItems);
        this.gridView.setAdapter(this.gridAdapter);
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // 500ミリ秒以内の連続タップは無視する
                long currentTimeMillis = System.currentTimeMillis();
                long lastTime = lastClickTime;
                boolean accepted;
                // Example: last tap at 1000 and now 1300 is rejected. Now 1600 is accepted, and
                // lastClickTime becomes 1600. If the clock went back (now 900), the tap is
                // accepted and the time is reset.
                if (currentTimeMillis - lastTime < 500L && lastTime <= currentTimeMillis) {
                    accepted = false;
                } else {
                    lastClickTime = currentTimeMillis;
                    accepted = true;
                }
                if (!accepted) {
                    return;
                }
                GridItem grid = ((GridAdapter) parent.getAdapter()).getItem(position);
                ArrayList<String> mediaLinks;
                Intent intent;
                // Type "1" with parameters: the content download starts in the background, then
                // the first Android link opens in WebSiteAct. Without an Android link only the
                // download runs.
                if (grid.media.mediaType.equals("1") && grid.media.mediaParam != null && !grid.media.mediaParam.equals("")) {
                    MediaListResponse.MediaItem media = grid.media;
                    new Thread(new ContentDownloadTask(HomeAct.this, appConfig.settings.adUrl, media.mediaCode, media.contentDate)).start();
                    mediaLinks = media.getParamList("Android");
                    if (mediaLinks.size() < 1) {
                        return;
                    }
                    intent = new Intent(getApplicationContext(), WebSiteAct.class);
                    intent.putExtra("url", mediaLinks.get(0));
                    intent.putExtra("media_code", media.mediaCode);
                    intent.putExtra("publish_date", media.contentDate);
                    intent.putExtra("version", media.contentVersion);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_up, R.anim.stay);
                    return;
                }
                // Type "3" with parameters: the first Android link is opened through ACTION_VIEW
                // if an app resolves it. If not, the second link is tried, in WebSiteAct when it
                // starts with "http" and otherwise through ACTION_VIEW. Each opened link also
                // starts the background ad download.
                if (grid.media.mediaType.equals("3") && grid.media.mediaParam != null && !grid.media.mediaParam.equals("")) {
                    mediaLinks = grid.media.getParamList("Android");
                    if (mediaLinks.size() >= 1) {
                        String defaultLink = mediaLinks.get(0);
                        if (defaultLink != null && !defaultLink.equals("")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(defaultLink));
                            if (IntentUtil.isIntentResolvable(getApplicationContext(), intent)) {
                                startActivity(intent);
                                startBackgroundDownload(HomeAct.this, grid.media.mediaCode, grid.media.contentDate, grid.media.contentVersion, true, defaultLink);
                                return;
                            }
                        }
                        if (mediaLinks.size() >= 2 && mediaLinks.get(1) != null && !mediaLinks.get(1).equals("")) {
                            String backupLink = mediaLinks.get(1);
                            if (backupLink.startsWith("http")) {
                                intent = new Intent(getApplicationContext(), WebSiteAct.class);
                                intent.putExtra("url", backupLink);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_up, R.anim.stay);
                                startBackgroundDownload(HomeAct.this, grid.media.mediaCode, grid.media.contentDate, grid.media.contentVersion, false, backupLink);
                                return;
                            }
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(backupLink));
                            if (IntentUtil.isIntentResolvable(getApplicationContext(), intent)) {
                                startActivity(intent);
                                startBackgroundDownload(HomeAct.this, grid.media.mediaCode, grid.media.contentDate, grid.media.contentVersion, false, backupLink);
                            }
                        }
                    }
                    // When no link could be opened the tap does nothing, and no progress is shown.
                    return;
                }
                // All other tiles show their own spinner and the blocking front view, then open
                // through openItem.
                GridViewHolder holder = (GridViewHolder) v.getTag();
                itemProgress = holder.progress;
                itemProgress.setVisibility(View.VISIBLE);
                if (frontView != null) {
                    frontView.setVisibility(View.VISIBLE);
                }
                openItem(grid.media);
            }
        });
        this.drawerLayout = (DrawerLayout) findViewById(R.id.store_drawer_layout);
        // Swiping cannot open the drawer; only the button, menu key
        // or code can.
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.drawerLayout.closeDrawer(Gravity.RIGHT);
        this.drawerLayout.setOnKeyListener(new HomeKeyListener(this));
        this.menuView = (MenuView) findViewById(R.id.store_right_drawer);
        // The item ids match the cases in menuListener. They are listed here in display order, not
        // id order.
        this.menuView.addHeader("メニュー", Color.parseColor("#FFFFFF"));
        this.menuView.initAdapter();
        this.menuView.setDivider(Color.parseColor("#FFFFFF"));
        this.menuView.setBackgroundColor(getResources().getColor(R.color.menu_background));
        this.menuView.setAllMenuBackGroundDrawable(getResources().getDrawable(R.drawable.menu_item_background));
        this.menuView.addItem(13, "設定", R.drawable.menu_icon_setting);
        this.menuView.addItem(6, "スクラップ帳", R.drawable.menu_icon_scrapbook);
        this.menuView.addItem(9, "利用規約", R.drawable.menu_icon_agreement);
        this.menuView.addItem(14, "読者情報", R.drawable.menu_icon_userinfo);
        this.menuView.addItem(4, "問い合わせ", R.drawable.menu_icon_contact);
        this.menuView.addItem(16, "お知らせ", R.drawable.menu_icon_announce);
        this.menuView.addItem(17, "使い方", R.drawable.menu_icon_help);
        this.menuView.addItem(33, "このアプリについて", R.drawable.menu_icon_thisapp);
        this.menuView.addItem(10, "紙面データの削除", R.drawable.menu_icon_delete);
        this.menuView.addItem(11, "画質設定", R.drawable.menu_icon_setting);
        this.menuView.addItem(12, "プッシュ通知設定", R.drawable.menu_icon_setting);
        this.menuView.addItem(34, "管理者設定", R.drawable.menu_icon_setting);
        this.menuView.setAllMenuBackgroundColor(getResources().getColor(R.color.menu_back));
        this.menuView.setAllMenuTextColor(Color.parseColor("#FFFFFF"));
        this.menuView.setListener(this.menuListener);
        try {
            // The extra is removed after it is read, so the same Intent does not act on the link
            // again. When there are no extras the exception is swallowed and urlScheme stays null.
            this.urlScheme = getIntent().getExtras().getString("urlscheme");
            getIntent().removeExtra("urlscheme");
        } catch (Exception e) {
        }
        this.headLineView = (HeadLineView) findViewById(R.id.store_headline_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context applicationContext = getApplicationContext();
        // Stores the time the app was last in the foreground. commit() writes it synchronously.
        applicationContext.getSharedPreferences("fcm_topix", 0).edit()
                .putLong("last_used_mill", System.currentTimeMillis()).commit();
        orientation = getResources().getConfiguration().orientation;
        ArrayList<String> skuIds = new ArrayList<>();
        // A missing or malformed subscription list leaves skuIds empty, which takes the no-billing
        // path below.
        try {
            for (int i = 0; i < appConfig.settings.iapSubscriptionData.size(); i++) {
                skuIds.add(appConfig.settings.iapSubscriptionData.get(i).productId);
                String skuId = appConfig.settings.iapSubscriptionData.get(i).productId;
            }
        } catch (Exception e) {
        }
        // The receipt check URL is passed to querySkus as its second argument.
        String skuType = appConfig.settings.receiptCheckUrl;
        if (skuIds.size() == 0) {
            new Thread(new HomeLoadTask(this)).start();
        } else {
            final BillingManager billingManager = MyApplication.instance.billingManager;
            // 購入済みの定期購読を確認してから一覧を更新する
            billingManager.querySkus(skuIds, skuType, new BillingManager.ResultCallback() {
                @Override
                public void onSuccess() {
                    BillingManager manager = billingManager;
                    // If the billing client is not ready, the stored purchases are left as they
                    // are, but the refresh still runs.
                    if (manager.billingClient.isReady()) {
                        // This waits up to 5000 ms on the callback's thread. A timeout or any
                        // other failure gives a result with a null list.
                        Purchase.PurchasesResult result = manager.billingClient.queryPurchases("subs");
                        if (result != null) {
                            List purchases = result.getPurchasesList();
                            if (purchases != null && !purchases.isEmpty()) {
                                String firstPurchaseData = ((Purchase) purchases.get(0)).getOriginalJson();
                                ArrayList<String> skus = new ArrayList<>();
                                // Every SKU of every subscription purchase is saved, not only
                                // those of the first purchase. The whole result is then handed to
                                // PurchaseAckTask on its own thread.
                                for (int i = 0; i < purchases.size(); i++) {
                                    for (int j = 0; j < ((Purchase) purchases.get(i)).getSkus().size(); j++) {
                                        skus.add(((Purchase) purchases.get(i)).getSkus().get(j));
                                    }
                                }
                                PurchaseStorage.savePurchaseTokens(manager.context, skus);
                                new Thread(new PurchaseAckTask(manager, result)).start();
                            } else {
                                // A null or empty purchase list saves null, the same as when the
                                // query returns no result.
                                PurchaseStorage.savePurchaseTokens(manager.context, null);
                            }
                        } else {
                            PurchaseStorage.savePurchaseTokens(manager.context, null);
                        }
                    }
                    startBackgroundRefresh(HomeAct.this);
                }

                @Override
                public void onError() {
                    startBackgroundRefresh(HomeAct.this);
                }

                @Override
                public void onCancel() {
                    startBackgroundRefresh(HomeAct.this);
                }
            });
        }
    }

    /**
     * Sums file sizes under dir recursively. Directories named tmp, top_data or top_thumb count as
     * 0 at any depth, even when dir itself has one of those names. For example, dir/a (10 bytes)
     * plus dir/tmp/b (50 bytes) gives 10.
     */
    public static int sizeOfDirectory(File dir) {
        if (!dir.isDirectory()) {
            return fileSize(dir);
        }
        // The replace calls strip the slash, so the names compared are "tmp", "top_data" and
        // "top_thumb".
        if (dir.getName().equals("tmp/".replace("/", "")) || dir.getName().equals("top_data/".replace("/", "")) || dir.getName().equals("top_thumb/".replace("/", ""))) {
            return 0;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0;
        }
        int size = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                size += sizeOfDirectory(file);
            } else {
                size += fileSize(file);
            }
        }
        return size;
    }

    /**
     * The size is what available() reports on a newly opened stream. Non-files, names containing
     * ".jd" and files that fail to open count as 0.
     */
    public static int fileSize(File f) {
        int size = 0;
        if (!f.isFile()) {
            return size;
        }
        if (f.getName().contains(".jd")) {
            return size;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            size = fis.available();
        } catch (IOException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
        }
        return size;
    }

    /** 紙面のダウンロードに失敗したとき */
    public void showDownloadError() {
        showErrorDialog(R.string.home_dialog_download_error_message);
    }

    /** 未ダウンロードの紙面をオフラインで開こうとしたとき */
    public void showOfflineError() {
        showErrorDialog(R.string.home_dialog_offline_error_message);
    }

    /** 通信できないとき */
    public void showNetworkError() {
        showErrorDialog(R.string.home_dialog_network_error_message);
    }

    /** 媒体一覧を取得できず、保存したものもないとき */
    public void showLoadError() {
        showErrorDialog(R.string.home_dialog_load_error_message);
    }

    /** 利用規約を取得できなかったとき */
    // The terms screen tries again, falls back to the cached terms, or shows its error alert and closes.
    public void handleAgreementFailure() {
        startActivity(new Intent(getApplicationContext(), AgreementAct.class));
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
    }

    /**
     * Every error dialog shares one title and button text, and uses NO_ACTION as its callback.
     */
    public final void showErrorDialog(int messageRes) {
        showMessageDialog(getString(R.string.home_dialog_error_title), getString(messageRes), getString(R.string.home_dialog_error_button), NO_ACTION);
    }

    /**
     * Posted through the handler so it can be called from a worker thread. With no handler nothing
     * happens.
     */
    public void hideProgress() {
        Handler handler1 = handler;
        if (handler1 != null) {
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout layout = progressView;
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void showProgress() {
        Handler handler1 = handler;
        if (handler1 != null) {
            handler1.post(new Runnable() {
                @Override
                public void run() {
                    FrameLayout layout = progressView;
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (configuration.orientation != this.orientation) {
            this.orientation = configuration.orientation;
            refreshLayout();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK with the side menu open closes it. The drawer layout's own key listener hears keys
        // only while the layout has the focus, which a touch screen does not give it.
        if (keyCode == KeyEvent.KEYCODE_BACK && new HomeKeyListener(this).onKey(drawerLayout, keyCode, event)) {
            return true;
        }
        // The menu key toggles the right drawer and keeps menuOpened in step.
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        // Opening and closing are driven by the drawer's real state, so the menu key still toggles
        // correctly after the drawer was opened another way.
        if (this.drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            this.drawerLayout.closeDrawer(Gravity.RIGHT);
            this.menuOpened = false;
        } else {
            this.drawerLayout.openDrawer(Gravity.RIGHT);
            this.menuOpened = true;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing() && handler != null) {
            if (this.appConfig != null && this.appConfig.settings != null) {
                return;
            }
            startActivity(new Intent(getApplicationContext(), TopAct.class));
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The ticker stops while the screen is not visible, and the next refreshLayout starts it
        // again.
        if (headLineView != null) {
            headLineView.stop();
        }
    }

    /**
     * Returns the first tile whose mediaCode equals the link's, and, when the link has a non-empty
     * date, whose contentDate matches it too. For example, code "A" with date "X" skips an "A"
     * tile dated "Y". No code in the link gives null.
     */
    public final MediaListResponse.MediaItem findItemForUrl(LinkParams.ParsedLink link) {
        if (gridItems == null) {
            return null;
        }
        if (link.mediaCode == null || link.mediaCode.equals("")) {
            return null;
        }
        for (int i = 0; i < gridItems.size(); i++) {
            GridItem item = gridItems.get(i);
            if (!(item.media == null || item.media.mediaCode == null || !item.media.mediaCode.equals(link.mediaCode) || (link.dateValue != null && !link.dateValue.equals("") && !link.dateValue.equals(gridItems.get(i).media.contentDate)))) {
                return item.media;
            }
        }
        return null;
    }

    /**
     * The worker thread reads mediaItem when it runs, so the field set here decides which item
     * openMediaTask opens.
     */
    public final synchronized void openItem(MediaListResponse.MediaItem item) {
        this.mediaItem = item;
        new Thread(openMediaTask).start();
    }
}
