/*
 * Turns the checked scroll-speed radio button into a level from 0 to 4 and stores it at once in
 * the default shared preferences under zoom_scroll_speed2.
 */
package app.home.helpers;

import android.preference.PreferenceManager;
import android.widget.RadioGroup;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.home.ViewerConfigAct;

/**
 * ズームスクロールラジオチェックリスナー<br>
 */
public class ViewerScrollSpeedListener implements RadioGroup.OnCheckedChangeListener {
	
	/** 呼び出し元 */
	public final ViewerConfigAct activity;
	
	/**
	 * コンストラクタ
	 * @param a ViewerConfigAct
	 */
	public ViewerScrollSpeedListener (ViewerConfigAct a){
		 activity = a;
	}

	/**
	 * 設定値変更
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		int speedLevel;
		// radio1, radio2, radio4 and radio5 give 0, 1, 3 and 4. Any other id, including -1 for a
		// cleared group, gives the middle level 2.
		switch(checkedId){
		case R.id.home_viewer_config_scroll_radio1:
			speedLevel = 0;
			break;
		case R.id.home_viewer_config_scroll_radio2:
			speedLevel = 1;
			break;
		case R.id.home_viewer_config_scroll_radio4:
			speedLevel = 3;
			break;
		case R.id.home_viewer_config_scroll_radio5:
			speedLevel = 4;
			break;
		default:
			speedLevel = 2;
			break;
		}
		// RadioGroup passes -1 when the selection is cleared, so nothing is stored then. commit
		// writes synchronously on the calling thread.
		if (checkedId != -1){
			//設定値の保存
	        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
					.putInt("zoom_scroll_speed2", speedLevel).commit();
		}
	}

}
