/*
 * Full-screen, non-cancelable purchase dialog for the paper code passed in its arguments. On
 * creation it finds its views, shows the progress overlay and maps the paper code to a product ID
 * and local name from the app config. It then queries the billing manager for every configured
 * product with an ItemNamesResultCallback, or shows the no-items message when nothing matched.
 * Tapping the purchase button repeats the query with a PurchaseResultCallback, which starts the
 * purchase flow. Callbacks update views only through handler, and the back key and toolbar button
 * notify dismissListener before closing.
 */
package app.billing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import app.dialog.AlertCallback;
import jp.co.norretra.norretra_shimbun.MyApplication;
import jp.co.norretra.norretra_shimbun.R;

/**
 * 購入ダイアログ
 */
public class PurchaseDialogFragment extends DialogFragment
{
	/** ハンドラ */
	public Handler handler = new Handler();
	/** プログレス */
	public FrameLayout progressLayout = null;
	/** 商品名表示 */
	public TextView itemName1View = null;
	/** 商品名表示 */
	public TextView itemName2View = null;
	/** 購入ボタン */
	public Button purchaseButton = null;
	/** ダイアログが消えた */
	public DismissListener dismissListener = null;
	/** 紙面コード */
	public String mediaCode;
	/** 商品情報リポジトリ */
	public app.config.AppConfig productRepository;
	/** 商品ID */
	public String productId = null;

	/**
	 * 商品名の表示
	 *
	 * @param fragment		ダイアログ
	 * @param itemName1		商品名1
	 * @param itemName2		商品名2
	 */
	public static void setItemNames( PurchaseDialogFragment fragment, String itemName1, String itemName2 )
	{
		// Posting lets callbacks from any thread update the two text views; the text changes only
		// when the handler's looper runs the runnable.
		fragment.handler.post( new SetItemNamesRunnable( fragment, itemName1, itemName2 ));
	}

	/**
	 * プログレスを隠す
	 *
	 * @param fragment		ダイアログ
	 */
	public static void hideProgress( PurchaseDialogFragment fragment )
	{
		// Each call schedules its own hide 500 ms later, so the overlay keeps blocking touches for
		// that long after any result.
		fragment.handler.postDelayed( new HideProgressRunnable( fragment ), 500L );
	}

	// ===================================================================
	// ライフサイクル
	// ===================================================================

