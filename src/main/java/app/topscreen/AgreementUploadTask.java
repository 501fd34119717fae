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
        String msg = activity.config.settings.agreeUrl;
        // ファイル名
        String fname = msg.substring(
                msg.lastIndexOf("/") + 1,
                msg.length()
        );
        // 保存パスを取得
        Context con = activity.getApplicationContext();
        String path = FileUtil.getStoragePath(
                activity.getApplicationContext(),
                false
        ) + activity.config.rootDir + "tmp/" + fname;
        SharedPreferences per = con.getSharedPreferences("agreement", Context.MODE_PRIVATE);
        boolean hasSent = per.getBoolean("has_sent", false);
        boolean hasAgreed = per.getBoolean("has_agreed", false);
        String agreeVersion = per.getString("agreement_version", "");
        //既に送信完了の場合も送信しない
        //同意していない場合と同意バージョンが空の場合も送信しない
        if(
                !hasSent &&
                hasAgreed &&
                !agreeVersion.equals("") &&
                HttpUtil.isNetworkConnected(con)
        ){
            new Thread(new SentFlagSaver(
                    con,
                    msg,
                    path,
                    activity.config.key,
                    "00000000",
                    activity.config.appName,
                    agreeVersion,
                    per
            )).start();
        }
    }
}
