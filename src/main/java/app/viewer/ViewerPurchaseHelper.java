/*
 * Opens the purchase dialog for one media code and passes a completed purchase on to the viewer's
 * result listener. The dialog's dismiss listener holds the helper and forwards onPurchased to the
 * helper's callback. A dismissal without a purchase does nothing.
 */
package app.viewer;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.billing.PurchaseDialogFragment;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;

/**
 * ビューアの購入ダイアログ。購入されたら callback に知らせる
 */
public class ViewerPurchaseHelper {

	public final ImageViewerAct.PurchaseResultListener callback;

	public ViewerPurchaseHelper(ImageViewerAct.PurchaseResultListener callback) {
		this.callback = callback;
	}

	/** 紙面コードの商品の購入ダイアログを開く（開いているときは何もしない） */
	public void show(FragmentActivity activity, String mediaCode) {
		// The lookup here and the show call at the end use the same tag, "purchase". Changing one
		// without the other would let dialogs stack up on repeated page changes.
		if (activity.getSupportFragmentManager().findFragmentByTag("purchase") != null) return;
		PurchaseDialogFragment dialog = new PurchaseDialogFragment();
		Bundle args = new Bundle();
		args.putString("media_code", mediaCode);
		dialog.setArguments(args);
		dialog.dismissListener = new DialogListener(this);
		dialog.show(activity.getSupportFragmentManager(), "purchase");
	}

	public static class DialogListener implements PurchaseDialogFragment.DismissListener {
		public final ViewerPurchaseHelper helper;

		public DialogListener(ViewerPurchaseHelper helper) {
			this.helper = helper;
		}

		@Override
		public void onDismissed() {
		}

		@Override
		public void onPurchased() {
			helper.callback.onPurchased();
		}
	}
}
