/*
 * Fetches the terms of use for the agreement screen and hands the results to the UI through the
 * activity's handler. With a connection it loads them fresh; if that gives nothing usable, or
 * there is no connection, it parses the cached copy instead. A usable answer is stored in
 * agreementState and its text is shown; otherwise an error dialog appears whose button closes the
 * activity. When fresh terms carry a version the user has not agreed to, the consent buttons are
 * shown. The progress view is hidden last in every case.
 */
package app.home.helpers;

import android.os.Handler;
import android.view.View;

import app.api.AgreementResponse;
import app.device.FileUtil;
import app.device.HttpUtil;
import app.hash.HeatmapStore;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.AgreementAct;
import net.rentarex.ApiRequest;

public class AgreementLoadTask implements Runnable {

    public final AgreementAct agreementAct;

    public AgreementLoadTask(AgreementAct agreementAct) {
        this.agreementAct = agreementAct;
    }

    // Only an answer with resultstatus "1" carries the terms and their version.
    static AgreementResponse withTerms(AgreementResponse response) {
        return response != null && "1".equals(response.resultStatus) ? response : null;
    }

    @Override
    public void run() {
        String sourceUrl = this.agreementAct.appConfig.settings.agreeTextUrl;
        // The file name is the part after the last slash, so "a/b/terms.json" gives "terms.json".
        // A URL with no slash gives the whole string, because lastIndexOf returns -1.
        String fileName = sourceUrl.substring(sourceUrl.lastIndexOf("/") + 1, sourceUrl.length());
        String destinationUrl = FileUtil.getStoragePath(agreementAct.getApplicationContext(), false) + this.agreementAct.appConfig.rootDir + "tmp/" + fileName;
        String encodedKey = HeatmapStore.decrementChars(this.agreementAct.appConfig.key);
        ApiRequest contentRequest = new ApiRequest(agreementAct.getApplicationContext(), sourceUrl, destinationUrl, encodedKey, "00000000", this.agreementAct.appConfig.appName, 2);

        if (HttpUtil.isNetworkConnected(this.agreementAct.getApplicationContext())) {
            // agreementState is written from this thread and later read by tasks posted to the
            // handler. It becomes null when the answer lacks resultstatus "1".
            this.agreementAct.agreementState = withTerms((AgreementResponse) contentRequest.load());

            // Only freshly loaded terms with a version not yet agreed to show the button layout;
            // terms taken from the cache never do.
            if (this.agreementAct.agreementState != null && !AgreementPrefs.hasAgreedToVersion(this.agreementAct.getApplicationContext(), this.agreementAct.agreementState.latestAgreeVersion)) {
                this.agreementAct.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        agreementAct.isProcessing = true;
                        // The OK button keeps its space.
                        agreementAct.leftButton.setVisibility(View.INVISIBLE);
                        agreementAct.buttonLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        // Reached when offline or when the fresh answer was unusable; the same request then parses
        // its cached file.
        if (this.agreementAct.agreementState == null) {
            this.agreementAct.agreementState = withTerms((AgreementResponse) contentRequest.parseCached());
        }
        if (this.agreementAct.agreementState != null) {
            String termsText = this.agreementAct.agreementState.agreeText;
            this.agreementAct.handler.post(new AgreementTextUpdater(this.agreementAct, termsText));
        } else {
            // The dialog's only button triggers onNegativeClick, which closes the activity.
            AgreementDialogCallback dialogCallback = new AgreementDialogCallback(this.agreementAct);
            String title = this.agreementAct.getString(R.string.home_agreement_data_get_error_title);
            String message = this.agreementAct.getString(R.string.home_agreement_data_get_error_message);
            String okBtn = this.agreementAct.getString(R.string.home_agreement_data_get_error_button);
            Handler handler = this.agreementAct.handler;
            if (handler != null) {
                handler.post(new AgreementErrorDialogTask(this.agreementAct, title, message, okBtn, dialogCallback));
            }
        }
        // Posted after the text or dialog task, so the progress view is hidden after that task
        // runs.
        this.agreementAct.handler.post(new Runnable() {
            @Override
            public void run() {
                agreementAct.progressView.setVisibility(View.GONE);
            }
        });
    }
}
