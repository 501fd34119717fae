/*
 * Runs the app's startup as a queue of steps, taken one at a time, and then opens HomeAct.
 * onCreate queues the steps in a fixed order and calls runNextStep, which starts a new thread for
 * each step. A step either calls runNextStep itself to go on, or stops to show a dialog or ask for
 * a permission. In those cases the listener given TopAct.this, or onRequestPermissionsResult,
 * picks the queue up again. Steps share state through fields: initAppSettings fills
 * config.settings, GET_START_API_RESPONSE fills startApiResponse for later steps, and
 * CHECK_AGREEMENT sets needsDownload for AGREEMENT_PROCESS.
 */
package jp.co.norretra.norretra_shimbun.top;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import app.topscreen.OpenSettingsListener;
import app.topscreen.AgreementTextListener;
import app.topscreen.AgreementUploadTask;
import app.topscreen.OpenLinkListener;
import app.topscreen.OpenLinkAndResumeListener;
import app.topscreen.ResumeTopListener;
import app.topscreen.AttributeNextStepListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.viewer.DeviceInfo;

import app.api.BaseRequest;
import app.api.NoticeResponse;
import app.api.TypedRequest;
import net.rentarex.ApiRequest;

import app.hash.HeatmapStore;

import app.device.HttpUtil;
import app.device.FileUtil;
import app.device.AppVersionUtil;
import app.device.SecurityPrefs;
import app.device.TimePrefs;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.firebase.AutoDownloadReceiver;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

import app.viewer2.AgreementPrefs;

import app.config.AppContainer;
import app.config.AppConfig;

import app.content.cache.ContentsDatabase;
import app.content.cache.ContentCache;
import app.content.cache.ContentRecord;

import app.ad.log.AdLogUploader;

import app.scrap.ScrapDatabase;

import app.settings.AppSettings;

import app.device.StoragePathResolver;
import jp.co.norretra.norretra_shimbun.firebase.TopicRegistrar;

import app.home.helpers.SdCopyPrefs;

import app.attribute.UserInfo;

import app.base.BaseActivity;
import app.base.FinishActivityCallback;
import app.dialog.AlertCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * スタートアクティビティ
 */
public class TopAct extends BaseActivity
{
    // 先頭インデックス・リクエストコード用の0
    public static final int ZERO_VALUE = 0;
    /**
     * Filled by GET_START_API_RESPONSE. CHECK_APP_VERSION, CHECK_AGREEMENT and SHOW_INFO read its
     * fields, so it must be set before those steps run. If the load returns null, the init-error
     * dialog is shown and the queue is not advanced.
     */
    public NoticeResponse startApiResponse;

    /**
     * Set by CHECK_AGREEMENT to true when the user has not agreed to
     * startApiResponse.latestAgreeVersion. AGREEMENT_PROCESS downloads and sends the agreement
     * only while it is true.
     */
    public boolean needsDownload = false;
    /**
     * Taken in onCreate before any step runs. GO_NEXT_ACT measures from here so that at least 1000
     * ms pass before HomeAct starts.
     */
    public long startTimeMillis;

    /**
     * FIFO queue; runNextStep removes the head with poll. A step taken from it is gone, so a step
     * runs at most once per activity instance unless it is offered again.
     */
    public LinkedList<StartupStep> pendingSteps = new LinkedList<StartupStep>();

    /**
     * The switch in runNextStep gives each value its action. The order steps run in is set by the
     * offer calls in onCreate, not by the order declared here.
     */
    public enum StartupStep {
        COPY_EX_STORAGE_FILE_TO_INNER,
        START_INIT,
        SET_VIEWER_SETTINGS,
        GET_START_API_RESPONSE,
        CHECK_APP_VERSION,
        CHECK_AGREEMENT,
        AGREEMENT_PROCESS,
        SEND_AGREEMENT_DATA,
        SHOW_USERATTR_DIALOG,
        SEND_USERATT_DATA,
        SHOW_INFO,
        GO_NEXT_ACT,
    }

