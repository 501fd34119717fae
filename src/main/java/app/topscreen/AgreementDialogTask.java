/*
 * Shows the terms-of-use text in a two-button dialog over the top screen; agreeing stores the
 * agreed version and moves the screen to its next step, while declining closes the screen.
 */
package app.topscreen;

import android.content.Context;

import app.dialog.AgreementDialog;
import app.viewer2.AgreementPrefs;
import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.top.TopAct;

public class AgreementDialogTask implements Runnable {
    public final TopAct activity;
    public final String message;
    public final String version;

    public AgreementDialogTask(
            TopAct activity,
            String message,
            String version
    ) {
        this.activity = activity;
        this.message = message;
        this.version = version;
    }

    @Override
    public void run() {

        // Nothing is shown once the activity is finishing, so a run queued after it started
        // closing has no effect.
        if (activity.isFinishing()) return;

        // 利用規約の文言をダイアログで表示し、[同意しない][同意する]ボタンをつける
        AgreementDialog dialog = new AgreementDialog();
        dialog.title = activity.getString(R.string.agreement_dialog_title);
        dialog.message = message;
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        dialog.setCancelable(false);
        String disagreeText = activity.getString(R.string.agreement_disagree_button);
        String agreeText = activity.getString(R.string.agreement_agree_button);
        dialog.buttonCount = 2;
        dialog.leftButtonText = disagreeText;
        dialog.rightButtonText = agreeText;
        dialog.listener = new AgreementDialog.DialogListener() {

            @Override
            public void onPositiveClick() {
                // [同意する]で同意を保存して次の処理へ進む
                Context context = activity.getApplicationContext();
                // The agreement is stored before runNextStep is called, so it is already saved
                // when the next step starts.
                AgreementPrefs.saveAgreement(
                        context,
                        version,
                        false
                );
                activity.runNextStep();
            }

            @Override
            public void onNegativeClick() {
                // [同意しない]でactivityを終了する
                activity.finish();
            }
        };
        dialog.show(activity.getSupportFragmentManager(), null);
    }
}
