/*
 * Maps the radio button chosen in the viewer settings zoom group to an index from 0 to 4 and saves
 * it under tap_zoom_scale2 in the default shared preferences. Each selection change overwrites the
 * previously stored index.
 */
package app.home.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.ViewerConfigAct;

/**
 * 設定画面のズーム率変更イベントをリスンしてSharedPreferenceに設定する。
 */
public class ZoomScaleListener implements RadioGroup.OnCheckedChangeListener {
    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------
    public final ViewerConfigAct configAct;

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------
    public ZoomScaleListener(final ViewerConfigAct configAct){
        this.configAct = configAct;
    }

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(final RadioGroup radioGroup, int checkedId) {
        // RadioGroup reports -1 when its selection is cleared; nothing is saved then, so the last
        // stored index stays.
        if(checkedId == -1)
            return;

        int indexFromCheckedId;
        // The four listed ids map to 0, 1, 3 and 4; for example, checking radio4 stores 3.
        switch (checkedId){
            case R.id.home_viewer_config_kakudai_radio1:
                indexFromCheckedId = 0;
                break;
            case R.id.home_viewer_config_kakudai_radio2:
                indexFromCheckedId = 1;
                break;
            case R.id.home_viewer_config_kakudai_radio4:
                indexFromCheckedId = 3;
                break;
            case R.id.home_viewer_config_kakudai_radio5:
                indexFromCheckedId = 4;
                break;
            default:
                // Any id not listed above stores 2, so index 2 is the fallback value.
                indexFromCheckedId = 2;
        }

        // tap_zoom_scale2に設定
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.configAct.getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("tap_zoom_scale2", indexFromCheckedId);
        // commit is synchronous and its result is ignored, so a failed write goes unnoticed.
        editor.commit();
    }
}
