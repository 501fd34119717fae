/*
 * Shows the viewer settings screen. It reads four preferences, preselects the matching radio
 * buttons and switches, and attaches listeners from app.home.helpers that handle later changes.
 * The toolbar back button and the hardware back key both finish the activity with the same
 * slide-out animation. When the window focus changes, the radio buttons are sized from the root
 * layout and both groups are made visible.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.co.norretra.norretra_shimbun.R;

import app.home.helpers.ViewerScrollSpeedListener;
import app.home.helpers.ZoomScaleListener;
import app.home.helpers.KeepZoomListener;
import app.home.helpers.LoggingToggleListener;

/**
 * 閲覧設定画面です
 *
 */
public class ViewerConfigAct extends FragmentActivity {
	public static final int NO_RESULT_CODE = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.home_viewer_config);
		
		// Both toolbar buttons are given the icon font from assets, so their text is drawn as icon
		// glyphs.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
		TextView textView = (TextView) findViewById(R.id.home_viewer_config_toolbar_button_right);
		textView.setTypeface(typeface);
		// textView is reused here, and only this left button gets the click listener below.
		textView = (TextView) findViewById(R.id.home_viewer_config_toolbar_button_left);
		textView.setTypeface(typeface);
		// 戻るボタン
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
				// This is the same exit animation as in onKeyDown, so keep the two in step.
				overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
			}
		});
		
		// スクロール速度
		int speedLevel = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("zoom_scroll_speed2", 2);
		// Missing values fall back to defaults: speed and scale to 2, which is the third button,
		// keep-zoom to off and logging to on.
		int scale = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("tap_zoom_scale2", 2);
		boolean keepZoom = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("keep_zoom2", false);
		boolean logging = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("loging_enabled", true);
		
		// スクロールイベント
		RadioGroup group = (RadioGroup) findViewById(R.id.home_viewer_config_scroll_radiogroup);
		// The listener is attached before group.check, so the initial preselection is also passed
		// to ViewerScrollSpeedListener.
		group.setOnCheckedChangeListener(new ViewerScrollSpeedListener(this));
		
		// 範囲外の値は中央の選択肢にする
		int radioId = R.id.home_viewer_config_scroll_radio3;
		// Levels 0 to 4 map to radio1 to radio5. A stored 3 selects radio4, while 7 or -1 matches
		// no case and keeps radio3.
		switch (speedLevel) {
		case 0:
			radioId = R.id.home_viewer_config_scroll_radio1;
			break;
		case 1:
			radioId = R.id.home_viewer_config_scroll_radio2;
			break;
		case 2:
			radioId = R.id.home_viewer_config_scroll_radio3;
			break;
		case 3:
			radioId = R.id.home_viewer_config_scroll_radio4;
			break;
		case 4:
			radioId = R.id.home_viewer_config_scroll_radio5;
			break;
		}
		if (radioId != 0) {
			group.check(radioId);
		}
		
		group = (RadioGroup) findViewById(R.id.home_viewer_config_kakudai_radiogroup);
		group.setOnCheckedChangeListener(new ZoomScaleListener(this));
		
		// Zoom scale uses the same 0 to 4 mapping and the same middle default. Its listener is
		// also set before check.
		radioId = R.id.home_viewer_config_kakudai_radio3;
		switch (scale) {
		case 0:
			radioId = R.id.home_viewer_config_kakudai_radio1;
			break;
		case 1:
			radioId = R.id.home_viewer_config_kakudai_radio2;
			break;
		case 2:
			radioId = R.id.home_viewer_config_kakudai_radio3;
			break;
		case 3:
			radioId = R.id.home_viewer_config_kakudai_radio4;
			break;
		case 4:
			radioId = R.id.home_viewer_config_kakudai_radio5;
			break;
		}
		if (radioId != 0) {
			group.check(radioId);
		}
		
		// ズーム継続
		Switch optionSwitch = (Switch) findViewById(R.id.home_viewer_config_keep_zoom_switch);
		// Unlike the radio groups, each switch gets its stored value before its listener, so
		// restoring the value does not call the listener.
		optionSwitch.setChecked(keepZoom);
		optionSwitch.setOnCheckedChangeListener(new KeepZoomListener(this));
		
		// ログ送信
		Switch loggingSwitch = (Switch) findViewById(R.id.home_viewer_config_sendlog_enabled_switch);
		loggingSwitch.setChecked(logging);
		loggingSwitch.setOnCheckedChangeListener(new LoggingToggleListener(this));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key is consumed here so the custom slide-out animation runs instead of the
		// default one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LinearLayout layout = (LinearLayout) findViewById(R.id.home_viewer_config_root_layout);
		Point point = new Point(0, 0);
		point.set(layout.getWidth(), layout.getHeight());
		// Each button's side is a seventh of the root layout's shorter side, using integer
		// division: 1080x1920 gives 1080/7 = 154 px. This runs on every focus change, gained or
		// lost.
		int size = Math.min(point.x, point.y) / 7;
		// One params object is shared by all ten buttons.
		RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
		((RadioButton) findViewById(R.id.home_viewer_config_kakudai_radio1)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_kakudai_radio2)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_kakudai_radio3)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_kakudai_radio4)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_kakudai_radio5)).setLayoutParams(params);
		((RadioGroup) findViewById(R.id.home_viewer_config_kakudai_radiogroup)).setVisibility(View.VISIBLE);
		((RadioButton) findViewById(R.id.home_viewer_config_scroll_radio1)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_scroll_radio2)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_scroll_radio3)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_scroll_radio4)).setLayoutParams(params);
		((RadioButton) findViewById(R.id.home_viewer_config_scroll_radio5)).setLayoutParams(params);
		((RadioGroup) findViewById(R.id.home_viewer_config_scroll_radiogroup)).setVisibility(View.VISIBLE);
	}
}
