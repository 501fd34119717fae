/*
 * Shows the no-items message with an empty second line and makes the purchase button unclickable;
 * posted when no configured product matches the paper code.
 */
package app.billing;

/**
 * 商品名表示
 */
public class NoItemsRunnable implements Runnable
{
	public final PurchaseDialogFragment fragment;

	@Override
	public void run()
	{
		PurchaseDialogFragment.setItemNames( fragment, "現在購入可能な商品がありません。", "");
		fragment.purchaseButton.setClickable( false );
	}


	/**
	 * コンストラクタ
	 *
	 * @param f 	ダイアログ
	 */
	public NoItemsRunnable( PurchaseDialogFragment f )
	{
		fragment = f;
	}
}
