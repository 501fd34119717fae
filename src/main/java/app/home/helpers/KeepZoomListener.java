/*
 * Saves the state of a toggle on the viewer settings screen under the preference key keep_zoom2
 * each time it changes.
 */
package app.home.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import jp.co.norretra.norretra_shimbun.home.ViewerConfigAct;

/**
 * トグルスイッチの状態を保存する
 */
public class KeepZoomListener implements CompoundButton.OnCheckedChangeListener {
    public final ViewerConfigAct configAct;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public KeepZoomListener(final ViewerConfigAct configAct){
        this.configAct = configAct;
    }

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Uses the app's default preference file, so readers must fetch keep_zoom2 from
        // PreferenceManager's default preferences, not from a named file.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.configAct.getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("keep_zoom2", isChecked);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // listener returns; its boolean result is ignored.
        editor.commit();
    }
}
