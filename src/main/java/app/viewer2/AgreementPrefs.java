package app.viewer2;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.AgreementResponse;
import app.api.BaseRequest;
import app.hash.HeatmapStore;
import net.rentarex.ApiRequest;

/**
 * 同意状態の保存と同意の送信
 */
public class AgreementPrefs {
    /**
     * コールバックインターフェース
     */
    public static interface AgreementCallback {

        public void onSuccess(AgreementResponse response);

        public void onFailure();
    }

    /**
     * 成功したことを保存
     *
     * @param context     コンテキスト
     * @param version     バージョン名
     * @param hasSentFlag 送信されたか
     */
    public static void saveAgreement(Context context, String version, boolean hasSentFlag) {
        // Uses three separate commits. has_agreed is always stored as true, whatever hasSentFlag
        // is.
        SharedPreferences prefs = context.getSharedPreferences("agreement", Context.MODE_PRIVATE);
        prefs.edit().putString("agreement_version", version).commit();
        prefs.edit().putBoolean("has_agreed", true).commit();
        prefs.edit().putBoolean("has_sent", hasSentFlag).commit();
    }

    /**
     * 同意書をネットワークに送信。
     * 成功したかどうかはコールバックで処理。
     *
     * @param context     コンテキスト
     * @param url         同意書のURL
     * @param filePath    保存先のパス
     * @param encodedKey  暗号キー（符号化済み）
     * @param cipherIv    暗号IV
     * @param userAgent   User-Agent の末尾
     * @param callback    完了時のコールバック
     */
    public static void sendAgreement(final Context context, final String url, final String filePath, final String encodedKey, final String cipherIv, final String userAgent, final AgreementCallback callback) {
        // The request runs on a new thread, and the callbacks fire on that thread, not the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cipherKey = HeatmapStore.decrementChars(encodedKey);
                BaseRequest request = new ApiRequest(context, url, filePath, cipherKey, cipherIv, userAgent, 2);
                try {
                    AgreementResponse response = (AgreementResponse) request.load();
                    // Success needs resultStatus to be exactly "1". A null response or any other
                    // status is a failure.
                    if (response != null && response.resultStatus.equals("1")) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                } catch (Exception e) {
                    // Any exception, including a failed cast, is reported through onFailure and
                    // not rethrown.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }).start();
    }

    /**
     * 与えられたバージョンで保存を確認する
     *
     * @param context 与えられたコンテキスト
     * @param version 与えられたバージョン
     *                保存されていれば、おなじか、最新が該当バージョンか。
     */
    public static boolean hasAgreedToVersion(Context context, String version) {
        SharedPreferences prefs = context.getSharedPreferences("agreement", Context.MODE_PRIVATE);
        boolean hasAgreed = prefs.getBoolean("has_agreed", false);
        String curVersion = prefs.getString("agreement_version", "");
        // An empty saved version counts as not agreed.
        if (hasAgreed && !curVersion.equals("")) {

            // Compared part by part as numbers, so "1.10" is later than "1.9" and "0001" equals
            // "1". It is true when the saved version is equal or later, and version must not be null.
            String[] wanted = version.split("\\."), saved = curVersion.split("\\.");
            for (int i = 0; i < Math.max(wanted.length, saved.length); i++) {
                String w = i < wanted.length ? wanted[i].replaceFirst("^0+", "") : "";
                String s = i < saved.length ? saved[i].replaceFirst("^0+", "") : "";
                if (w.length() != s.length()) return w.length() < s.length();
                if (!w.equals(s)) return w.compareTo(s) < 0;
            }
            return true;
        }
        return false;
    }
}
