/*
 * Builds a custom dialog where the user edits sex, birthday, address and job, prefilled from the
 * values UserInfo has stored. onCreateDialog loads the saved values into fields and binds the
 * spinners and buttons. It also wires the birthday button to a date picker whose set and cancel
 * listeners write back into year, month and day. Either bottom button saves the current selections
 * through saveAttributes, dismisses the dialog, then notifies the listener. onActivityCreated runs
 * after the dialog exists and narrows its width.
 */
package app.attribute;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.config.AppConfig;
import app.config.AppContainer;
import jp.co.norretra.norretra_shimbun.R;

// DialogFragmentを拡張したダイアログ生成サービスクラス
public class AttributeDialogFragment extends DialogFragment {
	/**
	 * Sentinel value for year (and month) meaning no birthday has been chosen; it is checked
	 * wherever the birthday is formatted or saved.
	 */
	public static final int EMPTY = 0;

	public AttributeDialogListener listener 	= null;
	public Spinner sexSpinner 					= null;
	public Button birthdayButton 				= null;
	public Spinner addressSpinner 				= null;
	public Spinner jobSpinner         			= null;
	public Button zipcodeButton				= null;
    public int sex								= 0;
	public int year 							= EMPTY;
	/**
	 * Zero-based month, as the date picker reports it; one is added when formatting or saving.
	 */
	public int month 							= EMPTY;
	public int day 							= 1;
	public int address 						= 0;
	public int job 						    = 0 ;
	public String zipcodePrefix  				= "000";
	public String zipcodeSuffix  				= "0000";
	public AppConfig config;
	public FragmentActivity hostActivity;

	// Activityからダイアログボタンクリックイベントを受け取るためのリスナー
	public interface AttributeDialogListener {
		void onLeftClick();
		void onRightClick();
	}
	
	/**
	 * Reads the spinner positions rather than the sex, address and job fields, so onCreateDialog
	 * must already have bound the spinners. For example, year 1990, month 4, day 7 is stored as
	 * "19900507", and an unset year stores an empty string.
	 */
	public static void saveAttributes(AttributeDialogFragment self) {

		String birthday = (self.year == EMPTY) ? "" :  String.format("%04d%02d%02d", self.year, self.month + 1, self.day);
		int sex         = self.sexSpinner.getSelectedItemPosition();
		int address     = self.addressSpinner.getSelectedItemPosition();
		int job         = self.jobSpinner.getSelectedItemPosition();
		SharedPreferences preference = self.getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);

		preference.edit().putInt("sex", sex).commit();
		preference.edit().putString("birthday", birthday).commit();
		preference.edit().putInt("job", job).commit();
		preference.edit().putInt("address", address).commit();
        // Clearing has_sent makes the next sendAttributesIfNeeded call upload these new values.
        preference.edit().putBoolean("has_sent", false).commit();

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		// Requires the hosting activity's Application to be an AppContainer; otherwise the cast
		// fails.
		config = ((AppContainer)(getActivity().getApplication())).config;
		Dialog dialog = new Dialog(getActivity());
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.attribute);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
		// 保存データを読み込む
		sex     = UserInfo.getSex(getActivity());
		String birthday = UserInfo.getBirthday(getActivity());
		// A value shorter than eight characters is treated as unset; otherwise "19900507" splits
		// into year 1990, zero-based month 4 and day 7.
		if ( (birthday.equals("")) || (birthday.length() < 8)) {
			year = EMPTY;
			month = 0;
			day = 1;
		} else {
			year  = Integer.valueOf(birthday.substring(0, 4));
			month = Integer.valueOf(birthday.substring(4, 6)) - 1;
			day   = Integer.valueOf(birthday.substring(6));
		}

		address = UserInfo.getAddress(getActivity());
		job 	= UserInfo.getJob(getActivity());

		String zipcode = UserInfo.getZipcode(getActivity());
		// getZipcode returns at least seven characters, so the three-character split stays in
		// range; "1234567" gives "123" and "4567".
		zipcodePrefix  = zipcode.substring(0, 3);
		zipcodeSuffix  = zipcode.substring(3);

		sexSpinner = (Spinner)dialog.findViewById(R.id.attribute_sex_spinner);
		sexSpinner.setSelection(sex);
		
		birthdayButton = (Button)dialog.findViewById(R.id.attribute_birthday_button);
		updateBirthdayText();
		birthdayButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				AttributeDateListener listener = new AttributeDateListener(AttributeDialogFragment.this);
				DatePickerDialog dialog = 
						new DatePickerDialog(AttributeDialogFragment.this.getActivity(), R.style.DatePicker, listener,
								(year == EMPTY) ? 2000 : year, (year == EMPTY) ? 1 : month, (year == EMPTY) ? 1 : day);
				// Cancelling the picker resets the birthday to unset rather than keeping the
				// previous value.
				dialog.setOnCancelListener(new AttributeCancelListener(AttributeDialogFragment.this));
				dialog.show();
			}
		});
		

		addressSpinner = (Spinner)dialog.findViewById(R.id.attribute_address_spinner);
		addressSpinner.setSelection(address);

        jobSpinner = (Spinner)dialog.findViewById(R.id.attribute_job_spinner);
        jobSpinner.setSelection(job);

		zipcodeButton = (Button)dialog.findViewById(R.id.attribute_zipcode_button);
		LinearLayout zipcode_layout = (LinearLayout) dialog.findViewById(R.id.attribute_zipcode_layout);
		// The zipcode row is hidden, so zipcodePrefix and zipcodeSuffix are loaded but not edited
		// here.
		zipcode_layout.setVisibility(View.GONE);

		FrameLayout leftButton = (FrameLayout)dialog.findViewById(R.id.attribute_dialog_left_button);
		leftButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Saving happens before dismiss and before the callback, so the preferences are
				// already written when onLeftClick runs.
				AttributeDialogFragment.saveAttributes(AttributeDialogFragment.this);
				AttributeDialogFragment.this.dismiss();
				if(AttributeDialogFragment.this.listener != null)
					AttributeDialogFragment.this.listener.onLeftClick();
			}
		});
		
		FrameLayout rightButton = (FrameLayout)dialog.findViewById(R.id.attribute_dialog_right_button);
		rightButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				AttributeDialogFragment.saveAttributes(AttributeDialogFragment.this);
				AttributeDialogFragment.this.dismiss();
				if(AttributeDialogFragment.this.listener != null)
					AttributeDialogFragment.this.listener.onRightClick();
			}
		});
		
		return dialog;
	}

	public final void updateBirthdayText() {
		if (birthdayButton != null){
			String text;
			if(year == EMPTY) 
			{
				text = "未設定";
			}
			else 
			{
				text = String.format("%d年%d月%d日", year, month + 1, day);
			}
			birthdayButton.setText(text);
		}
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog(); 

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes(); 

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// The width is 80 percent of the shorter screen side, so it is the same in portrait and
		// landscape; for example, 1080 by 1920 pixels gives 864.
		lp.width = (int) ((double) Math.min(dm.widthPixels, dm.heightPixels) * 0.8);

		dialog.getWindow().setAttributes(lp);
	}
}
