/*
 * Opens a mail composer addressed to the configured inquiry address, or opens the inquiry web
 * screen when that address is empty.
 */
package app.home.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.config.AppContainer;
import jp.co.norretra.norretra_shimbun.home.InquiryWebAct;

/**
 * 問い合わせメール
 */
public class MailUtil {

	/**
	 * 設定の問い合わせ先（ask_mail_addr）宛てのメールを作る。メールアプリがなければ ActivityNotFoundException。
	 * 宛先が設定にないときは問い合わせフォーム（inquiry_web_url）を開く
	 */
	public static void launch(Context context, Activity activity) throws ActivityNotFoundException {
		String address = ((AppContainer) context.getApplicationContext()).config.settings.askMailAddr;
		if (address.isEmpty()) {
			activity.startActivity(new Intent(context, InquiryWebAct.class));
			return;
		}
		// ACTION_SENDTO with a mailto: URI is handled only by mail apps; with none installed,
		// startActivity throws ActivityNotFoundException.
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}
}
