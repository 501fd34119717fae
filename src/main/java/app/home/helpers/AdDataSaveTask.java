/*
 * Records one ad event. It writes a row to the ad_data database with the current Tokyo date and
 * time, the screen orientation and a channel code, then records a placeholder ad through
 * AdLogUploader. Last, it starts a separate thread that runs ContentDownloadTask against the
 * configured ad URL for the same category and slot. The constructor captures every input, but
 * run() reads the activity's resources and configuration only when it executes.
 */
package app.home.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.TimeZone;

import app.ad.log.AdLogUploader;
import app.ad.log.AppDbHelper;
import app.hash.HeatmapStore;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class AdDataSaveTask implements Runnable {

    public final HomeAct homeAct;
    public final boolean useSecondChannel;
    public final String adCategory;
    public final String adSlot;
    public final String adKind;
    public final String adExtra;

    public AdDataSaveTask(HomeAct homeAct, boolean useSecondChannel, String adCategory, String adSlot, String adKind, String adExtra) {
        this.homeAct = homeAct;
        this.useSecondChannel = useSecondChannel;
        this.adCategory = adCategory;
        this.adSlot = adSlot;
        this.adKind = adKind;
        this.adExtra = adExtra;
    }

    @Override
    public void run() {

        boolean isPortrait = false;
        // Any other orientation, including
        // undefined, is recorded as "2".
        if (this.homeAct.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        // The code is "57" by default and "56" when useSecondChannel is set, and it goes to
        // insertContentAction unchanged.
        String code = "57";
        if (this.useSecondChannel) {
            code = "56";
        }
        Context applicationContext = this.homeAct.getApplicationContext();
        String category = this.adCategory;
        String slot = this.adSlot;
        String kind = this.adKind;
        String extra = this.adExtra;
        // Date and date-time come from two separate clock reads, so right at midnight they can
        // land on different days. Both use Asia/Tokyo whatever the device's own zone is.
        String currentDateStr = HeatmapStore.formatDate(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
        String currentDateTimeStr = HeatmapStore.formatDateTime(System.currentTimeMillis() + 0L, TimeZone.getTimeZone("Asia/Tokyo"));
        String orientationStr = "2";
        if (isPortrait) {
            orientationStr = "1";
        }
        // Orientation is "1" for portrait and "2" otherwise. The back-number flag passed here is
        // computed from the same category and slot as the row.
        AppDbHelper.getInstance(applicationContext, "ad_data", null, 9).insertContentAction(category, slot, kind, "1", currentDateStr, AdLogUploader.isBackNumber(applicationContext, category, slot), code, currentDateTimeStr, AdLogUploader.adjustPageIndex(0, false), "", orientationStr, "", "", "", "", "", 0, 0, "", 0, 0, 0, 0, 0.0f, 0.0f, 0, 0, extra);
        AdLogUploader.recordPlaceholderAd(this.homeAct.getApplicationContext(), this.adCategory, this.adSlot, this.adKind, 0L);
        HomeAct homeAct = this.homeAct;
        // The download runs on its own new thread, so run() returns right after the database write
        // and placeholder record without waiting for it.
        new Thread(new ContentDownloadTask(homeAct, homeAct.appConfig.settings.adUrl, this.adCategory, this.adSlot)).start();
    }
}
