/*
 * Shows the terms-of-use screen and loads its content in the background. onCreate sets up the
 * toolbar and the two buttons, and passes this activity to each listener object. It then posts a
 * progress task to the UI handler and starts a new thread running the load task. Those helpers
 * share state with the activity through its public fields, mainly agreementState, buttonLayout,
 * progressView and isProcessing. The result stays RESULT_CANCELED unless other code changes it,
 * and the back key closes the screen only while isProcessing is false.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.api.AgreementResponse;
import app.config.AppConfig;
import app.config.AppContainer;
import app.home.helpers.AgreementAcceptListener;
import app.home.helpers.AgreementConsentListener;
import app.home.helpers.AgreementLoadTask;
import app.home.helpers.AgreementOkListener;
import app.home.helpers.AgreementShowProgressTask;

import jp.co.norretra.norretra_shimbun.R;

// 利用規約ダイアログ
public class AgreementAct extends FragmentActivity {
    /**
     * Created with the activity on the main thread, so runnables that the load thread posts here
     * run on the UI thread.
     */
    public Handler handler = new Handler();

    public TextView agreementText = null;
    public TextView leftButton = null;
    public LinearLayout buttonLayout = null;
    public FrameLayout progressView = null;

    public AppConfig appConfig = null;
    public AgreementResponse agreementState = null;
    /**
     * While true, onKeyDown ignores the back key so the screen cannot be closed mid-operation.
     */
    public boolean isProcessing = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // ソフトウェアiKBboard非表示対応
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView( R.layout.home_agreement );

        appConfig = ((AppContainer) getApplication()).config;
        // Set first so that any way of leaving the screen without an explicit result reports
        // cancel to the caller.
        setResult( RESULT_CANCELED );

        // toolbar
        Typeface iconFont = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );
        TextView blank = (TextView) findViewById( R.id.home_agreement_toolbar_button_right );
        blank.setTypeface( iconFont );

        // 同意しないボタン:利用規約ダイアログはX無し
        leftButton = (TextView) findViewById( R.id.home_agreement_toolbar_button_left );
        leftButton.setTypeface( iconFont );
        leftButton.setOnClickListener( new AgreementOkListener( this) );

        buttonLayout = (LinearLayout) findViewById( R.id.home_menu_agreement_button_layout );
        // The agreement buttons start hidden; the field is public so code holding this activity
        // can reveal them.
        buttonLayout.setVisibility(View.GONE);

        FrameLayout agreementButton = (FrameLayout) findViewById( R.id.home_menu_agreement_left_button );
        agreementButton.setOnClickListener( new AgreementAcceptListener( this ) );
        FrameLayout consentButton = (FrameLayout) findViewById( R.id.home_menu_agreement_right_button );
        consentButton.setOnClickListener( new AgreementConsentListener( this ) );

        progressView = (FrameLayout) findViewById( R.id.home_menu_agreement_progress );

        agreementText = (TextView) findViewById(R.id.home_agreement_text);

        // The progress task is only queued here and runs after onCreate returns, while the load
        // thread starts at once, so the two run concurrently.
        handler.post( new AgreementShowProgressTask( this ) );
        new Thread( new AgreementLoadTask( this ) ).start();
    }

    // アニメーション付きで閉じる
    public static void closeWithAnimation(AgreementAct act) {
        // Static so helper classes that hold only the activity can close it with the same
        // slide-out transition as the back key.
        act.finish();
        act.overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            if( ! isProcessing ) {
                finish();
                overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            }
            // The back key is consumed even when ignored, so the default back handling never runs
            // for it.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
