/*
 * Attribute dialog listener whose right button sends the user's attributes through
 * UserInfo.sendAttributesIfNeeded. It passes the attribute URL, a tmp file named after that URL's
 * last segment, and the decoded key and app name from the home config. The left button does
 * nothing.
 */
package app.home.helpers;

import app.attribute.AttributeDialogFragment;
import app.attribute.UserInfo;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import jp.co.norretra.norretra_shimbun.home.HomeAct;

public class SendAttributesListener implements AttributeDialogFragment.AttributeDialogListener {

    public final HomeAct homeAct;

    public SendAttributesListener(HomeAct homeAct) {
        this.homeAct = homeAct;
    }

    @Override
    public void onRightClick() {
        String sourceUrl = this.homeAct.appConfig.settings.attributeUrl;
        String fileName = sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1, sourceUrl.length());
        String destinationUrl = FileUtil.getStoragePath(homeAct.getApplicationContext(), false) + this.homeAct.appConfig.rootDir + "tmp/" + fileName;
        String encodedKey = HeatmapStore.decrementChars(this.homeAct.appConfig.key);
        UserInfo.sendAttributesIfNeeded(homeAct.getApplicationContext(), sourceUrl, destinationUrl, encodedKey, "00000000", this.homeAct.appConfig.appName, 2);
    }

    @Override
    public void onLeftClick() {
    }
}
