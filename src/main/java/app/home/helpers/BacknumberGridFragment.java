/*
 * Shows back-number editions in a grid and, on a tap, downloads or checks the chosen edition
 * before opening it in ImageViewerAct. onCreateView sizes cells and columns from the screen and
 * wires the tap handler. When there are no items yet, it starts LoadBacknumberItemsTask on a
 * worker thread. That task fills items, itemStates and adapter, then posts
 * SetBacknumberAdapterRunnable through handler. The progress view of a tapped cell is kept in the
 * shared progressView field, which the show and hide runnables act on. The adapter binds each cell
 * from items and loads missing thumbnails with ImageLoadTask.
 */
package app.home.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import app.api.ContentListResponse;
import app.api.EditionDetail;
import app.config.AppConfig;
import app.config.AppContainer;
import app.content.cache.ContentCache;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.device.ScreenUtil;
import app.image.BitmapDecoder;
import app.attribute.UserInfo;
import app.topix.TopixDownloadChecker;
import app.viewer2.ThumbnailCache;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.BacknumberAct;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * バックナンバーのGridViewを実装したFragment
 */
public class BacknumberGridFragment extends Fragment {
    public Handler handler;	// UIスレッド用

    /** AppConfig */
    public AppConfig config = null;

    /** ContentListResponse */
    public ContentListResponse contentInfo = null;
    /** 表示用データ */
    public ArrayList<BacknumberItem> items = null;
    /** 各アイテムの状態 */
    public int[] itemStates = null;

    /** セルの横幅 */
    public int cellWidth;
    /** セルの高さ */
    public int cellHeight;

    /** データ表示用グリッドビュー */
    public GridView gridView = null;
    /** データ表示用アダプター */
    public BacknumberAdapter adapter = null;

    /** グリッドの列数 */
    public int columnCount = 3;
    /** 現在の画面の向き */
    public int orientation;

    /** プログレス */
    public FrameLayout progressView = null;

    /** 媒体コード */
    public String mediaCode;

