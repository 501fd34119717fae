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

    public final String clientId;
    public final String serviceId;
    public final String secret;
    public final Context context;
    /**
     * Holds has_sent, which run sets.
     */
    public final SharedPreferences preferences;
    public final String userGroup;
    public final String userMail;
    public final String userName;

    public void run() {

        TypedRequest request = new TypedRequest(context, serviceId, secret, HeatmapStore.decrementChars(clientId), userName, userMail, userGroup, 0);
        ResultResponse response = (ResultResponse) request.load();
        // has_sent is set only when the result is "1". A null or any other result leaves it
        // unchanged.
        if (response != null && response.resultStatus.equals("1")) {
            preferences.edit().putBoolean("has_sent", true).commit();
        }
    }


    public SentFlagSaver(final Context applicationContext, final String serviceId, final String secret, final String clientId, final String userName,final String userMail, final String userGroup, SharedPreferences agreementPrefs) {
        this.context = applicationContext;
        this.serviceId = serviceId;
        this.clientId = clientId;
        this.secret = secret;
        this.userName = userName;
        this.userMail = userMail;
        this.userGroup = userGroup;
        this.preferences = agreementPrefs;
    }
}
