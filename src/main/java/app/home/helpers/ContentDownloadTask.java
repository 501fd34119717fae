/*
 * Sends one request to an ad URL carrying the user's stored birthday key, sex, address and job,
 * along with the ad category and slot, the package name and the current time. The response is
 * saved under the tmp directory of the app's rootDir. The call blocks, so AdDataSaveTask starts it
 * on its own thread, and the loaded result is not used.
 */
package app.home.helpers;

import java.util.Objects;

import app.attribute.UserInfo;
import app.device.FileUtil;
import jp.co.norretra.norretra_shimbun.home.HomeAct;
import net.rentarex.ApiRequest;

public class ContentDownloadTask implements Runnable {

    public final HomeAct homeAct;
    public final String url;
    public final String adCategory;
    public final String adSlot;

    public ContentDownloadTask(HomeAct homeAct, String url, String adCategory, String adSlot) {
        this.homeAct = homeAct;
        this.url = url;
        this.adCategory = adCategory;
        this.adSlot = adSlot;
    }

    @Override
    public void run() {
        int birthdayKey = UserInfo.getBirthdayKey(this.homeAct.getApplicationContext());
        int sex = UserInfo.getSex(this.homeAct.getApplicationContext());
        int address = UserInfo.getAddress(this.homeAct.getApplicationContext());
        int job = UserInfo.getJob(this.homeAct.getApplicationContext());
        String tempSubDir = FileUtil.getStoragePath(this.homeAct.getApplicationContext(), false) + this.homeAct.appConfig.rootDir + "tmp/tmp";
        Objects.requireNonNull(this.homeAct.appConfig);
        // Unlike the agreement and back-number requests, this one passes an empty key and empty
        // app fields instead of the decoded key and app name.
        new ApiRequest(
                this.homeAct.getApplicationContext(),
                this.url,
                tempSubDir,
                "",
                "00000000",
                "",
                "",
                this.adCategory,
                this.adSlot,
                "jp.co.norretra.norretra_shimbun",
                birthdayKey,
                sex,
                address,
                job,
                false,
                System.currentTimeMillis()
        ).load();
        
    }
}
