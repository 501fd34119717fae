package app.billing;

/**
 * 商品名表示
 */
public class SetItemNamesRunnable implements Runnable
{
	public final PurchaseDialogFragment fragment;
	public final String itemName1;
	public final String itemName2;

	@Override
	public void run()
	{
		// The views are assigned in onCreateDialog; running this before then throws
		// NullPointerException.
		fragment.itemName1View.setText( itemName1 );
		fragment.itemName2View.setText( itemName2 );
	}


	/**
	 * コンストラクタ
	 *
	 * @param f 				ダイアログ
	 * @param i1				商品名1
	 * @param i2				商品名2
	 */
	public SetItemNamesRunnable( PurchaseDialogFragment f, String i1, String i2 )
	{
		fragment = f;
		itemName1 = i1;
		itemName2 = i2;
	}
}