    /**
     * Called when the activity is starting.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // コンテンツ設定
        setContentView(R.layout.top);

        // Recorded before the queue starts, so the one-second minimum in GO_NEXT_ACT includes all
        // the startup work.
        startTimeMillis = System.currentTimeMillis();

        HttpUtil.isNetworkConnected(getApplicationContext());

        // Sent once per onCreate, before the steps and regardless of how they end.
        Intent autoDownload = new Intent(getApplicationContext(), AutoDownloadReceiver.class);
        autoDownload.putExtra("event", "start");
        sendBroadcast(autoDownload);

        // ストレージコピー
        pendingSteps.offer(StartupStep.COPY_EX_STORAGE_FILE_TO_INNER);
        // The order matters. START_INIT loads config.settings, which GET_START_API_RESPONSE,
        // AGREEMENT_PROCESS and SEND_USERATT_DATA dereference. GET_START_API_RESPONSE must come
        // before the steps that read startApiResponse. CHECK_AGREEMENT must come before
        // AGREEMENT_PROCESS because it sets needsDownload.
        pendingSteps.offer(StartupStep.START_INIT);
        pendingSteps.offer(StartupStep.GET_START_API_RESPONSE);
        pendingSteps.offer(StartupStep.CHECK_APP_VERSION);
        pendingSteps.offer(StartupStep.CHECK_AGREEMENT);
        pendingSteps.offer(StartupStep.AGREEMENT_PROCESS);
        pendingSteps.offer(StartupStep.SEND_AGREEMENT_DATA);
        pendingSteps.offer(StartupStep.SHOW_USERATTR_DIALOG);
        pendingSteps.offer(StartupStep.SEND_USERATT_DATA);
        pendingSteps.offer(StartupStep.SHOW_INFO);
        pendingSteps.offer(StartupStep.GO_NEXT_ACT);
        // Returns as soon as the first step's thread is started; onCreate does not wait for any
        // step.
        runNextStep();

    } // onCreate

    /**
     * @param requestCode 権限チェック用リクエストコード
     * @param permissions パーミッション一覧
     * @param grantResults 許可の有無一覧
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] is checked, because the one request in this class asks for a single
        // permission (code 1001). By now poll has already removed COPY_EX_STORAGE_FILE_TO_INNER,
        // so a grant goes on with START_INIT. The copy is not retried in this launch, but
        // sd_copy_flag is still true, so it is tried on the next launch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 許可されたか判定(フラグ値が0ならば許可、-1ならば非許可)
        if (grantResults.length > 0 && grantResults[ZERO_VALUE] == PackageManager.PERMISSION_GRANTED) {
            // 許可された場合
            runNextStep();

        } else {
            // 非許可の場合

            // 設定画面へ誘導するダイアログの表示
            String title = "お知らせ";
            // The denial path does not call runNextStep. The remaining steps do not run from here;
            // what follows is left to the dialog buttons and OpenSettingsListener.
            String message = "対応OSバージョンを変更した影響により、ご利用を続けるにはストレージへのアクセスを許可する必要があります。\n「設定する」をタップし「権限」の「ストレージ」(または「写真と動画」)をONに変更してください。\n\n" + " ※ストレージは紙面データ、切り抜きデータを保存するために使用しています。";
            String settingsButtonText = "設定する";
            String finishButtonText = "終了する";
            showConfirmDialog(title, message, settingsButtonText, finishButtonText, new OpenSettingsListener(TopAct.this));
        }
    }

    /**
     * Runs on a step thread (START_INIT). It builds an AppConfig, publishes it on the
     * AppContainer, and loads the settings file into config.settings. On success it does first-run
     * cleanup, records the app version, subscribes Firebase topics, makes sure the notification
     * channel exists, and calls runNextStep. On failure it only shows a dialog, so the queue stops
     * there.
     */
    public void initAppSettings() {
        // create config
        config = new AppConfig();
        /////
        config.useExternalStorage = false;
        // These folder names are repeated as literals in runNextStep (for example
        // "newsviewer/contents/top_data/" in GET_START_API_RESPONSE and "newsviewer/tmp/" in
        // START_INIT). A change here has to be matched there.
        config.rootDir = "newsviewer/"; // アプリで任意の名称
        config.topDataDir = "top_data/"; // アプリで任意の名称
        config.contentsDir = config.rootDir + "contents/"; // アプリで任意の名称
        config.adDataDir = "ad_data/"; // アプリで任意の名称
        // Goes through HeatmapStore.decrementChars before use at the request below. The same
        // literal appears in runNextStep. GET_START_API_RESPONSE and SEND_USERATT_DATA pass it
        // through decrementChars; AGREEMENT_PROCESS passes it unchanged to sendAgreement.
        config.key       = "jflobTovcnjiT";
        config.zeroPadding    = true;

        config.appName    = "newsviewer_android/";
        /////

        /////
        config.maxContents    = 7;
        // The text after the last slash names the local cache file. Here the substring from
        // lastIndexOf("/") + 1 gives "Setting.jd".
        config.settingsUrl    = "https://api.news-viewer.example/epaper/Setting.jd"; // JSON(アプリ設定)ファイルURL
        /////
        config.permissionFlag     = false; // パーミッションフラグ
        config.retryCount      = 3; // ダウンロードリトライ回数
        config.deviceInfo = DeviceInfo.create(getApplicationContext()); // デバイス情報のセット
        config.highQuality = DeviceInfo.readHighQuality(getApplicationContext()); // 高画質設定

        ////////
        // 設定ファイルの読込
        AppContainer ac = (AppContainer)getApplication();

        /////
        ac.config = this.config;
        if(ac.config != null) {
            String url = ac.config.settingsUrl; // 設定ファイルURL
            // lastIndexOf returns the index of the final slash, and +1 skips it. With no slash, -1
            // + 1 gives 0, so the whole URL is used.
            String file_name = url.substring(url.lastIndexOf("/") + 1, url.length() );  // URLからファイル名を取得
            Context context = ac.getApplicationContext();
            StringBuilder json_text_path = new StringBuilder();
            // useExternalStorage is false above, so the path is built on internal storage. The
            // full path is storage root + "newsviewer/contents/" + "top_data/" + "Setting.jd".
            json_text_path.append(FileUtil.getStoragePath(ac.getApplicationContext(), ac.config.useExternalStorage)); // 文字列「/storage/emulated/0/」または「/data/data/{dir_name}/」
            json_text_path.append(ac.config.contentsDir);
            // ファイルパスの組み立て
            String json_path = json_text_path.append(ac.config.topDataDir).append(file_name).toString();

            // The key is always passed in transformed form; the raw config.key is never handed to
            // ApiRequest.
            String key = HeatmapStore.decrementChars(ac.config.key);   // キー文字列
            Objects.requireNonNull(ac.config);
            String appDir = ac.config.appName;
            // Json読み込み
            BaseRequest request = new ApiRequest(context, url, json_path, key, "00000000", appDir, 5);
            // Any exception from load counts the same as missing settings. It sets settings to
            // null, which sends control to the failure branch below.
            try {
                ac.config.settings = (AppSettings) request.load();
            }
            catch (Exception e) {
                e.printStackTrace();
                ac.config.settings = null;
            }
        }

        // Reads back the same AppConfig that was just stored on the AppContainer, so this.config
        // and ac.config point to the same object.
        this.config = ((AppContainer)getApplication()).config;
        if (this.config != null && this.config.settings != null) {
            SharedPreferences data = getSharedPreferences("setting", MODE_PRIVATE);
            // The key "last_app_varsion" must stay spelled as stored. An empty value means no
            // version was ever recorded, and only then is all cached content deleted. Once the
            // version is written, later launches skip the deletion even after an app update.
            String lastAppVersion = data.getString("last_app_varsion", "");
            if (lastAppVersion.equals("")) {
                // 未登録ならコンテンツリストの削除
                ContentCache.deleteAllContents(getApplicationContext(), this.config);
            }
            // アプリバージョン更新
            SharedPreferences.Editor editor = data.edit();
            String versionName = AppVersionUtil.getVersionName(getApplicationContext());
            editor.putString("last_app_varsion", versionName);
            // commit writes synchronously; that is acceptable here because this runs on a step
            // thread, not the UI thread.
            editor.commit();

            // 全ユーザー登録topic(強制)
            FirebaseMessaging.getInstance().subscribeToTopic("usershimbun_all");
            // Androidユーザー登録topic(強制)
            FirebaseMessaging.getInstance().subscribeToTopic("usershimbun_android");
            // プッシュ用のtopic登録
            TopicRegistrar.registerTopics(getApplicationContext(), this.config.settings.firebasePushTopics, true);
            // DL通知用のtopic登録
            TopicRegistrar.registerTopics(getApplicationContext(), this.config.settings.firebaseDownTopics, false);
            // トークン(デバイス登録)(強制)
            {
                // getToken completes asynchronously. Its listener runs later, apart from the step
                // queue, and reads the result only when the task succeeded. runNextStep below does
                // not wait for it.
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

                Task<String> tokenTask = firebaseMessaging.getToken();

                tokenTask.addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                    }
                });
            }

            // 通知のNotificationChannel設定(8.0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Notification channels exist only from API 26 (O), so lower versions skip this
                // block entirely.
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

                // 現在のNotificationChannelのチェック
                boolean exist = false;
                // exist becomes true if any existing channel has the default id. The channel is
                // created only when it is missing, so an existing channel keeps its current
                // importance, lights and visibility.
                List<NotificationChannel> list = manager.getNotificationChannels();
                for (int i = 0; i < list.size(); i++) {
                    if (getString(R.string.default_notification_channel_id).equals(list.get(i).getId())) {
                        exist = true;
                    }
                }
                // 存在しないなら作成
                if (!exist) {
                    // ユーザーに表示されるチャンネル名
                    CharSequence name = getString(R.string.default_notification_channel_name);
                    // IMPORTANCE_HIGH, the light colour and the lock-screen visibility only take
                    // effect when the channel is first created.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(getString(R.string.default_notification_channel_id), name, importance);

                    mChannel.enableLights(true);
                    // 本体LEDの色（対応していない場合もあり。）
                    mChannel.setLightColor(Color.WHITE);
                    // ロック画面上での表示内容の設定
                    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                    manager.createNotificationChannel(mChannel);
                }
            }
            // Reached only when settings loaded. Neither failure branch calls runNextStep, so the
            // queue stops until a dialog action.
            runNextStep();

        } else {
            // 設定ファイルが読み込めなかった場合
            if(HttpUtil.isNetworkConnected(getApplicationContext())) {
                // インターネット接続ありでのメッセージ
                showInitErrorDialog();
            } else {
                // インターネット接続なしでのメッセージ
                String title           = "通信エラー";
                // Offline failure: the user can only close the app through FinishActivityCallback.
                // An online failure instead gets the retry dialog.
                String message         = "初回起動はインターネットのつながる環境でお願いします。";
                String buttonText   = "OK";
                showMessageDialog(title, message, buttonText, new FinishActivityCallback(TopAct.this));
            }
        }
    }

    /**
     * 初期化できないときの確認ダイアログ。再試行でこの画面をやり直し、終了で閉じる。
     */
    public void showInitErrorDialog() {
        // The third resource is the negative button text and the fourth the positive one. The
        // positive click restarts the whole sequence in a new TopAct; the negative click just
        // closes. Step threads call this too, as the reason for stopping the queue.
        showConfirmDialog(getString(R.string.top_dialog_init_error_title),
                getString(R.string.top_dialog_init_error_message),
                getString(R.string.top_dialog_init_error_negative_button),
                getString(R.string.top_dialog_init_error_positive_button),
                new AlertCallback() {
                    @Override
                    public void onPositiveClick() {
                        // The new instance gets its own pendingSteps, startTimeMillis and fields,
                        // so every step runs again from COPY_EX_STORAGE_FILE_TO_INNER.
                        startActivity(new Intent(getApplicationContext(), TopAct.class));
                        finish();
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                    }
                });
    }

    /**
     * 遷移先の画面から戻ったら終了
     *
     * @param requestCode リクエストコード
     * @param resultCode リザルトコード
     * @param data Data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GO_NEXT_ACT starts HomeAct for a result with request code 0. Any return from it ends
        // TopAct, whatever the codes.
        super.onActivityResult(requestCode, resultCode, data);

        finish();
    }

    /**
     * @param newConfig configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        return;
    }

    /**
     * Set in onDestroy. GO_NEXT_ACT checks it so that a step thread finishing after the activity
     * is destroyed does not start HomeAct.
     */
    public boolean destroyed = false;

    /**
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyed = true;

        // ダイアログの消去
        dialog = null;
    }

    /**
     */
    @Override
    public void onStart()
    {
        super.onStart();

        return;
    }

    /**
     * Takes the next step and runs it on a new thread. Each step continues the chain by calling
     * this again from its own thread, so steps run one after another, never side by side. The one
     * exception is the upload thread in SEND_AGREEMENT_DATA, which runs alongside the later steps.
     * An empty queue finishes the activity.
     */
    public final void runNextStep()
    {
        // poll returns null when the queue is empty, which is the signal to finish.
        final StartupStep step = pendingSteps.poll();
        if (step == null) {
            finish();
            return;
        }

        // スレッドを作成
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                // ===============
                // スレッド動作部分
                // ===============
                switch (step) {
                    // sd_copy_flag defaults to true, so this check runs on every launch until the
                    // flag is cleared. A copy is needed when scraps or content records exist. With
                    // permission, or below API 23 (M), it copies the folder, rewrites the scrap
                    // paths, copies again, rewrites the content paths, and clears the flag.
                    // Without permission, scraps cause a permission request. Contents alone clear
                    // the flag without copying.
                    case COPY_EX_STORAGE_FILE_TO_INNER: {
                        // ストレージコピー
                        boolean sd_copy_flag = getApplicationContext().getSharedPreferences("chiiki_data", Context.MODE_PRIVATE).getBoolean("sd_copy_flag", true);
                        // コピー対象ではないならば何もしない

                        if (sd_copy_flag) {
                            /*
                             * 必要性のチェック
                             */
                            // 紙面切り取りの判定
                            boolean hasScrap = false;
                            // Only the size of the list from getScrapList(2) is used, to tell
                            // whether any scrap exists.
                            int scrap_count = (new ScrapDatabase(getApplicationContext(), "scrap_data",
                                    null, 5)).getScrapList(2).size();
                            if (scrap_count > 0) {
                                hasScrap = true;
                            }

                            // コンテンツの判定
                            ContentRecord[] contentRecords = new ContentsDatabase(getApplicationContext(),
                                    "contents_db", null).getAllRecords();
                            // A null result and an empty array both count as no contents.
                            boolean hasContents = contentRecords != null && contentRecords.length > 0;

                            if (hasScrap || hasContents) {
                                /*
                                 * コピーが必要なとき
                                 */
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                                        || ContextCompat.checkSelfPermission(TopAct.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {
                                    // パーミッションがあれば
                                    FileUtil.getStoragePath(getApplicationContext(), true);
                                    FileUtil.getStoragePath(getApplicationContext(), false);

                                    // フォルダコピー
                                    String Path_old = StoragePathResolver.resolve(getApplicationContext(), true, new StringBuilder(), "newsviewer/");
                                    String Path_new = StoragePathResolver.resolve(getApplicationContext(), false, new StringBuilder(), "newsviewer/");
                                    boolean copied;
                                    try {
                                        // A failed copy leaves result false below. The step then
                                        // moves on with sd_copy_flag still true, so the copy is
                                        // tried again next launch.
                                        FileUtil.copyFile(new File(Path_old), new File(Path_new));
                                        copied = true;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        copied = false;
                                    }

                                    // コピー後スクラップの保存先パスを更新
                                    boolean result = false;
                                    if (copied) {
                                        ScrapDatabase scrap_db = new ScrapDatabase(getApplicationContext(), "scrap_data", null, 5);
                                        scrap_db.closeConnection();
                                        // REPLACE swaps every occurrence of Path_old for Path_new
                                        // in both image columns. For example, a stored path that
                                        // began with Path_old now begins with Path_new, and the
                                        // rest of the path is unchanged.
                                        result = scrap_db.execSql(String.format("UPDATE tbl_scrap_data SET pt_scrap_image = REPLACE(pt_scrap_image, '%s' , '%s'),  pt_scrap_thumb_image = REPLACE(pt_scrap_thumb_image, '%s' , '%s');", Path_old, Path_new, Path_old, Path_new));
                                        scrap_db.closeConnection();
                                    }
                                    // If the scrap update did not succeed, the contents copy is
                                    // skipped and the flag stays set, so the whole copy runs again
                                    // next launch.
                                    if (!result) {
                                        runNextStep();
                                        // The break skips the shared runNextStep at the end of
                                        // this case, which would otherwise start a second step.
                                        break;
                                    }

                                    // フォルダコピー後、コンテンツの保存先パスを更新
                                    String old_Path = StoragePathResolver.resolve(getApplicationContext(), true, new StringBuilder(), "newsviewer/");
                                    String new_Path = StoragePathResolver.resolve(getApplicationContext(), false, new StringBuilder(), "newsviewer/");
                                    boolean contentsCopied;
                                    try {
                                        FileUtil.copyFile(new File(old_Path), new File(new_Path));
                                        contentsCopied = true;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        contentsCopied = false;
                                    }

                                    if (contentsCopied) {
                                        ContentsDatabase contentsDb = new ContentsDatabase(getApplicationContext(), "contents_db", null);
                                        contentsDb.closeConnection();
                                        // Rewrites the base path in both pt_contents_dir and
                                        // pt_contents_json_file in the same way as the scrap
                                        // update.
                                        contentsDb.execute(String.format("UPDATE tbl_contents_info SET pt_contents_dir = REPLACE(pt_contents_dir, '%s' , '%s'),  pt_contents_json_file = REPLACE(pt_contents_json_file, '%s' , '%s');", old_Path, new_Path, old_Path, new_Path));
                                        contentsDb.closeConnection();
                                        // Both copies are done, so later launches skip this step.
                                        SdCopyPrefs.setSdCopyFlag(getApplicationContext(), false);
                                    }
                                }
                                else {
                                    if (hasScrap) {
                                        // 権限を要求し、結果を待つ
                                        ActivityCompat.requestPermissions(TopAct.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                                        // No runNextStep here: the queue pauses until the
                                        // permission result comes in.
                                        break;
                                    }
                                    // Contents exist but no scraps, and permission is missing: the
                                    // flag is cleared without copying, so this copy is never
                                    // attempted again.
                                    SdCopyPrefs.setSdCopyFlag(getApplicationContext(), false);
                                }
                            }
                            else {
                                /*
                                 * コピーが不要なとき
                                 */
                                SdCopyPrefs.setSdCopyFlag(getApplicationContext(), false);
                            }
                        }

                        // 汎用部
                        runNextStep();
                        break;
                    }

                    // A stored unique key of "", "s_unknown" or "null" counts as unset and is
                    // replaced by a random UUID. This case does not call runNextStep itself;
                    // initAppSettings does so when the settings load succeeds.
                    case START_INIT:
                        // 固有キーが未設定なら生成
                        if (SecurityPrefs.getUniqueKey(getApplicationContext()).equals("")
                                || SecurityPrefs.getUniqueKey(getApplicationContext()).equals("s_unknown")
                                || SecurityPrefs.getUniqueKey(getApplicationContext()).equals("null")) {
                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("security", MODE_PRIVATE).edit();
                            String uniqueKey = UUID.randomUUID().toString();
                            editor.putString("unique_key", uniqueKey);
                            editor.commit();
                        }

                        // tmpフォルダの削除
                        String old_Path = FileUtil.getStoragePath(getApplicationContext(), false);
                        String name_dir = "newsviewer/";
                        // AGREEMENT_PROCESS and SEND_USERATT_DATA later write into this tmp
                        // folder. Clearing it here means they start each launch with it empty.
                        FileUtil.deleteRecursively( old_Path + name_dir+"tmp/");

                        initAppSettings();
                        break;

                    case SET_VIEWER_SETTINGS:
                        // 汎用部
                        initAppSettings();
                        break;

                    // Builds the cache path from config.settings.startUrl. For a URL ending in
                    // "/top.json" it becomes internal root +
                    // "newsviewer/contents/top_data/top.json". It then loads the response with
                    // TypedRequest, sending "1" or "0" from the logging preference.
                    case GET_START_API_RESPONSE: {
                        // 最初に表示する画面のファイル名の生成
                        String url = config.settings.startUrl;
                        String  file_name = url.substring(url.lastIndexOf("/") + 1, url.length());  // URLからファイル名を取得
                        String json_text_path = FileUtil.getStoragePath(getApplicationContext(), false); // 文字列「/storage/emulated/0/」
                        json_text_path  += "newsviewer/contents/";
                        json_text_path  += "top_data/"; // 「top_data/」
                        json_text_path   = json_text_path + file_name; // ファイルパスの組み立て

                        // ロギング設定
                        String logingEnabled;
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean loging = preferences.getBoolean("loging_enabled", true);
                        // The preference defaults to true, so a user who never changed it sends
                        // "1".
                        logingEnabled = loging ? "1" : "0";

                        // 最初に表示する画面のダウンロード
                        TypedRequest typedRequest = new TypedRequest(getApplicationContext(),
                                url, json_text_path,
                                HeatmapStore.decrementChars("jflobTovcnjiT"),
                                "00000000",
                                "newsviewer" + "_android/",
                                logingEnabled,
                                3);
                        startApiResponse = (NoticeResponse)typedRequest.load();

                        // トップ画面のjsonが取得できない場合は初期化の確認ダイアログから再表示
                        if (startApiResponse == null) {
                            showInitErrorDialog();
                            // return ends this thread without advancing the queue. Only the
                            // dialog's retry, which starts a fresh TopAct, runs the steps again.
                            return;
                        }

                        runNextStep();
                        break;
                    }

                    // A dialog is shown only when text, type and URL are all non-empty; otherwise
                    // the step goes straight on. Type "1" means a forced update through
                    // OpenLinkListener. Any other non-empty type, such as "2", means a recommended
                    // update through OpenLinkAndResumeListener. Neither dialog branch calls
                    // runNextStep.
                    case CHECK_APP_VERSION:
                        if (startApiResponse == null) {
                            showInitErrorDialog();
                            return;
                        }
                        String app_message_text = startApiResponse.appMessageText;
                        String app_message_type = startApiResponse.appMessageType;
                        String app_message_url  = startApiResponse.appMessageUrl;

                        // アプリのバージョンチェック
                        if (app_message_text == null || app_message_text.equals("") ||
                                app_message_type == null || app_message_type.equals("") ||
                                app_message_url == null  || app_message_url.equals("")) {
                            // アプリのバージョンチェックのnextステップ
                            runNextStep();
                        } else {
                            if (app_message_type.equals("1")) {
                                // バージョンが低いので強制アップデート
                                String        title    = getString(R.string.top_dialog_force_update_title);
                                String        message  = startApiResponse.appMessageText;
                                String        negativeName = getString(R.string.top_dialog_force_update_negative_button);
                                String        positiveName = getString(R.string.top_dialog_force_update_positive_button);
                                showConfirmDialog(title, message, negativeName, positiveName, new OpenLinkListener(
                                        TopAct.this));
                            } else {
                                // バージョンが低いのでアップデート推奨
                                String        title    = getString(R.string.top_dialog_update_title);
                                String        message  = startApiResponse.appMessageText;
                                String        negativeName = getString(R.string.top_dialog_update_negative_button);
                                String        positiveName = getString(R.string.top_dialog_update_positive_button);
                                showConfirmDialog(title, message, negativeName, positiveName,
                                        new OpenLinkAndResumeListener(TopAct.this));
                            }
                        }

                        break;

                    // Compares the stored agreement against latestAgreeVersion from the start
                    // response and stores the result for the next step.
                    case CHECK_AGREEMENT:
                        // 利用規約の同意済み判定
                        needsDownload = !AgreementPrefs.hasAgreedToVersion(getApplicationContext(), startApiResponse.latestAgreeVersion);
                        runNextStep();
                        break;

                    // When an agreement is needed, the text is fetched to the tmp folder and sent
                    // through sendAgreement with AgreementTextListener. That branch does not call
                    // runNextStep itself.
                    case AGREEMENT_PROCESS:
                        // 利用許諾ダウンロード
                        if(needsDownload == true) {

                            // ダウンロードするファイル名を決定
                            String  file_url      = config.settings.agreeTextUrl;
                            String  file_name     = file_url.substring(file_url.lastIndexOf("/") + 1, file_url.length());  // URLからファイル名を取得
                            // Example: internal root + "newsviewer/tmp/" + the last segment of
                            // agreeTextUrl.
                            String  path          = FileUtil.getStoragePath(getApplicationContext(), false) + "newsviewer" + "/tmp/" + file_name;
                            String  appName       = "newsviewer" + "_android/";

                            // 利用規約同意データの送信
                            AgreementPrefs.sendAgreement(getApplicationContext(), file_url, path, "jflobTovcnjiT", "00000000", appName, new AgreementTextListener(TopAct.this));
                        } else {
                            // ないときは次へ
                            runNextStep();
                        }
                        break;

                    // The upload runs on its own thread, and the queue continues right away
                    // without waiting for it. The shown code starts it on every pass, whatever
                    // needsDownload is.
                    case SEND_AGREEMENT_DATA:
                        // 利用規約同意時にログ送信
                        new Thread(new AgreementUploadTask(TopAct.this)).start();
                        runNextStep();
                        break;

                    // "is_displayed" is written before the dialog opens, so the attribute dialog
                    // appears at most once even if it is dismissed. Going on after the dialog is
                    // left to AttributeNextStepListener.
                    case SHOW_USERATTR_DIALOG:
                        // ユーザー属性データ表示
                        SharedPreferences data = getApplicationContext().getSharedPreferences("user_info", MODE_PRIVATE);
                        boolean is_displayed = data.getBoolean("is_displayed", false);
                        if (!is_displayed) {
                            // 今回表示ならば以降は表示しないようにしておく
                            data.edit().putBoolean("is_displayed", true).commit();
                            // ユーザー属性ダイアログ表示
                            UserInfo.showAttributeDialog(TopAct.this, new AttributeNextStepListener(TopAct.this));
                        } else {
                            runNextStep();
                        }
                        break;

                    // Sends attribute data using config.settings.attributeUrl and a file in the
                    // tmp folder. It continues as soon as sendAttributesIfNeeded returns.
                    case SEND_USERATT_DATA: {
                        // ユーザー属性ダウンロード
                        // ダウンロードするファイル名を決定
                        String  file_url      = config.settings.attributeUrl;
                        String  file_name     = file_url.substring(file_url.lastIndexOf("/") + 1, file_url.length());  // URLからファイル名を取得
                        String  path          = FileUtil.getStoragePath(getApplicationContext(), false) + "newsviewer" + "/tmp/" + file_name;
                        String  appName       = "newsviewer" + "_android/";

                        // 属性データの送信
                        UserInfo.sendAttributesIfNeeded(getApplicationContext(), file_url, path, HeatmapStore.decrementChars("jflobTovcnjiT"), "00000000", appName, 2);

                        runNextStep();
                        break;
                    }

                    // Shows the info dialog only when infoMessageText is non-empty and
                    // infoMessageId differs from the one stored under "lase_osirase_id". The id is
                    // saved before the dialog is shown, so a message is shown once even if the app
                    // closes during the dialog. ResumeTopListener takes over continuation.
                    case SHOW_INFO:
                        // インフォメーション表示
                        if (!(startApiResponse.infoMessageText).equals("")) {
                            // 今回のメッセージIDと前回のメッセージIDが異なっていたら、表示する
                            SharedPreferences data2 = getSharedPreferences("setting", MODE_PRIVATE);
                            String lastNoticeId = data2.getString("lase_osirase_id", "");
                            if (!lastNoticeId.equals(startApiResponse.infoMessageId)) {
                                // 今回のIDを保存
                                SharedPreferences.Editor editor = data2.edit();
                                editor.putString("lase_osirase_id", startApiResponse.infoMessageId);
                                editor.commit();
                                // 今回のIDのメッセージを表示
                                String        title    = getString(R.string.top_dialog_info_title);
                                String        message  = startApiResponse.infoMessageText;
                                String        negativeName = getString(R.string.top_dialog_info_button);
                                showMessageDialog(title, message, negativeName, new ResumeTopListener(TopAct.this));
                            } else {
                                runNextStep();
                            }
                        } else {
                            runNextStep();
                        }
                        break;

                    // Builds the HomeAct intent. The "urlscheme" extra is "" for a normal start,
                    // the deep-link URI for ACTION_VIEW, or a push scheme (which overrides the
                    // others). The intent is then started after the one-second minimum.
                    case GO_NEXT_ACT:
                        /*
                         * Activity終了前にHomeActを起動します
                         */
                        if (!destroyed) {
                            Intent intent = new Intent(getApplicationContext(), HomeAct.class); // 次の画面へ飛ばす
                            // 起動Intentの取得
                            final Intent startIntent = getIntent();
                            // ACTION取り出し
                            final String action = startIntent.getAction();

                            // 履歴からの起動でない場合
                            if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                                // ディープリンクからの場合
                                if (Intent.ACTION_VIEW.equals(action)) {
                                    // DeepLinkURI取得
                                    final Uri uri = startIntent.getData();
                                    // URLSchemeをHomeActに渡す
                                    intent.putExtra("urlscheme", uri.toString()); // ※URLスキームを送る
                                    // 起動URLのログ記録
                                    AdLogUploader.recordAppAction(getApplicationContext(),
                                            TimePrefs.getServerTime(getApplicationContext()), uri.toString(), false);
                                } else {
                                    // 通常の起動時
                                    intent.putExtra("urlscheme", "");
                                }
                                // PushTopAct puts this extra on its launch intent: an empty string
                                // when the push carried no "sc" value, along with
                                // push_url_scheme_timestamp. Intents without it skip push
                                // handling.
                                String push_url_scheme = startIntent.getStringExtra("push_url_scheme"); // url scheme不要でも付加
                                if (push_url_scheme != null) {
                                    SharedPreferences mainSp = PreferenceManager
                                            .getDefaultSharedPreferences(TopAct.this);

                                    // The timestamp identifies one push. A redelivered intent
                                    // carries the same value as the one already saved and is
                                    // ignored. A missing extra reads as 0, which matches the
                                    // stored default 0.
                                    long push_url_scheme_timestamp = startIntent.getLongExtra("push_url_scheme_timestamp", 0L);
                                    long old_push_url_scheme_timestamp = mainSp.getLong("push_url_scheme_timestamp", 0L);
                                    if (old_push_url_scheme_timestamp != push_url_scheme_timestamp) {
                                        // urlスキーマを持たないプッシュの受信を記録
                                        AdLogUploader.recordAppAction(getApplicationContext(), TimePrefs.getServerTime(getApplicationContext()), "", true);
                                        if (!push_url_scheme.equals("")) {
                                            // urlスキーマを持ったプッシュの受信を記録
                                            AdLogUploader.recordAppAction(getApplicationContext(), TimePrefs.getServerTime(getApplicationContext()), push_url_scheme, true);
                                        }

                                        // URLSchemeをHomeActに渡す
                                        intent.putExtra("urlscheme", push_url_scheme); // ※URLスキームを送る

                                        SharedPreferences.Editor editor = mainSp.edit();
                                        editor.putLong("push_url_scheme_timestamp", push_url_scheme_timestamp);
                                        // Saving the timestamp makes the checks above skip this
                                        // same push next time.
                                        editor.commit();
                                    }
                                }
                            }

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // 起動から最低1秒は表示する
                            final long diffTimeMillis = System.currentTimeMillis() - startTimeMillis;
                            // Example: if 300 ms have passed since onCreate, the thread sleeps 700
                            // ms; after 1000 ms or more it does not sleep.
                            if (diffTimeMillis < 1000) {
                                try {
                                    Thread.sleep(1000 - diffTimeMillis);
                                } catch (InterruptedException e) {
                                    // NOP
                                }
                            }
                            // Request code 0 makes onActivityResult run when HomeAct returns, and
                            // that closes TopAct.
                            startActivityForResult(intent, ZERO_VALUE);
                        }
                        break;

                    default:
                        finish();
                        break;
                }
            }
        });

        // スレッドを実行
        thread.start();
    }
}
