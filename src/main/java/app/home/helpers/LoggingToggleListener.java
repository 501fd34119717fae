/*
 * Saves the state of a toggle on the viewer settings screen under the preference key
 * loging_enabled each time it changes.
 */
package app.home.helpers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import jp.co.norretra.norretra_shimbun.home.ViewerConfigAct;

/**
 * トグルスイッチの状態を保存する
 */
public class LoggingToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final ViewerConfigAct configAct;

    // ---------------------------------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------------------------------
    public LoggingToggleListener(final ViewerConfigAct configAct){
        this.configAct = configAct;
    }

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Uses the app's default preference file, so readers must fetch loging_enabled from
        // PreferenceManager's default preferences, not from a named file.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.configAct.getApplicationContext());
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("loging_enabled", isChecked);
        // commit writes synchronously on the calling thread, so the value is stored before the
        // listener returns; its boolean result is ignored.
        editor.commit();
    }
}