	/**
	 * ダイアログ作成
	 *
	 */
	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{
		// 紙面コード取得
		Bundle bundle = getArguments();
		String localItemName = "";
		// getArguments must have been set before the dialog is created, or this line fails; a
		// missing media_code becomes an empty code.
		mediaCode = bundle.getString( "media_code", "" );

		// 商品情報リポジトリ
		productRepository = ((app.config.AppContainer)getActivity().getApplication()).config;

		// ダイアログ
		final Dialog dialog = new Dialog( getActivity() );
		dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dialog.setContentView( R.layout.purchase_page_dialog_fragment );
		dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.WHITE ));
		dialog.getWindow().setLayout( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
		// Not cancelable, so a touch outside does nothing and the back key is handled only by the
		// key listener below.
		dialog.setCancelable( false );

		// ダイアログのキー
		dialog.setOnKeyListener( new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
			{
				if( keyCode == KeyEvent.KEYCODE_BACK )
				{
					// Only the key-up event closes the dialog, so one press notifies
					// dismissListener once; the key-down falls through and returns false.
					if(   event.getAction() == KeyEvent.ACTION_UP )
					{
						if( dismissListener != null )
						{
							dismissListener.onDismissed();
						}
						dismiss();
						return( true );
					}
				}
				return( false );
			}
		});

		// フォント
		Typeface type = Typeface.createFromAsset( getActivity().getAssets(), "fontawesome-webfont.ttf" );

		// タイトルバーの戻るボタン
		TextView toolbar = (TextView)dialog.findViewById( R.id.purchasepage_dialog_toolbar_button_left );
		toolbar.setTypeface( type );
		toolbar.setClickable( true );
		toolbar.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// Same close path as the back key: the listener is told first, then the dialog is
				// dismissed.
				if( dismissListener != null )
				{
					dismissListener.onDismissed();
				}
				dismiss();
			}
		});

		// 商品名表示
		itemName1View = (TextView)dialog.findViewById( R.id.purchasepage_dialog_itemname_text1 );
		itemName2View = (TextView)dialog.findViewById( R.id.purchasepage_dialog_itemname_text2 );

		// 購入ボタン
		purchaseButton = (Button)dialog.findViewById( R.id.purchasepage_dialog_purchase_button );
		// Each tap shows the overlay and queries every configured product again before the
		// purchase flow can start.
		purchaseButton.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{

					// プログレス開始
					handler.post( new ShowProgressRunnable( PurchaseDialogFragment.this ));

					// クエリの作成
					ArrayList<String> productIds = new ArrayList<String>();
					try
					{
						int i;
						// An exception while reading the config is swallowed, leaving whatever IDs
						// were collected so far, possibly none, in the query.
						for( i = 0; i < productRepository.settings.iapSubscriptionData.size(); i++ )
						{
							productIds.add( productRepository.settings.iapSubscriptionData.get( i ).productId );
						}
					}
					catch( Exception e )
					{
					}

					// 商品情報の取得
					final BillingManager billingClient = MyApplication.instance.billingManager;
					// productId is the field set in onCreateDialog, read at the moment of the tap.
					billingClient.querySkus( productIds, productRepository.settings.receiptCheckUrl, new PurchaseResultCallback( PurchaseDialogFragment.this, billingClient, productId ));
				}
			}
		);
		purchaseButton.setClickable( true );

		// 商品購入処理プログレスの無視
		progressLayout = (FrameLayout)dialog.findViewById( R.id.purchasepage_progress );
		// Returning true consumes every touch on the overlay, so while it is visible taps cannot
		// reach the button beneath it.
		progressLayout.setOnTouchListener
		(
			new View.OnTouchListener()
			{
				@Override
				public boolean onTouch( View v, MotionEvent event )
				{
					return( true );
				}
			}
		);

		// プログレス開始
		handler.post( new ShowProgressRunnable( this ));

		// ローカルの商品情報 (紙面コードに対応する商品IDと商品名)
		productId = null;
		try
		{
			int i, j;
			// With entry A listing codes x and y and entry B listing z, code z gives B's productId
			// and name; break leaves only the inner loop, so a later entry listing the same code
			// replaces an earlier match.
			for( i = 0; i < productRepository.settings.iapSubscriptionData.size(); i++ )
			{
				for( j = 0; j < productRepository.settings.iapSubscriptionData.get( i ).mediaCodes.size(); j++ )
				{
					if( productRepository.settings.iapSubscriptionData.get( i ).mediaCodes.get( j ).equals( mediaCode ))
					{
						productId = productRepository.settings.iapSubscriptionData.get( i ).productId;
						localItemName = productRepository.settings.iapSubscriptionData.get( i ).name;
						break;
					}
				}
			}
		}
		catch( Exception e )
		{
			// On an exception no product is used, even if a match was found before it.
			productId = null;
		}

		// クエリの作成
		ArrayList<String> productIds = new ArrayList<String>();
		try
		{
			int i;
			// Every configured product ID goes into the query, not only the matched one; the
			// callback picks its own ID out of the results.
			for( i = 0; i < productRepository.settings.iapSubscriptionData.size(); i++ )
			{
				productIds.add( productRepository.settings.iapSubscriptionData.get( i ).productId );
			}
		}
		catch( Exception e )
		{
		}

		// リスナーの作成
		if( productId == null )
		{
			// 商品情報の対象が存在しない場合
			handler.post( new NoItemsRunnable( this ));
			// Delayed like hideProgress, so the overlay stays up 500 ms after the no-items message
			// is posted.
			handler.postDelayed( new HideProgressRunnable( PurchaseDialogFragment.this ), 500L );
		}
		else
		{
			// 商品情報からの商品名の取得
			final BillingManager billingClient = MyApplication.instance.billingManager;
			// The result returns through ItemNamesResultCallback, which fills the names and
			// schedules the overlay to hide.
			billingClient.querySkus( productIds, productRepository.settings.receiptCheckUrl, new ItemNamesResultCallback(  this, billingClient, productId, localItemName ));
		}

		return( dialog );
	}


	/**
	 * 警告ダイアログの表示
	 *
	 * @param message		警告の文章
	 * @param title			警告のタイトル
	 * @param button1		ボタン1の文字
	 * @param callback		コールバック
	 */
	public void showAlert( String title, String message, String button1, AlertCallback callback )
	{
        // 警告ダイアログの表示
        final String tt = title;
        final String mm = message;
        final String bb1 = button1;
        final AlertCallback cc = callback;
        // Skips the alert once the activity is finishing.
        if( getActivity().isFinishing() == true ) return;
        Handler handler = this.handler;
        if( handler != null )
        {
			handler.post
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						// Built inside the posted runnable, so callers may invoke showAlert off
						// the handler's thread.
						androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( getActivity(), R.style.AlertDialogStyle );
						builder.setTitle(tt);
						builder.setMessage(mm);
						builder.setCancelable(false);
						// Only the positive button reaches the callback; onNegativeClick is not
						// called from this alert.
						builder.setPositiveButton( bb1, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface d, int which )
							{
								if( cc != null )
								{
									cc.onPositiveClick();
								}
							}
						});
						builder.setNegativeButton("", null);
						builder.show();
					}
				}
			);
		}
	}


	/**
	 * ダイアログが消えた
	 */
	public interface DismissListener
	{
		/** Closed by the back key or the back button, without a purchase. Main thread. */
		void onDismissed();

		/** A purchase succeeded; the dialog is dismissed right after. Called on a worker thread. */
		void onPurchased();
	}
}
