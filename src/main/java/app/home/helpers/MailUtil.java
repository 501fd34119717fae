package app.home.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.config.AppContainer;

/**
 * 問い合わせメール
 */
public class MailUtil {

	/**
	 * 設定の問い合わせ先（ask_mail_addr）宛てのメールを作る。メールアプリがなければ ActivityNotFoundException
	 */
	public static void launch(Context context, Activity activity) throws ActivityNotFoundException {
		String address = ((AppContainer) context.getApplicationContext()).config.settings.askMailAddr;
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}
}
