/*
 * Hides the dialog's progress overlay by setting it GONE; it is posted 500 ms late from
 * hideProgress and onCreateDialog.
 */
package app.billing;

import android.view.View;

/**
 * プログレスを隠す
 */
public class HideProgressRunnable implements Runnable
{
	public final PurchaseDialogFragment fragment;

	@Override
	public void run()
	{
		fragment.progressLayout.setVisibility( View.GONE );
	}


	/**
	 * コンストラクタ
	 *
	 * @param f 	ダイアログ
	 */
	public HideProgressRunnable( PurchaseDialogFragment f )
	{
		fragment = f;
	}
}
