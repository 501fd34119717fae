/*
 * Loads the back-number content list for the activity's media code, then shows either a grid
 * fragment or an error dialog. With a connection it requests the list from the configured
 * back-number URL. Offline it parses the cached copy instead, and any exception there counts as no
 * data. The result is stored in the activity's contentList before the grid fragment is added. The
 * error dialog's button finishes the activity through BacknumberDialogCallback.
 */
package app.home.helpers;

import android.content.Context;
import android.os.Bundle;

import app.api.ContentListResponse;
import app.config.AppConfig;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.hash.HeatmapStore;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.BacknumberAct;
import net.rentarex.ApiRequest;

public class BacknumberLoadTask implements Runnable {

    public final BacknumberAct backnumberAct;

    public BacknumberLoadTask(BacknumberAct backnumberAct) {
        this.backnumberAct = backnumberAct;
    }

    @Override
    public void run() {
        BacknumberAct backnumberAct;
        ContentListResponse listResponse;
        if (HttpUtil.isNetworkConnected(this.backnumberAct.getApplicationContext())) {
            this.backnumberAct.getApplicationContext();
            backnumberAct = this.backnumberAct;
            String backnumberAreaCode = backnumberAct.mediaCode;
            AppConfig configuration = backnumberAct.config;
            Context networkContext = backnumberAct.getApplicationContext();
            String requestUrl = configuration.settings.backnumberUrl;
            // The cache path is the storage root, then contentsDir followed directly by the media
            // code, a slash and the URL's last segment. For example, code "01" and a URL ending in
            // "/list.json" give ".../01/list.json", so each media code keeps its own cached list.
            listResponse = (ContentListResponse) new ApiRequest(
                    networkContext,
                    requestUrl,
                    FileUtil.getStoragePath(networkContext, configuration.useExternalStorage)
                            + configuration.contentsDir + backnumberAreaCode
                            + "/"
                            + requestUrl.substring(requestUrl.lastIndexOf("/") + 1, requestUrl.length()),
                    HeatmapStore.decrementChars(configuration.key),
                    "00000000",
                    configuration.appName,
                    backnumberAreaCode,
                    false
            ).load();
        } else {
            this.backnumberAct.getApplicationContext();
            backnumberAct = this.backnumberAct;
            String regionCode = backnumberAct.mediaCode;
            AppConfig configuration = backnumberAct.config;
            Context networkContext = backnumberAct.getApplicationContext();

            // Only the offline parse is wrapped here.
            try {
                String requestUrl = configuration.settings.backnumberUrl;
                listResponse = (ContentListResponse) new ApiRequest(
                        networkContext,
                        requestUrl,
                        FileUtil.getStoragePath(networkContext, configuration.useExternalStorage)
                                + configuration.contentsDir + regionCode
                                + "/"
                                + requestUrl.substring(requestUrl.lastIndexOf("/") + 1, requestUrl.length()),
                        HeatmapStore.decrementChars(configuration.key),
                        "00000000",
                        configuration.appName,
                        regionCode,
                        false
                ).parseCached();
            } catch (Exception e) {
                // A parse failure is treated like a missing cache: contentList becomes null and
                // the error dialog is shown.
                listResponse = null;
            }
        }

        backnumberAct.contentList = listResponse;

        if (this.backnumberAct.contentList == null) {
            this.backnumberAct.hideProgress();
            this.backnumberAct.handler.post(new Runnable() {
                @Override
                public void run() {
                    BacknumberAct backnumber = BacknumberLoadTask.this.backnumberAct;
                    // The title, message and button label are fixed Japanese strings saying the
                    // back-number data could not be fetched and asking the user to retry where
                    // reception is better.
                    backnumber.showMessageDialog("データ取得エラー",
                            "バックナンバーデータの取得に失敗しました。通信環境のよい場所で再度お試しください。",
                            "OK", new BacknumberDialogCallback(backnumber));
                }
            });
        } else {
            this.backnumberAct.hideProgress();
            BacknumberAct backnumber = this.backnumberAct;
            String regionCode = backnumber.mediaCode;
            backnumber.contentFragment = new BacknumberGridFragment();
            Bundle args = new Bundle();
            // The fragment gets the media code under the key "media_code" in its arguments.
            args.putString("media_code", regionCode);
            backnumber.contentFragment.setArguments(args);
            androidx.fragment.app.FragmentManager manager = backnumber.getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.backnumber_data,
                    backnumber.contentFragment,
                    "");
            // commitAllowingStateLoss lets the commit go ahead even after the activity has saved
            // its state, at the cost that the transaction may be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }
}
