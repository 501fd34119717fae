package app.home.helpers;

import android.widget.CompoundButton;

import jp.co.norretra.norretra_shimbun.home.QualityConfigAct;

/**
 * 配信画質チェック切り替えリスナー<br>
 *
 */

public class QualityCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	
	/** 呼び出し元 */
	public final QualityConfigAct activity;
	
	/**
	 * コンストラクタ
	 * @param a QualityConfigAct
	 */
	public QualityCheckedChangeListener (QualityConfigAct a){
		 // The listener only writes highQuality on the activity. Nothing is saved here.
		 activity = a;
	}

	/**
	 * @param buttonView CompoundButton
	 * @param isChecked チェック状態
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		//設定値の保持
		activity.highQuality = isChecked;
	}

}