    /**
     * 画面を生成した際に呼び出されます.
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-argument Handler binds to the looper of the calling thread. onCreateView runs on
        // the UI thread, so runnables posted here from the loading and tap threads update views on
        // the UI thread.
        handler = new Handler();
        //端末の種類を判断
        if (ScreenUtil.getScreenDiagonal(this.getActivity()) >= 8.0f) {
            //大画面
            columnCount = 3;
        } else {
            //小画面
            columnCount = 2;
        }

        // AppConfig
        config = ((AppContainer)getActivity().getApplication()).config;

        // 媒体コード
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle holding "media_code".
        // LoadBacknumberItemsTask later uses this value for the list request and the database
        // query.
        mediaCode = args.getString("media_code");

        // セル画像のサイズを算出
        int minSize = Math.min(getActivity().getWindowManager().getDefaultDisplay().getWidth(),getActivity().getWindowManager().getDefaultDisplay().getHeight());
        //コンテンツの横サイズを設定
        cellWidth = (int)(minSize/columnCount*0.8);

        // 高さは横幅の1.35倍とする
        cellHeight = (int)(cellWidth*1.35f);

        //*********************************************************************************************************
        // 画面レイアウトの読込・画面部品設定
        //*********************************************************************************************************
        View view = inflater.inflate(R.layout.backnumber_grid_fragment, container, false);
        // GridView
        gridView = (GridView)view.findViewById(R.id.backnumber_frag_gridview);

        // 縦・横によってグリッドの列数を設定する
        //横表示時には列を5まで増やす

        if (getActivity().getWindowManager().getDefaultDisplay().getWidth() > getActivity().getWindowManager().getDefaultDisplay().getHeight()) {
            //横表示時
            int max_col = Math.min((int)Math.floor((getActivity().getWindowManager().getDefaultDisplay().getWidth()/20 * 17)/(cellWidth+10)), 5);

            // Above, cellWidth is 80% of one columnCount share of the shorter screen side, and
            // cellHeight is 1.35 times that. In landscape, the column count is how many
            // cellWidth+10 slots fit into 85% of the width, capped at 5, all in integer
            // arithmetic. Example: 1080×1920 with columnCount 2 gives cellWidth 432 and cellHeight
            // 583. In landscape, 1920/20*17 = 1632, and 1632/442 gives 3 columns.
            gridView.setNumColumns(max_col);
        } else {
            //縦表示時
            gridView.setNumColumns(columnCount);
        }
        // Each tap first posts the show-progress runnable for the tapped cell. It then starts a
        // worker thread that gets the edition ready locally, downloading it when online, and
        // either opens the viewer or cancels loading.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                // Held as final so the worker thread reads the item that was tapped.
                final BacknumberItem clicked = items.get(position);

                BacknumberViewHolder holder = (BacknumberViewHolder)view.getTag();
                // The tag is the BacknumberViewHolder set in getView. Its progressView becomes the
                // fragment's shared progressView, which ShowBacknumberProgressRunnable shows and
                // HideBacknumberProgressRunnable hides and clears.
                progressView = holder.progressView;
                // プログレス開始
                if (handler != null){
                    handler.post(new ShowBacknumberProgressRunnable( BacknumberGridFragment.this));
                }

                // スレッド開始
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // The host is cast to BacknumberAct, so this fragment works only inside
                        // that activity. The thread writes the activity's contentDate and calls
                        // its loading and progress methods.
                        final BacknumberAct parent = (BacknumberAct)getActivity();

                        // ローカル変数に切り替え
                        String mediaCode = clicked.mediaCode;
                        String contentCode = clicked.contentCode;
                        String jsonUrl = clicked.jsonUrl;
                        int version = clicked.version;
                        // isTimeout gathers the failure cases below: a failed fetch, a failed
                        // download, no valid local content while offline, or a failed ad check. An
                        // exception while reading local info offline returns early instead.
                        boolean isTimeout = false;

                        // 無料媒体フラグ
                        boolean isFreeMedia = !clicked.isFree;

                        // 掲載日をActivityに保持
                        parent.contentDate = contentCode;

                        // 保持しているversionを取得
                        int cachedVersion = ContentCache.getVersion(parent.getApplicationContext(), mediaCode, contentCode);
                        // A cached version of -1 is left alone. Any other cached version that
                        // differs from the listed one is deleted first. Example: cached 3 with
                        // listed 4 deletes the version 3 copy, while cached 4 keeps it.
                        if ((cachedVersion != -1) && (cachedVersion != version)) {
                            // versionが異なる場合は削除
                            ContentCache.deleteItem(parent.getApplicationContext(), mediaCode, String.valueOf(cachedVersion), contentCode);
                        }
                        // The JSON goes under the non-external storage path at
                        // contentsDir/mediaCode/contentCode/jdt/, named by the last
                        // slash-separated segment of jsonUrl. For a URL ending in x/y/page.json,
                        // the name is page.json.
                        String jsonFilePath = FileUtil.getStoragePath(parent.getApplicationContext(), false) +
                                parent.config.contentsDir + mediaCode + "/"
                                + contentCode
                                + "/jdt/" + jsonUrl.split("/")[jsonUrl.split("/").length-1];

                        //ネットワークに接続されている場合
                        boolean canConnect = HttpUtil.isNetworkConnected(parent.getApplicationContext());

                        // UIにプログレス表示
                        if (parent.handler != null){
                            // The overlay is shown before any network work, whichever branch
                            // follows.
                            parent.handler.post(new BacknumberShowOverlayTask(parent));
                        }

                        // 有効な画像一式が存在するかを確認（パッケージ以外）
                        boolean isValidContent = ContentCache.isItemValid(parent.getApplicationContext(), mediaCode, "", contentCode);

                        //ネットワークに接続されている場合
                        if (canConnect){
                            // テンポラリにContentItemDetailをダウンロードして取得する
                            EditionDetail info;
                            // Any exception from the fetch is printed and becomes a null info,
                            // which the check below counts as a timeout.
                            try{
                                info = ContentCache.fetchContentInfo(parent.getApplicationContext(), jsonUrl, jsonFilePath, parent.config);
                            }catch (Exception e) {
                                e.printStackTrace();
                                info = null;
                            }

                            if (info == null) {
                                // 取得できなかった場合はエラーとする
                                isTimeout = true;
                            } else {
                                // 広告の配信に使う読者の属性（年齢・性別・住所・職業）を取得する
                                int age = UserInfo.getBirthdayKey(parent.getApplicationContext());
                                int sex = UserInfo.getSex(parent.getApplicationContext());
                                int address = UserInfo.getAddress(parent.getApplicationContext());
                                int job = UserInfo.getJob(parent.getApplicationContext());

                                // ContentsDatabaseの更新と実際の画像或いはパッケージのダウンロードを行う
                                boolean b;
                                // An empty packageName selects downloadForPackage, and any other
                                // value is passed to downloadContent. Both take the reader
                                // attributes read above. Their boolean result decides isTimeout,
                                // so false means failure.
                                if (parent.config.packageName.equals("")){
                                    // パッケージ以外をダウンロード
                                    b = ContentCache.downloadForPackage(parent.getApplicationContext(), info, parent.config,
                                            age, sex, address, job);
                                } else {
                                    // パッケージをダウンロード
                                    b = ContentCache.downloadContent(parent.getApplicationContext(), parent.config.packageName, info, parent.config,
                                            age, sex, address, job);
                                }
                                // 正常に終了しなかったということはタイムアウトとする
                                isTimeout = !b;
                            }
                        } else {
                            // ネットワークに接続されていなかったらローカルの状態を確認する
                            if (isValidContent){
                                EditionDetail info;
                                // Offline, a locally valid edition is still read through
                                // fetchContentInfo with the same URL and path. An exception here
                                // cancels loading, hides the progress and returns, so neither
                                // branch at the end runs.
                                try {
                                    info = ContentCache.fetchContentInfo(parent.getApplicationContext(), jsonUrl, jsonFilePath, parent.config);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    parent.cancelLoading();
                                    parent.hideProgress();
                                    return;
                                }
                                // Offline viewing also needs verifyAd to pass for the cached info.
                                // A null info or a failed check counts as a timeout.
                                if (info == null || !ContentCache.verifyAd(parent.getApplicationContext(), info, parent.config)) {
                                    isTimeout = true;
                                }
                            } else {
                                // Offline with no valid local images, the edition cannot be shown.
                                isTimeout = true;
                            }
                        }

                        // タイムアウトしていなかったら画像を閲覧する
                        if (isTimeout == false){
                            // The viewer gets both the JSON URL and its local file path. The flags
                            // mark this as a back number rather than a single-media view.
                            Intent intent = new Intent(parent.getApplicationContext(), ImageViewerAct.class);
                            intent.putExtra("contentJsonUrl", jsonUrl);
                            intent.putExtra("contentJsonFilePath", jsonFilePath);
                            intent.putExtra("isSingleMedia", false);
                            intent.putExtra("hasBacknumber", true);
                            intent.putExtra("canScrapMedia", parent.canScrapMedia);
                            intent.putExtra("scrapType", parent.scrapType);
                            // isFreeMedia is the negation of the item's isFree field, which
                            // LoadBacknumberItemsTask copies from the response's isPaid value.
                            intent.putExtra("isFreeMedia", isFreeMedia);

                            // バックナンバーの場合は-1となる
                            intent.putExtra("index", -1);

                            Rect rect = new Rect();
                            Window window = parent.getWindow();
                            window.getDecorView().getWindowVisibleDisplayFrame(rect);
                            // The top of the window's visible display frame, in pixels, is passed
                            // as the status bar height. Example: a visible area starting 63 pixels
                            // down sends 63.0.
                            intent.putExtra("statusBarHeight", (float)rect.top);

                            // インテントの実行
                            parent.startActivityForResult(intent, 0);
                            // The progress is hidden and pushToStackAndClose runs only after the
                            // viewer has been started.
                            parent.hideProgress();
                            parent.pushToStackAndClose();
                        } else {
                            // タイムアウトした場合
                            parent.cancelLoading();
                            // On any timeout the viewer is not opened. Loading is cancelled and
                            // the activity's front view is hidden and refreshed instead.
                            parent.hideFrontViewAndRefresh();
                        }
                    }

                }).start();


            }
        });

        // データの取得
        if (items == null || items.isEmpty()){
            // The list is loaded only when no items exist yet. LoadBacknumberItemsTask runs off
            // the UI thread and posts the adapter back through handler.
            new Thread(new LoadBacknumberItemsTask(this)).start();
        }
        return view;
    }

    /**
     * デバイスの回転を検知
     * @param  newConfig Configuration     新しい設定
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // orientation starts at 0, which matches neither portrait nor landscape, so the first
        // notice always gets through. Repeated notices for the same orientation are ignored.
        if(newConfig.orientation == orientation){
            return;
        }
        orientation = newConfig.orientation;
        // The new orientation is recorded even before onCreateView has created the grid.
        if(gridView == null){
            return;
        }

        int num = 0;
        int columns = columnCount;
        // Portrait restores columnCount. Landscape reuses the onCreateView width formula capped at
        // 5. Any other value keeps columnCount.
        if (orientation == Configuration.ORIENTATION_PORTRAIT){
            columns = columnCount;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            num = (int)Math.floor((getActivity().getWindowManager().getDefaultDisplay().getWidth()/20 * 17)/(cellWidth+10));
            columns = Math.min(num, 5);
        }

        gridView.setNumColumns(columns);
        // データ取得前はアダプターが未設定
        if (adapter != null) {
            // This rebinds the cells so they are laid out with the new column count.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * データ表示アダプター
     */
    public class BacknumberAdapter extends ArrayAdapter<BacknumberItem>{
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * コンストラクタ
         * @param context 呼び出し元Context
         * @param resource リソースID（1件分のレイアウト）
         */
        public BacknumberAdapter(Context context, int resource, ArrayList<BacknumberItem> items) {
            // ArrayAdapter is given resource 0 because getView inflates layoutResId itself. It
            // works on the fragment's items list.
            super(context, 0, items);
            inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = resource;

        }

