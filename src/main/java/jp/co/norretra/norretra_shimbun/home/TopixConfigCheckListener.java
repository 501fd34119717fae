/*
 * Saves each checkbox change on the topic settings screen as a boolean preference.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.widget.CompoundButton;

import app.prefs.PreferenceWriter;

/**
 * チェックイベントです
 * 
 *
 */
public class TopixConfigCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final DownloadTopixConfigAct configAct;
	
	public TopixConfigCheckListener(DownloadTopixConfigAct act) {
		super();
		configAct = act;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag must hold a TopixItem. Its prefKey names the preference, so each toggle
		// writes isChecked straight through.
		DownloadTopixConfigAct.TopixItem topixItem = (DownloadTopixConfigAct.TopixItem) buttonView.getTag();
		PreferenceWriter.putBoolean(configAct.getApplicationContext(), topixItem.prefKey, isChecked);
	}
}
