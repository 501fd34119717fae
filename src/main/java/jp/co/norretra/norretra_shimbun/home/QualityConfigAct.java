/*
 * Lets the user switch high-quality mode on or off, and applies the choice only when the screen is
 * left. onCreate reads the stored flag into originalHighQuality and highQuality and hands the
 * switch to QualityCheckedChangeListener together with this activity. saveAndClose compares the
 * two fields. If they are equal it just closes. Otherwise, on a background thread, it resets
 * auto-download data, deletes the cached contents, stores the new flag in preferences and in the
 * shared app config, and then closes. The back button and the back key both go through
 * saveAndClose.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.config.AppConfig;
import app.config.AppContainer;

import app.content.cache.ContentCache;
import app.viewer.DeviceInfo;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.firebase.AutoDownloadHelper;

import app.home.helpers.QualityCheckedChangeListener;
import app.home.helpers.ShowQualityConfigProgressRunnable;
import app.home.helpers.ShowQualityProgressRunnable;

public class QualityConfigAct extends FragmentActivity {

    /**
     * Value read at start, used only to detect whether the user changed the setting.
     */
    public boolean originalHighQuality = false;
    /**
     * Starts equal to originalHighQuality; saveAndClose stores whatever this holds when it
     * differs.
     */
    public boolean highQuality = false;
    public Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setContentView(R.layout.home_quality_config);

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 右ボタン設定
        TextView addButton = (TextView) findViewById(R.id.home_quality_config_toolbar_button_right);
        // This button receives the icon font but no click listener here.
        addButton.setTypeface(font);

        // 左ボタン設定
        TextView backButton = (TextView) findViewById(R.id.home_quality_config_toolbar_button_left);
        backButton.setTypeface(font);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAndClose();
            }
        });

        originalHighQuality = DeviceInfo.readHighQuality(getApplicationContext());
        highQuality = originalHighQuality;

        Switch toggle = (Switch) findViewById(R.id.home_quality_config_switch);
        toggle.setChecked(originalHighQuality);

        QualityCheckedChangeListener changeListener =
                new QualityCheckedChangeListener(this);

        toggle.setOnCheckedChangeListener(changeListener);
    }

    public final void saveAndClose() {

        // Example: a stored value of false and a current value of true trigger the full reset;
        // false and false close at once.
        if (originalHighQuality != highQuality) {
            handler.post(new ShowQualityProgressRunnable(this));

            // The reset deletes data, so it runs off the main thread, and UI work is posted back
            // through handler. Cached contents are deleted before the new flag is written, and the
            // app config is updated last.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AutoDownloadHelper.resetData(getApplicationContext());
                    AppContainer container = (AppContainer) getApplication();
                    AppConfig appConfig = container.config;
                    ContentCache.deleteAllContents(getApplicationContext(), appConfig);
                    writeHighQuality(getApplicationContext(), highQuality);
                    AppContainer cont = (AppContainer) getApplication();
                    cont.config.highQuality = highQuality;
                    handler.post(new ShowQualityConfigProgressRunnable(QualityConfigAct.this));
                    finish();
                    overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                }
            }).start();
        } else {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
        }
    }

    /**
     * Writes "use_high_quality" to the default shared preferences; commit writes synchronously and
     * returns whether it succeeded.
     */
    private boolean writeHighQuality(Context ctx, boolean isHighQuality) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("use_high_quality", isHighQuality).commit();
    }

    /**
     * Back applies the change exactly like the left toolbar button does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                saveAndClose();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