        /**
         * 各アイテムのViewを生成します.
         * @param position インデックス
         * @param convertView View
         * @param parent ListView
         * @return View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BacknumberViewHolder holder;

            // A cell is inflated and sized only when no recycled view is offered. Recycled views
            // keep their sizes and take their holder from the tag.
            if(convertView == null){
                // ViewHolderがない場合はviewを作成
                convertView = inflater.inflate(layoutResId, parent, false);

                // ViewHolderを生成
                holder = new BacknumberViewHolder();
                holder.thumbText = (TextView)convertView.findViewById(R.id.backnumber_grid_thumbtext);
                holder.thumbImage = (ImageView)convertView.findViewById(R.id.backnumber_grid_thumbimage);
                // The thumbnail, progress overlay and badge base all use cellWidth × cellHeight,
                // so they overlap exactly. The title strip is a fifth of cellHeight, e.g. 583/5 =
                // 116 pixels.
                holder.thumbImage.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
                holder.thumbText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellHeight/5));
                holder.progressView = (FrameLayout)convertView.findViewById(R.id.backnumber_grid_progress);
                holder.progressView.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
                holder.thumbImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null); //ソフトウェアレイヤーで描画
                holder.tasukiImage = (ImageView)convertView.findViewById(R.id.backnumber_grid_tasukiimage);
                holder.tasukiBase = (RelativeLayout)convertView.findViewById(R.id.backnumber_grid_tasukiimage_base);
                holder.tasukiBase.setLayoutParams(new FrameLayout.LayoutParams(cellWidth, cellHeight));
                holder.tasukiBase.setGravity(Gravity.BOTTOM | Gravity.RIGHT);   //右下
                // The badge is a square one third of cellWidth, e.g. 432/3 = 144 pixels, placed
                // bottom right by its base's gravity.
                holder.tasukiImage.setLayoutParams(new RelativeLayout.LayoutParams(cellWidth/3, cellWidth/3));

                // タグをセットする
                convertView.setTag(holder);
            } else {
                holder = (BacknumberViewHolder)convertView.getTag();
            }

            // アイテムの実データ
            BacknumberItem item = getItem(position);

            holder.thumbText.setText(item.title);

            String localThumbPath = item.localThumbPath;
            // The tag records which path this view now expects. An ImageLoadTask that finishes
            // after the view was recycled for another item then drops its bitmap.
            holder.thumbImage.setTag(localThumbPath);
            // A cached bitmap is shown at once. Otherwise the loading image shows while
            // ImageLoadTask reads the file, or downloads it from thumbUrl first.
            Bitmap thumbBitmap = ThumbnailCache.getBitmap(localThumbPath);
            if (thumbBitmap == null){
                new ImageLoadTask(holder.thumbImage).execute(new String[]{localThumbPath, item.thumbUrl});
                holder.thumbImage.setImageResource(R.drawable.loading);
            } else {
                holder.thumbImage.setImageBitmap(thumbBitmap);
            }
            // Hidden on every bind so a recycled cell does not keep the spinner of the cell it
            // showed before.
            holder.progressView.setVisibility(View.GONE);

            // 有料の場合はタスキを表示する
            if (item.isFree && TopixDownloadChecker.checkStatus(getContext(), item.mediaCode, config) != 10){
                // The paid badge shows only when isFree is set and checkStatus for the item's
                // media is not 10. The else branch clears and hides the badge so recycled cells
                // lose an old one.
                holder.tasukiImage.setImageResource(R.drawable.paid_content);
                holder.tasukiImage.setVisibility(View.VISIBLE);
            } else {
                // 表示を一切行わない
                holder.tasukiImage.setImageDrawable(null);
                holder.tasukiImage.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * バックナンバーアイテム構造体
     */
    public class BacknumberItem{
        /** 媒体コード */
        public String mediaCode;
        /** アイテムタイトル */
        public String title;
        /** JSONのURL（JSON） */
        public String jsonUrl;
        /** サムネイルImage URL */
        public String thumbUrl;
        /** 端末内のサムネイル画像のパス */
        public String localThumbPath;
        /** コンテンツコード */
        public String contentCode;
        /** バージョン */
        public int version;
        /** 有料フラグ（true：有料, false：無料） */
        public boolean isFree;
    }

