/*
 * Runnable that sends the agreement through a TypedRequest and marks has_sent true in the given
 * preferences only when the response's resultStatus is "1". The request is loaded inside run, so
 * the caller decides which thread it uses.
 */
package app.viewer2;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.ResultResponse;
import app.api.TypedRequest;
import app.hash.HeatmapStore;

/**
 * 送信フラグ保存スレッド
 *
 */
public final class SentFlagSaver implements Runnable {

    public final String encodedKey;
    public final String url;
    public final String filePath;
    public final Context context;
    public final SharedPreferences preferences;
    public final String agreementVersion;
    public final String userAgent;
    public final String cipherIv;

    public void run() {

        // The key goes through HeatmapStore.decrementChars before being handed to the request with
        // the IV, user agent and agreement version.
        TypedRequest request = new TypedRequest(context, url, filePath, HeatmapStore.decrementChars(encodedKey), cipherIv, userAgent, agreementVersion, 0);
        ResultResponse response = (ResultResponse) request.load();
        // A null response or any other status leaves has_sent as it was.
        if (response != null && response.resultStatus.equals("1")) {
            preferences.edit().putBoolean("has_sent", true).commit();
        }
    }


    public SentFlagSaver(final Context applicationContext, final String url, final String filePath, final String encodedKey, final String cipherIv,final String userAgent, final String agreementVersion, SharedPreferences agreementPrefs) {
        this.context = applicationContext;
        this.url = url;
        this.encodedKey = encodedKey;
        this.filePath = filePath;
        this.cipherIv = cipherIv;
        this.userAgent = userAgent;
        this.agreementVersion = agreementVersion;
        this.preferences = agreementPrefs;
    }
}
