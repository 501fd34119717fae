/*
 * Handles the product query started by the purchase button. On success it looks up the details for
 * the dialog's product ID, registers a callback on the billing manager that returns this dialog,
 * and launches the billing flow on the dialog's activity. Cancel only schedules the overlay to
 * hide, while error also shows an OK alert.
 */
package app.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.Objects;

import app.dialog.AlertCallback;

/**
 * 商品情報の取得舌の結果
 */
public class PurchaseResultCallback implements BillingManager.ResultCallback
{
	public final PurchaseDialogFragment fragment;
	public final BillingManager billingClient;
	public final String productId;


	@Override
	public void onCancel()
	{
		// The purchase button stays clickable, so the user can tap it again.
		PurchaseDialogFragment.hideProgress( fragment );
	}

	@Override
	public void onError()
	{
    	// エラーがあった場合
		PurchaseDialogFragment.hideProgress( fragment );
		final String tt = "エラー";
		final String mm = "処理に失敗しました。時間を置いてから再度お試しください。";
		final String bb1 = "ok";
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

	@Override
	public void onSuccess()
	{
		// 購入画面の表示
		final BillingManager finalBillingClient = billingClient;
		final Activity finalActivity = fragment.getActivity();
		final String finalProductId = productId;
		// The manager is given only this dialog, through getDialog.
		final BillingManager.PurchaseCallback listener =  new BillingManager.PurchaseCallback()
		{
			@Override
			public PurchaseDialogFragment getDialog()
			{
				return fragment;
			}
		};
		final SkuDetails skuDetails = finalBillingClient.getSkuDetails( finalProductId );
		Objects.toString( skuDetails );
		// With no details for productId, nothing is launched.
		if( skuDetails != null )
		{
			skuDetails.getSku();
			skuDetails.getPrice();
			skuDetails.getDescription();
			// Assigned before the flow is launched, replacing any callback left from an earlier
			// tap.
			finalBillingClient.listener = listener;
			// Any result other than OK also reaches the manager's purchasesListener with a null
			// list, so the returned result is not checked here.
			final BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails( skuDetails ).build();
			finalBillingClient.billingClient.launchBillingFlow( finalActivity, params );
		}
	}


	/**
	 * コンストラクタ
	 *
	 * @param f						ダイアログ
	 * @param b						支払いクライアント
	 * @param p						商品ID
	 */
	public PurchaseResultCallback( PurchaseDialogFragment f, BillingManager b, String p )
	{
		fragment = f;
		billingClient = b;
		productId = p;
	}
}
