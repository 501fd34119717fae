/*
 * Reports whether a media code is covered by an owned subscription, as SUBSCRIBED (10) or
 * NOT_SUBSCRIBED (0).
 */
package app.topix;

import android.content.Context;

import java.util.ArrayList;

import app.billing.PurchaseStorage;
import app.config.AppConfig;
import app.settings.AppSettings;

/**
 * 媒体の購読状態
 */
public class TopixDownloadChecker {

	/** 媒体を含む定期購読を購入済み */
	public static final int SUBSCRIBED = 10;
	public static final int NOT_SUBSCRIBED = 0;

	/**
	 * 購入済みの商品（PurchaseStorage）に mediaCode を含む定期購読（iap_subscription_data）があれば SUBSCRIBED
	 */
	public static int checkStatus(Context context, String mediaCode, AppConfig config) {
		ArrayList<String> owned = PurchaseStorage.loadPurchaseTokens(context);
		// Missing purchase data or missing settings count as not subscribed instead of throwing.
		if (owned == null || config == null || config.settings == null || config.settings.iapSubscriptionData == null) {
			return NOT_SUBSCRIBED;
		}
		for (AppSettings.IapSubscription subscription : config.settings.iapSubscriptionData) {
			// The first subscription whose product is owned and whose media codes contain the code
			// decides the result, e.g. owned product p1 listing media A gives SUBSCRIBED for A.
			if (owned.contains(subscription.productId) && subscription.mediaCodes.contains(mediaCode)) {
				return SUBSCRIBED;
			}
		}
		return NOT_SUBSCRIBED;
	}
}
