/*
 * Handles the product query started when the purchase dialog opens and fills its two item-name
 * lines from the result. On success it looks up the details for the product ID matched to the
 * paper code, then shows the local name and the store description. On cancel, on error or when
 * details are missing, it shows the no-items message and makes the purchase button unclickable.
 * Each path ends by scheduling the overlay to hide 500 ms later, and errors also raise an OK
 * alert.
 */
package app.billing;

import com.android.billingclient.api.SkuDetails;

import app.dialog.AlertCallback;

/**
 * 商品情報の取得鈴の結果
 */
public class ItemNamesResultCallback implements BillingManager.ResultCallback
{
	public final PurchaseDialogFragment fragment;
	public final BillingManager billingClient;
	public final String productId;
	public final String itemTitle;


	@Override
	public void onCancel()
	{
		PurchaseDialogFragment.hideProgress( fragment );
		// The message and the button change are posted so they run on the handler's thread;
		// setItemNames posts again, so the text changes one message after the button is disabled.
		fragment.handler.post
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					PurchaseDialogFragment.setItemNames(  fragment, "現在購入可能な商品がありません。", "" );
					fragment.purchaseButton.setClickable( false );
				}
			}
		);
    	PurchaseDialogFragment.hideProgress(fragment );
	}

	@Override
	public void onSuccess()
	{
		// Null when the queried details hold no entry for productId, which leads to the same
		// no-items display as cancel and error.
		final SkuDetails skuDetails = billingClient.getSkuDetails( productId );
		if( skuDetails == null )
		{
			// 商品情報が取得できなかった場合
			fragment.handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						PurchaseDialogFragment.setItemNames( fragment, "現在購入可能な商品がありません。", "" );
						fragment.purchaseButton.setClickable( false );
					}
				}
			);
		}
		else
		{
			skuDetails.getSku();
			skuDetails.getPrice();
			skuDetails.getDescription();
			skuDetails.getTitle();
			// The first line keeps the title from the local config, and the second shows the
			// Play description. setItemNames posts to the handler itself.
			PurchaseDialogFragment.setItemNames( fragment, itemTitle, skuDetails.getDescription() );
		}
		PurchaseDialogFragment.hideProgress( fragment );
	}

	@Override
	public void onError()
	{
		// エラーがあった場合
		PurchaseDialogFragment.hideProgress( fragment );
		fragment.handler.post
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					PurchaseDialogFragment.setItemNames( fragment, "現在購入可能な商品がありません。", "" );
					fragment.purchaseButton.setClickable(false );
				}
			}
		);
		final String tt = "エラー";
		final String mm = "処理に失敗しました。時間を置いてから再度お試しください。";
		final String bb1 = "ok";
		// The alert's OK button does nothing further; the dialog stays open with the purchase
		// button disabled.
		fragment.showAlert( tt, mm, bb1, new AlertCallback()
		{
			@Override
			public void onNegativeClick(){}

			@Override
			public void onPositiveClick()
			{
			}
		});
	}


	/**
	 * コンストラクタ
	 *
	 * @param f 			ダイアログ
	 * @param b				支払いクライアント
	 * @param p				商品ID
	 * @param i				商品名
	 */
	public ItemNamesResultCallback( PurchaseDialogFragment f, BillingManager b, String p, String i )
	{
		fragment = f;
		billingClient = b;
		productId = p;
		itemTitle = i;
	}
}