    /** View保持用 */
    public static class BacknumberViewHolder {
        /** タイトル表示用TextView */
        public TextView thumbText;
        /** サムネイル表示用ImageView */
        public ImageView thumbImage;
        /** タスキ表示用ImageView */
        public ImageView tasukiImage;
        /** タスキ表示基準用RelativeLayout */
        public RelativeLayout tasukiBase;
        /** プログレス表示用ビュー */
        public FrameLayout progressView;

    }

    /**
     * イメージロードタスク
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{
        /** 画像セットターゲットのImageView */
        public ImageView imageView = null;
        /** 表示する画像のパス */
        public String imagePath = "";

        /**
         * コンストラクタ
         * @param view 画像セットターゲット
         */
        public ImageLoadTask(ImageView view) {
            imageView = view;
        }

        /**
         * バックグラウンドタスク
         * @param params LocalPathとURL
         * @return Bitmap
         */
        @Override
        public Bitmap doInBackground(String... params) {
            // The task needs the local path and the URL, in that order. With fewer parameters it
            // yields null and imagePath stays empty.
            if (params == null || params.length < 2) return null;

            // URLとローカルのパスを算出
            imagePath = params[0];
            String imageUrl = params[1];

            Bitmap retBitmap = null;

            try{
                // イメージファイルの確認（必要に応じてダウンロード）
                File f = new File(imagePath);
                // Only a missing file is downloaded, straight to imagePath. Offline, or when the
                // download throws, the task returns null, and onPostExecute then shows the loading
                // image.
                if (!f.exists()){
                    // ネットワーク接続状態であること確認
                    if (HttpUtil.isNetworkConnected(getActivity().getApplicationContext())){
                        FileUtil.downloadFile(getActivity().getApplicationContext(), imageUrl, imagePath, config.appName);
                    } else {
                        // ネットワークが切れていたら中断
                        return retBitmap;
                    }
                }
            } catch(Exception ex){
                // 画像の取得に失敗した場合は、無視する
                return retBitmap;
            }

            // イメージファイルの読み込み
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;         // GCを可能にする設定
            // RGB_565 stores two bytes per pixel instead of four and has no alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Each side is halved, so a 600×800 image decodes to 300×400, a quarter of the pixels.
            options.inSampleSize = 2;  // サンプリングを設定
            retBitmap = BitmapDecoder.decode(imagePath, options);

            return retBitmap;
        }

        /**
         * バックグランドタスク終了後に呼び出されるメソッド
         * @param bitmap Result Bitmap
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // 対象のImageViewが同じ画像を待っている場合
            if (imagePath.equals(imageView.getTag())) {
                // The result is used only if the view's tag still equals imagePath, so a view
                // recycled for another path is left alone. A null or recycled bitmap puts the
                // loading image back.
                if (bitmap == null || bitmap.isRecycled()){
                    // 画像の読み込みに失敗した場合はローディング画像を表示
                    imageView.setImageResource(R.drawable.loading);
                } else {
                    // Cached under the tag, which equals imagePath here, so getView finds it by
                    // localThumbPath on the next bind.
                    ThumbnailCache.putBitmap((String)imageView.getTag(), bitmap);
                    imageView.setImageBitmap(bitmap);
                }

            }
        }
    }

}
