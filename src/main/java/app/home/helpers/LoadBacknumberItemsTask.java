/*
 * Loads the back-number list for the fragment's media code on a worker thread. It fills the
 * fragment's items, itemStates and adapter, then posts SetBacknumberAdapterRunnable so the grid
 * gets its adapter on the UI thread. It reads mediaCode, config and handler from the fragment,
 * which onCreateView sets before starting it. A request that throws or returns null finishes the
 * activity. Each item's state comes from matching its contentCode against publishDate in local
 * contents database rows for the same media.
 */
package app.home.helpers;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import app.api.ContentListResponse;
import app.config.AppConfig;
import app.content.cache.ContentRecord;
import app.content.cache.ContentsDatabase;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import net.rentarex.ApiRequest;
import jp.co.norretra.norretra_shimbun.R;

/**
 * バックナンバーデータ取得<br>
 */
public class LoadBacknumberItemsTask implements Runnable {
    public final BacknumberGridFragment fragment;

    /**
     * コンストラクタ
     * @param f BacknumberGridFragment
     */
    public LoadBacknumberItemsTask(BacknumberGridFragment f) {
        fragment = f;
    }

    /**
     * バックナンバーデータを取得し、アダプターを設定します.
     */
    @Override
    public void run() {
        Activity a = fragment.getActivity();
        Context appContext = a.getApplicationContext();
        String mediaCode = fragment.mediaCode;
        AppConfig config = fragment.config;

        // 記事情報の取得
        Context context = fragment.getActivity().getApplicationContext();
        // データの取得
        ContentListResponse cli = null;
        try{

            String apiUrl = config.settings.backnumberUrl;
            // The cached response file is named by the part of backnumberUrl after its last slash,
            // e.g. list.json for a URL ending in api/list.json. It is stored under the storage
            // path chosen by useExternalStorage, plus contentsDir and mediaCode.
            String urlFileName = apiUrl.substring(apiUrl.lastIndexOf("/")+ 1, apiUrl.length());
            ApiRequest req = new ApiRequest(context,
                    apiUrl, FileUtil.getStoragePath(context, config.useExternalStorage) + config.contentsDir + mediaCode + "/" + urlFileName, HeatmapStore.decrementChars(config.key), "00000000", config.appName, mediaCode, false);
            // Any exception from building, loading or casting leaves cli null.
            cli = (ContentListResponse)req.load();
        } catch (Exception e){
            cli = null;
        }

        fragment.contentInfo = cli;

        if (fragment.contentInfo == null){
            // With no list the grid has nothing to show, so the host activity is finished from
            // this worker thread.
            fragment.getActivity().finish();
        } else {
            // データの構築
            fragment.items = new ArrayList<>();
            // Groups are flattened in order, so grid positions follow group order and then item
            // order within each group.
            for (int j=0; j<fragment.contentInfo.groups.size(); j++) {
                for (int i=0; i < fragment.contentInfo.groups.get(j).items.size(); i++) {
                    ContentListResponse.ContentItem ci = fragment.contentInfo.groups.get(j).items.get(i);
                    BacknumberGridFragment.BacknumberItem bi = fragment.new BacknumberItem();
                    bi.mediaCode = ci.mediaCode;
                    bi.title = ci.contentName;
                    // highQuality chooses jsonUrl, otherwise sdJsonUrl is used. The tap handler
                    // later fetches the edition from this URL.
                    bi.jsonUrl = fragment.config.highQuality ? ci.jsonUrl : ci.sdJsonUrl;
                    bi.thumbUrl = ci.imageUrl;
                    bi.contentCode = ci.contentDate;
                    // contentVersion must parse as a decimal int. This parse runs outside the try
                    // block above.
                    bi.version = Integer.valueOf(ci.contentVersion);
                    // Thumbnails share the top_thumb folder under the non-external storage path,
                    // named by the last segment of imageUrl. Image URLs ending in the same file
                    // name therefore map to the same local file.
                    bi.localThumbPath = FileUtil.getStoragePath(fragment.getActivity().getApplicationContext(), false) + fragment.config.contentsDir + "top_thumb/" + ci.imageUrl.split("/")[ci.imageUrl.split("/").length - 1];
                    //有料フラグ(True：有料, False：無料）
                    bi.isFree = ci.isPaid;
                    fragment.items.add(bi);
                }
            }

            // マークチェックの状態取得
            Context appContext2 = fragment.getActivity().getApplicationContext();
            if (fragment.items == null){
                fragment.itemStates = new int[]{};
            } else {
                String cdMedia = fragment.mediaCode;
                ContentsDatabase cdb = new ContentsDatabase(appContext2, "contents_db", null);

                // SQL文字列中のシングルクォートをエスケープする
                String escapedMedia = cdMedia == null ? null : cdMedia.replace("'", "''");
                // Quotes in the media code are doubled first, e.g. ab'c becomes ab''c, so the code
                // stays one SQL string literal.
                String strSql = String.format("SELECT * FROM tbl_contents_info WHERE cd_media = '%s'", escapedMedia);
                ContentRecord[] records = cdb.toRecords(cdb.rawQuery(strSql));
                // Java zero-fills the array, so items with no matching record keep state 0. Index
                // i lines up with items.get(i) and grid position i.
                int markChk[] = new int[fragment.items.size()] ;
                for(int i=0; i< fragment.items.size(); i++) {
                    for(int j = 0; j < records.length; j++) {
                        ContentRecord record = records[j];
                        // Every record is compared with every item, so n items and m records take
                        // n×m comparisons.
                        if (fragment.items.get(i).contentCode.equals(record.publishDate)) {
                            // 0 means no record, 2 means fileComplete 1, 1 means any other value. If
                            // several records match, the last one wins.
                            if (record.fileComplete == 1) {
                                markChk[i] = 2;
                            } else {
                                markChk[i] = 1;
                            }
                        }
                    }
                }
                fragment.itemStates = markChk;
            }
            // Adapterインスタンスの作成
            fragment.adapter = fragment.new BacknumberAdapter(
                    fragment.getActivity(), R.layout.backnumber_grid_item, fragment.items);

            // GridViewにアダプタを設定
            if (fragment.handler != null){
                // The adapter is built on this thread but attached on the UI thread. If handler is
                // null, the grid never receives it.
                fragment.handler.post(new SetBacknumberAdapterRunnable( fragment));
            }
        }
    }

}
