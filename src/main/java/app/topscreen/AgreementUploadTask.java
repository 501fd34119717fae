/*
 * Sends the stored terms agreement once: it reads the agreement preferences and, only when the
 * user has agreed, nothing has been sent yet, the version is non-empty and the network is up,
 * starts a background thread running SentFlagSaver with the agreement URL and a temporary file
 * path.
 */
package app.topscreen;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.FileUtil;
import app.device.HttpUtil;
import app.viewer2.SentFlagSaver;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class AgreementUploadTask implements Runnable {
    public final TopAct activity;
    public AgreementUploadTask(TopAct activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The file name is the text after the last slash, e.g. a/b/terms.txt gives terms.txt; with
        // no slash lastIndexOf gives -1, so the whole URL is used.
        String agreeUrl = activity.config.settings.agreeUrl;
        // ファイル名
        String fname = agreeUrl.substring(
                agreeUrl.lastIndexOf("/") + 1,
                agreeUrl.length()
        );
        // 保存パスを取得
        Context context = activity.getApplicationContext();
        // The path joins the storage path, the config root directory, tmp/ and that file name.
        String path = FileUtil.getStoragePath(
                activity.getApplicationContext(),
                false
        ) + activity.config.rootDir + "tmp/" + fname;
        SharedPreferences prefs = context.getSharedPreferences("agreement", Context.MODE_PRIVATE);
        boolean hasSent = prefs.getBoolean("has_sent", false);
        boolean hasAgreed = prefs.getBoolean("has_agreed", false);
        String agreeVersion = prefs.getString("agreement_version", "");
        //既に送信完了の場合も送信しない
        //同意していない場合と同意バージョンが空の場合も送信しない
        if(
                !hasSent &&
                hasAgreed &&
                !agreeVersion.equals("") &&
                HttpUtil.isNetworkConnected(context)
        ){
            new Thread(new SentFlagSaver(
                    context,
                    agreeUrl,
                    path,
                    activity.config.key,
                    "00000000",
                    activity.config.appName,
                    agreeVersion,
                    prefs
            )).start();
        }
    }
}
