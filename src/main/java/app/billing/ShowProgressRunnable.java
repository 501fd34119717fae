/*
 * Makes the dialog's touch-blocking progress overlay visible; posted when the dialog opens and on
 * each purchase-button tap.
 */
package app.billing;

import android.view.View;

/**
 * プログレスを表示する
 */
public class ShowProgressRunnable implements Runnable
{
	public final PurchaseDialogFragment fragment;

	@Override
	public void run()
	{
		fragment.progressLayout.setVisibility( View.VISIBLE );
	}


	/**
	 * コンストラクタ
	 *
	 * @param f 	ダイアログ
	 */
	public ShowProgressRunnable( PurchaseDialogFragment f )
	{
		fragment = f;
	}
}
