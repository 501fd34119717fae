/*
 * Shows an admin settings screen with three spinners, date and time buttons, and a checkbox, and
 * restores their state each time the activity starts. onStart finds the views, attaches the
 * listeners, then calls loadSettings. loadSettings reads the "admin_setting" preferences and
 * DateTimePrefs and enables controls according to the date type. The year-to-minute fields hold
 * the chosen moment. The picker callbacks update those fields, save all five through
 * DateTimePrefs, and refresh the button labels.
 */
package jp.renrerel.viewer.viewer;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;

import jp.co.norretra.norretra_shimbun.R;

import app.viewer2.AdminModeSelectListener;
import app.viewer2.AdDateTypeListener;
import app.viewer2.AddHourListener;
import app.viewer2.DateClickListener;
import app.viewer2.TimeClickListener;
import app.viewer2.AdInfoVisibilityListener;
import app.viewer2.AdminCloseListener;
import app.viewer2.DateTimePrefs;

public class AdminSetting extends Activity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
	public Spinner admin_mode_spinner;
	public Spinner add_date_type_spinner;
	public Spinner add_hour_spinner;
	public Button date_button;
	public Button time_button;
	public CheckBox adVisibleCheckBox;


	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;

	/**
	 * The admin_mode spinner position used when nothing is stored.
	 */
	public static final int DEFAULT_MODE = 0;

	public final void loadSettings()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("admin_setting", MODE_PRIVATE);
		int mode = pref.getInt("admin_mode", DEFAULT_MODE);
		admin_mode_spinner.setSelection(mode);

		mode = DateTimePrefs.getDateType(getApplicationContext());;
		add_date_type_spinner.setSelection(mode);

		// add_hour is stored as a spinner position and falls back to position 9.
		mode = pref.getInt("add_hour", 9);
		add_hour_spinner.setSelection(mode);

		Calendar date = DateTimePrefs.getSavedDate(getApplicationContext());
		year = date.get(Calendar.YEAR);
		// Calendar months are 0-based; updateDateButton adds 1 for display.
		month = date.get(Calendar.MONTH);
		day = date.get(Calendar.DAY_OF_MONTH);
		hour = date.get(Calendar.HOUR_OF_DAY);
		minute = date.get(Calendar.MINUTE);

		// Date type 1 enables only the hour spinner, 2 enables only the date and time buttons, and
		// 0 enables neither. Any other value leaves the enabled states as they are.
		switch(DateTimePrefs.getDateType(getApplicationContext()))
		{
		case 1:
			add_hour_spinner.setEnabled(true);
			date_button.setEnabled(false);
			time_button.setEnabled(false);
			break;
		case 2:
			add_hour_spinner.setEnabled(false);
			date_button.setEnabled(true);
			time_button.setEnabled(true);
			break;
		case 0:
			add_hour_spinner.setEnabled(false);
			date_button.setEnabled(false);
			time_button.setEnabled(false);
			break;

		}
		updateDateButton();
		updateTimeButton();

		if (adVisibleCheckBox != null) {
			// Defaults to shown. If the restored value differs from the current state, setChecked
			// fires the listener attached in onStart.
			boolean show = pref.getBoolean("ad_info_visible", true);
			adVisibleCheckBox.setChecked(show);
		}
		return;
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs on every return to the screen, so views are rebound and settings reloaded
		// each time. loadSettings runs last because it uses all of the fields set below.
		FrameLayout returnButton = (FrameLayout)findViewById(R.id.admin_setting_return_button);
		returnButton.setOnClickListener(new AdminCloseListener(this));

		admin_mode_spinner = (Spinner)findViewById(R.id.admin_setting_admin_mode_spinner);
		admin_mode_spinner.setOnItemSelectedListener(new AdminModeSelectListener(this));
		add_date_type_spinner = (Spinner)findViewById(R.id.admin_setting_addate_type_spinner);
		add_date_type_spinner.setOnItemSelectedListener(new AdDateTypeListener(this));

		add_hour_spinner = (Spinner)findViewById(R.id.admin_setting_addhour_spinner);
		add_hour_spinner.setOnItemSelectedListener(new AddHourListener(this));

		date_button = (Button)findViewById(R.id.admin_setting_date_button);
		date_button.setOnClickListener(new DateClickListener(this));

		time_button = (Button)findViewById(R.id.admin_setting_time_button);
		time_button.setOnClickListener(new TimeClickListener(this));

		adVisibleCheckBox = (CheckBox)findViewById(R.id.admin_setting_ad_visible_cb);
		adVisibleCheckBox.setOnCheckedChangeListener(new AdInfoVisibilityListener(this));

		loadSettings();

	}

	public final void updateDateButton() {
		// Returns early when called before onStart has found the button.
		if (date_button == null) {
			return;
		}
		// Month is stored 0-based, so month 0 prints as 01. %02d pads single digits, so day 5
		// prints as 05.
		String date = String.format("%04d/%02d/%02d", year, month+1, day);
		date_button.setText(date);
	}

	public final void updateTimeButton() {
		if (time_button == null) {
			return;
		}
		// Zero-padded 24-hour form: hour 9 and minute 5 give 09:05.
		String time = String.format("%02d:%02d", hour, minute);
		time_button.setText(time);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを消す
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.admin_setting);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		// saveDateTime takes all five fields, so the current hour and minute are saved again along
		// with the new date.
		DateTimePrefs.saveDateTime(getApplicationContext(), this.year, this.month, this.day, hour, minute);
		updateDateButton();
		return;
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
		// The current year, month and day are saved again along with the new time.
		DateTimePrefs.saveDateTime(getApplicationContext(), this.year, this.month, this.day, hour, minute);
		updateTimeButton();
		return;
	}

}
