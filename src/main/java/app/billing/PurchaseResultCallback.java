package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzu;
import com.google.android.gms.internal.play_billing.zzz;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.tasks.AlternativeBuyCallable;
import app.tasks.BillingResult;
import app.tasks.BillingResultCode;
import app.tasks.BuyIntentCallable;
import app.ui.AlertCallback;

/**
 * 商品情報の取得舌の結果
 */
public class PurchaseResultCallback implements BillingManager.ResultCallback
{
	/**
	 * productId is the id matched to the media code when the dialog was created.
	 */
	public final PurchaseDialogFragment fragment;
	public final BillingManager billingClient;
	public final String productId;


	@Override
	public void onCancel()
	{
		// Cancel only hides the overlay; the dialog stays open.
		PurchaseDialogFragment.hideProgress( fragment );
	}

	@Override
	public void onError()
	{
    	// エラーがあった場合
		PurchaseDialogFragment.hideProgress( fragment );
		// The overlay is hidden after 500 ms and the alert is posted to the dialog's handler; the
		// button does nothing further.
		final String tt = "エラー";
		final String mm = "処理に失敗しました。時間を置いてから再度お試しください。";
		final String bb1 = "ok";
		fragment.showAlert( tt, mm, bb1, new AlertCallback()
		{
			@Override
			public void onCancel(){}

			@Override
			public void onButtonClick()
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
		final BillingManager.PurchaseCallback listener =  new BillingManager.PurchaseCallback()
		{
		};
		// Null when the query did not return this productId. In that case nothing further happens
		// here and no flow starts.
		final SkuDetails skuDetails = finalBillingClient.getSkuDetails( finalProductId );
		Objects.toString( skuDetails );
		if( skuDetails != null )
		{
			skuDetails.b();
			skuDetails.b.optString( "price" );
			skuDetails.a();
			finalBillingClient.listener = listener;
			// The list always holds exactly one entry here, so the empty, null and size checks
			// never fire. With more entries, all must share one c() value and one d() value unless
			// either side is "play_pass_subs".
			ArrayList<SkuDetails> skuDetailsParamsList = new ArrayList<>();
			skuDetailsParamsList.add( skuDetails );
			if( skuDetailsParamsList.isEmpty() )
			{
				throw new IllegalArgumentException( "Details of the products must be provided." );
			}
			for( Object skuDetailsParams:skuDetailsParamsList )
			{
				if( skuDetailsParams == null )
				{
					throw new IllegalArgumentException( "SKU cannot be null." );
				}
			}
			if( skuDetailsParamsList.size() > 1 )
			{
				SkuDetails extraSkuDetailsParams = (SkuDetails)skuDetailsParamsList.get( 0 );
				final String skuType = extraSkuDetailsParams.c();
				final int skuDetailsParamsListSize = skuDetailsParamsList.size();
				int i;
				for( i = 0; i < skuDetailsParamsListSize; i++ )
				{
					final SkuDetails skuDetailsParams = (SkuDetails)skuDetailsParamsList.get( i );
					if( !skuType.equals( "play_pass_subs" ) && !skuDetailsParams.c().equals( "play_pass_subs" ) && !skuType.equals( skuDetailsParams.c() ))
					{
						throw new IllegalArgumentException( "SKUs should have the same type." );
					}
				}
				final String packageName = extraSkuDetailsParams.d();
				for( i=0; i<skuDetailsParamsListSize; i++ )
				{
					SkuDetails skuDetailsParams = (SkuDetails)skuDetailsParamsList.get( i );
					if( !skuType.equals( "play_pass_subs" ) && !skuDetailsParams.c().equals( "play_pass_subs" ) && !packageName.equals( skuDetailsParams.d() ))
					{
						throw new IllegalArgumentException( "All SKUs must have the same package name." );
					}
				}
			}
			final com.android.billingclient.api.d_2 obfuscatedAccountId = new com.android.billingclient.api.d_2();
			// a is true only when the first SKU's d() is non-empty, and a true a later sets
			// vrPurchaseFlow.
			obfuscatedAccountId.a = !((SkuDetails)skuDetailsParamsList.get( 0 )).d().isEmpty();
			obfuscatedAccountId.b = null;
			obfuscatedAccountId.d = null;
			obfuscatedAccountId.c = null;
			obfuscatedAccountId.e = 0;
			obfuscatedAccountId.g = new ArrayList<>( skuDetailsParamsList );
			obfuscatedAccountId.h = false;
			obfuscatedAccountId.f = zzu.zzh();
			final com.android.billingclient.api.b_2 launchBillingFlow = (com.android.billingclient.api.b_2)finalBillingClient.billingClient;
			BillingResult result;
			// When a() is false, the result is SERVICE_DISCONNECTED, reported through c(result) at
			// the end.
			if( launchBillingFlow.a() )
			{
				ArrayList<SkuDetails> skus = new ArrayList<SkuDetails>();
				skus.addAll( obfuscatedAccountId.g );
				List sku = obfuscatedAccountId.f;
				final boolean isProductDetailsList = !sku.isEmpty();
				SkuDetails newParamsBuilder = (SkuDetails)zzz.zza( skus, null );
				com.android.billingclient.api.c_2 isOfferPersonalized = (com.android.billingclient.api.c_2)zzz.zza( sku, null );
				Objects.requireNonNull( newParamsBuilder );
				final String newBuilder = newParamsBuilder.b();
				final String productDetailsParamsList2 = newParamsBuilder.c();
				boolean vrPurchaseFlow;
				if( obfuscatedAccountId.h || obfuscatedAccountId.b != null || obfuscatedAccountId.d != null || obfuscatedAccountId.e != 0 || obfuscatedAccountId.a )
				{
					vrPurchaseFlow = true;
				}
				else
				{
					vrPurchaseFlow = false;
				}
				// The checks run in order. The first unsupported feature decides the result code,
				// and no request is sent.
				if( productDetailsParamsList2.equals( "subs" ) && !launchBillingFlow.h )
				{
					zzb.zzn( "BillingClient", "Current client doesn't support subscriptions." );
					result = BillingResultCode.SUBSCRIPTIONS_UNSUPPORTED;
				}
				else if( vrPurchaseFlow && !launchBillingFlow.j )
				{
					zzb.zzn( "BillingClient", "Current client doesn't support extra params for buy intent." );
					result = BillingResultCode.EXTRA_PARAMS_UNSUPPORTED;
				}
				else if( skus.size() > 1 && !launchBillingFlow.o )
				{
					zzb.zzn( "BillingClient", "Current client doesn't support multi-item purchases." );
					result = BillingResultCode.MULTI_ITEM_UNSUPPORTED;
				}
				else if( isProductDetailsList && !launchBillingFlow.p )
				{
					zzb.zzn( "BillingClient", "Current client doesn't support purchases with ProductDetails." );
					result = BillingResultCode.PRODUCT_DETAILS_UNSUPPORTED;
				}
				else if( launchBillingFlow.r && !launchBillingFlow.j )
				{
					zzb.zzn( "BillingClient", "Current client doesn't support alternative billing." );
					result = BillingResultCode.ALTERNATIVE_BILLING_UNSUPPORTED;
				}
				else
				{
					Handler handler;
					Callable buyCallable;
					// With j, BuyIntentCallable gets a Bundle of extras; otherwise
					// AlternativeBuyCallable gets only the two strings.
					if( launchBillingFlow.j )
					{
						Bundle zzh = zzb.zzf( obfuscatedAccountId, launchBillingFlow.k, launchBillingFlow.q, launchBillingFlow.r, launchBillingFlow.b );
						if( !skus.isEmpty() )
						{
							ArrayList<String> offerId = new ArrayList<>();
							ArrayList<String> offerType = new ArrayList<>();
							ArrayList<String> offerIdToken = new ArrayList<>();
							ArrayList<Integer> offerIds = new ArrayList<>();
							ArrayList<String> serializedDocids = new ArrayList<>();
							boolean gotToken = false;
							boolean gotId = false;
							int offerIdSize = 0;
							boolean serializedDocidSize = false;
							// These lists stay index-aligned, with one entry per SKU even when the
							// value is empty. skuDetailsTokens is the exception: it takes only
							// non-empty tokens. Each list is stored only if some entry is
							// non-empty or non-zero. offerType holds the id tokens and
							// offerIdToken the offer ids.
							for( SkuDetails singleSkuDetails:skus )
							{
								if( !singleSkuDetails.b.optString( "skuDetailsToken" ).isEmpty() )
								{
									offerId.add( singleSkuDetails.b.optString( "skuDetailsToken" ));
								}
								String singleIdToken = singleSkuDetails.b.optString( "offerIdToken" );
								if( singleIdToken.isEmpty() )
								{
									// Falls back to the snake_case key when offerIdToken is
									// absent.
									singleIdToken = singleSkuDetails.b.optString( "offer_id_token" );
								}
								String singleId = singleSkuDetails.b.optString( "offer_id" );
								int singleType = singleSkuDetails.b.optInt( "offer_type" );
								String offerType2 = singleSkuDetails.b.optString( "serializedDocid" );
								offerType.add( singleIdToken );
								gotToken |= !TextUtils.isEmpty( singleIdToken );
								offerIdToken.add( singleId );
								gotId |= !TextUtils.isEmpty( singleId );
								offerIds.add( Integer.valueOf( singleType ));
								offerIdSize |= singleType != 0 ? 1 : 0;
								serializedDocidSize |= !TextUtils.isEmpty( offerType2 );
								serializedDocids.add( offerType2 );
							}
							if( !offerId.isEmpty() )
							{
								zzh.putStringArrayList( "skuDetailsTokens", offerId );
							}
							if( gotToken )
							{
								zzh.putStringArrayList( "SKU_OFFER_ID_TOKEN_LIST", offerType );
							}
							if( gotId )
							{
								zzh.putStringArrayList( "SKU_OFFER_ID_LIST", offerIdToken );
							}
							if( offerIdSize != 0 )
							{
								zzh.putIntegerArrayList( "SKU_OFFER_TYPE_LIST", offerIds );
							}
							if( serializedDocidSize )
							{
								zzh.putStringArrayList( "SKU_SERIALIZED_DOCID_LIST", serializedDocids );
							}
							// The first SKU goes through the callable itself. The rest are sent as
							// additionalSkus with their types in the same order, e.g. three SKUs
							// give two entries each.
							if( skus.size() > 1 )
							{
								ArrayList<String> additionalSkuList = new ArrayList<>( skus.size() - 1 );
								ArrayList<String> additionalSkuTypeList = new ArrayList<>( skus.size() - 1 );
								for( int i1 = 1; i1 < skus.size(); i1++ )
								{
									additionalSkuList.add( ((SkuDetails)skus.get( i1 )).b() );
									additionalSkuTypeList.add( ((SkuDetails)skus.get( i1 )).c() );
								}
								zzh.putStringArrayList( "additionalSkus", additionalSkuList );
								zzh.putStringArrayList( "additionalSkuTypes", additionalSkuTypeList );
							}
						}
						else
						{
							ArrayList<String> productIds = new ArrayList<>( sku.size() - 1 );
							ArrayList<String> productTypes = new ArrayList<>( sku.size() - 1 );
							ArrayList<String> offerTokens = new ArrayList<>();
							ArrayList<String> subOfferTokens = new ArrayList<>();
							if( sku.size() > 0 )
							{
								com.android.billingclient.api.c_2 singleOfferDetails = (com.android.billingclient.api.c_2)sku.get( 0 );
								throw null;
							}
							zzh.putStringArrayList( "SKU_OFFER_ID_TOKEN_LIST", subOfferTokens );
							if( !offerTokens.isEmpty() )
							{
								zzh.putStringArrayList( "skuDetailsTokens", offerTokens );
							}
							if( !productIds.isEmpty() )
							{
								zzh.putStringArrayList( "additionalSkus", productIds );
								zzh.putStringArrayList( "additionalSkuTypes", productTypes );
							}
						}
						// Offer id tokens need m; without it, OFFER_ID_TOKEN_UNSUPPORTED is
						// reported and no request is sent.
						if( zzh.containsKey( "SKU_OFFER_ID_TOKEN_LIST" ) && !launchBillingFlow.m )
						{
							result = BillingResultCode.OFFER_ID_TOKEN_UNSUPPORTED;
							launchBillingFlow.c( result );
							return;
						}
						boolean isProductDetailsList2;
						if( !TextUtils.isEmpty( newParamsBuilder.d() ) )
						{
							zzh.putString( "skuPackageName", newParamsBuilder.d() );
							isProductDetailsList2 = true;
						}
						else
						{
							if( isOfferPersonalized != null )
							{
								throw null;
							}
							isProductDetailsList2 = false;
						}
						String accountId = null;
						if( !TextUtils.isEmpty( accountId ))
						{
							zzh.putString( "accountName", accountId );
						}
						// PROXY_PACKAGE is read from the activity's launch intent. Its versionName
						// is added, or "package not found" if it is not installed.
						Intent intent = finalActivity.getIntent();
						if( intent == null )
						{
							zzb.zzn( "BillingClient", "Activity's intent is null." );
						}
						else
						{
							String proxyPackage = intent.getStringExtra( "PROXY_PACKAGE" );
							if( !TextUtils.isEmpty( proxyPackage ))
							{
								zzh.putString( "proxyPackage", proxyPackage );
								try
								{
									String versionCode = launchBillingFlow.e.getPackageManager().getPackageInfo( proxyPackage, 0 ).versionName;
									zzh.putString( "proxyPackageVersion", versionCode );
								}
								catch( PackageManager.NameNotFoundException e )
								{
									zzh.putString( "proxyPackageVersion", "package not found" );
								}
							}
						}
						// The flow type defaults to 6, and the first match wins: p with a
						// ProductDetails list gives 17, n with a package name gives 15, k gives 9,
						// h gives 7.
						int billingFlowType2 = 6;
						if( launchBillingFlow.p && isProductDetailsList )
						{
							billingFlowType2 = 17;
						}
						else if( launchBillingFlow.n && isProductDetailsList2 )
						{
							billingFlowType2 = 15;
						}
						else if( launchBillingFlow.k )
						{
							billingFlowType2 = 9;
						}
						else if( obfuscatedAccountId.h )
						{
							billingFlowType2 = 7;
						}
						buyCallable = new BuyIntentCallable( launchBillingFlow, billingFlowType2, newBuilder, productDetailsParamsList2, obfuscatedAccountId, zzh );
						handler = launchBillingFlow.c;
					}
					else
					{
						buyCallable = new AlternativeBuyCallable( launchBillingFlow, newBuilder, productDetailsParamsList2 );
						handler = launchBillingFlow.c;
					}
					// The request is given 5000 ms, and get waits up to another 5000 ms.
					Future future = launchBillingFlow.f( buyCallable, 5000L, null, handler );
					try
					{
						Bundle result2 = (Bundle)future.get( 5000L, TimeUnit.MILLISECONDS );
						int code = zzb.zzb( result2, "BillingClient" );
						String message = zzb.zzj( result2, "BillingClient" );
						// A non-zero code is passed on with its message, and no buy intent is
						// launched.
						if( code != 0 )
						{
							zzb.zzn( "BillingClient", new StringBuilder( 52 ).append( "Unable to buy item, Error response code: " ).append( code ).toString() );
							BillingResult result3 = new BillingResult();
							result3.responseCode = code;
							result3.debugMessage = message;
							launchBillingFlow.c( result3 );
							return;
						}
						// On success this returns without calling c(result); ProxyBillingActivity
						// receives the PendingIntent under BUY_INTENT.
						Intent buyIntent = new Intent( finalActivity, ProxyBillingActivity.class );
						buyIntent.putExtra( "BUY_INTENT", (PendingIntent)result2.getParcelable( "BUY_INTENT" ));
						finalActivity.startActivity( buyIntent );
						result = BillingResultCode.OK;
						return;
					}
					catch( TimeoutException | CancellationException e )
					{
						zzb.zzo( "BillingClient", "Time out while launching billing flow. Try to reconnect", e );
						result = BillingResultCode.TIMEOUT;
					}
					catch( Exception e )
					{
						zzb.zzo( "BillingClient", "Exception while launching billing flow. Try to reconnect", e );
						result = BillingResultCode.SERVICE_DISCONNECTED;
					}
				}
			}
			else
			{
				result = BillingResultCode.SERVICE_DISCONNECTED;
			}
			launchBillingFlow.c( result );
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
