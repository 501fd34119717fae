package app.billing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import app.device.FileUtil;
import app.text.StringCodec;
import app.util.ValueHolder;
import app.viewer.ViewerPurchaseHelper;
import jp.co.norretra.norretra_shimbun.viewer.ImageViewerAct;
import app.tasks.m_2;
import app.tasks.n_2;
import app.tasks.q_2;
import app.tasks.s_2;
import net.rentarex.ApiRequest;
import net.rentarex.ServerResponse;

/**
 * Google Play課金の入出力を制御
 */
public class BillingManager  {

    /**
     * Marker type only. The purchase listener casts whatever is stored in listener to
     * PurchaseDialogController.PurchaseDialogCallback.
     */
    public interface PurchaseCallback {
    }

    public interface ResultCallback {
        void onSuccess();

        void onCancel();

        void onError();
    }

    public Context context;
    public k1.g_2 purchasesListener;
    public k1.b_2 consumeListener;
    public com.android.billingclient.api.a_2 billingClient;
    public List<SkuDetails> skuDetailsList;
    public PurchaseCallback listener;
    public String filePath;

    /**
     * Returns null both before any query has filled skuDetailsList and when no entry's b() equals
     * sku.
     */
    public SkuDetails getSkuDetails(String sku){
        if(skuDetailsList == null){
            return null;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.b().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    public BillingManager(Context context) {
        new Handler();

        purchasesListener = new k1.g_2() {

            @Override
            public void a(k1.d_2 result, List<Purchase> purchases) {
                // Zero with a non-null list takes the success path. Zero with a null list falls
                // through to the final branch, like an error.
                int responseCode = result.a;

                if (responseCode == 0 && purchases != null) {// トランザクションに成功したとき - SUCCESS

                    // 購入ログストレージ保存、購入ログ保存
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // Runs on its own thread because acknowledgePurchases executes an
                            // ApiRequest and uses its response before returning.
                            acknowledgePurchases(BillingManager.this, purchases);

                            // 最新の購入を反映する
                            if (listener != null) {

                                // listener must be a
                                // PurchaseDialogController.PurchaseDialogCallback, or this cast
                                // throws ClassCastException on the worker thread.
                                PurchaseDialogController.PurchaseDialogCallback dialogCallback = (PurchaseDialogController.PurchaseDialogCallback) listener;
                                PurchaseDialog.updateReceipts(dialogCallback.controller.dialog);
                                PurchaseDialog.OnPurchasedListener purchasedListener = dialogCallback.controller.dialog.purchasedListener;
                                // When set, purchasedListener must be a
                                // ViewerPurchaseHelper.DialogListener whose helper.callback is an
                                // ImageViewerAct.PurchaseResultListener.
                                if (purchasedListener != null) {
                                    ((ImageViewerAct.PurchaseResultListener) ((ViewerPurchaseHelper.DialogListener) purchasedListener).helper.callback).onPurchased();
                                }
                                dialogCallback.controller.dialog.dismiss();
                                Objects.toString(dialogCallback.controller.dialog.purchasedListener);
                            }
                        }

                    }).start();

                } else if (responseCode == 1) {// ユーザーがトランザクションをキャンセルした場合 - ユーザ操作

                    // 最新の購入を反映する
                    if (listener != null) {

                        // Cancel and error both refresh the dialog's receipts but leave it open.
                        PurchaseDialog.updateReceipts(((PurchaseDialogController.PurchaseDialogCallback) listener).controller.dialog);
                    }

                } else {// それ以外 - ERROR

                    // 最新の購入を反映する
                    if (listener != null) {

                        PurchaseDialog.updateReceipts(((PurchaseDialogController.PurchaseDialogCallback) listener).controller.dialog);
                    }
                }
            }
        };

        consumeListener = new k1.b_2() {};
        this.context = context;
    }

    public void querySkus(final ArrayList<String> skus, String filePath, final ResultCallback callback) {
        for(int i = 0; i < skus.size(); i++){
            String s = skus.get(i);
        }
        // Stored before any connection attempt, so acknowledgePurchases sees this path even when
        // the query is retried after connecting.
        this.filePath = filePath;
        // With no client, or a client whose a() is false, the manager connects on a background
        // thread and then calls querySkus again.
        if (billingClient != null && billingClient.a()) {
            // Once skuDetailsList is set, even to an empty list, later calls skip the query and
            // report success straight away.
            if (skuDetailsList == null) {
                k1.h_2 listener = new k1.h_2() {

                    @Override
                    public void a(k1.d_2 result, List<SkuDetails> skuDetailsLista) {

                        switch (result.a) {

                            case 0:// 操作に成功したとき - SUCCESS

                                {
                                    if (skuDetailsLista == null || skuDetailsLista.isEmpty()) {
                                        // A null or empty result is cached as an empty list, so
                                        // the query is not repeated.
                                        skuDetailsList = new ArrayList<>();

                                    } else {
                                        skuDetailsLista.size();
                                        String s = skuDetailsLista.get(0).a;
                                        skuDetailsList = skuDetailsLista;
                                    }
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                    break;
                                }

                            case 1:// ユーザーが操作をキャンセルしたとき - 正常処理

                                if (callback != null) {
                                    callback.onCancel();
                                }
                                break;

                            case -1:// サービスとの接続が切れた - エラー
                            case 2:// ネットワーク接続がダウンした - エラー
                            case 3:// リクエストされた機能が購入タイプでサポートされていない - エラー
                            case 4:// リクエストされた商品が出品リストにない - エラー
                            case 5:// APIアクションが無効な引数で呼び出された - DEVELOPER ERROR
                            case 6:// 重大なエラーが発生した場合 - ERROR

                                if (callback != null) {
                                    callback.onError();
                                }
                                break;

                            // Codes not listed here call no callback, so the caller hears nothing.
                            default:
                                break;
                        }
                    }
                };

                com.android.billingclient.api.b_2 b = (com.android.billingclient.api.b_2)billingClient;
                k1.d_2 billingResult;
                // Only subscription SKUs are queried.
                String billingType = "subs";
                List<String> skuList = new ArrayList(skus);
                if (!b.a()) {
                    billingResult = m_2.k;
                } else if (TextUtils.isEmpty(billingType)) {
                    zzb.zzn("BillingClient", "Please fix the input params. SKU type can't be empty.");
                    billingResult = m_2.f;
                } else {
                    ArrayList skuItemList = new ArrayList();
                    Iterator iterator = skuList.iterator();

                    while(iterator.hasNext()) {
                        String sku = (String)iterator.next();
                        ValueHolder params = new ValueHolder(4);
                        params.value = sku;
                        // An empty SKU throws IllegalArgumentException out of querySkus, on
                        // whichever thread called it.
                        if (TextUtils.isEmpty(sku)) {
                            throw new IllegalArgumentException("SKU must be set.");
                        }

                        skuItemList.add(new n_2((String) params.value));
                    }

                    // A non-null Future means the query was dispatched and listener receives the
                    // result. Otherwise the result from b.d() is reported below with a null list.
                    Future billingResult2 = b.f(new s_2(b, billingType, skuItemList, listener), 30000L,
                            new k1.j_2(listener),
                            b.b());
                    if (billingResult2 != null) {
                        return;
                    }

                    billingResult = b.d();
                }

                // A null list here is cached as empty if the code is 0.
                listener.a(billingResult, null);
            } else{
                // リスト取得済み
                if (callback != null) {

                    callback.onSuccess();
                }
           }
        }
        /*サービス接続*/
        else{
            k1.c_2 connectListener = new k1.c_2() {
                @Override
                public void a(k1.d_2 billingResult) {
                    switch (billingResult.a) {

                        case 0:// 操作に成功したとき - SUCCESS
                            // Re-querying only while a() is true keeps a failed connection from
                            // recursing again.
                            if(billingClient.a()) {
                                querySkus(skus, BillingManager.this.filePath, callback);
                            }
                            else{
                                if (callback != null) {
                                    callback.onError();
                                }
                            }
                            break;


                        default:
                            if (callback != null) {
                                callback.onError();
                            }
                            break;
                    }
                }
            };


            // ServiceConnectTask replaces billingClient with a new client before connecting.
            new Thread(new ServiceConnectTask(this, skus, callback, connectListener)).start();



        }
    }

    /**
     * 購入ログストレージ保存、購入ログ保存
     * @param billingManager
     * @param builder
     */
    public static void acknowledgePurchases(BillingManager billingManager, List<Purchase> builder) {

        {
            ArrayList<String> purchaseTokens = new ArrayList<String>();
            for (int i = 0; i < builder.size(); i++) {
                // Collects every entry of each purchase's a() list. The first entry of that same
                // list is sent as the SKU below.
                for (int j = 0; j < builder.get(i).a().size(); j++) {
                    purchaseTokens.add((String)builder.get(i).a().get(j));
                }
            }
            // Replaces whatever was stored before. An empty list removes the stored value.
            PurchaseStorage.savePurchaseTokens(billingManager.context, purchaseTokens);
        }
        for(Purchase p : builder){
            {
                // 購入済みかつ未承認の購入のみ処理する
                int purchaseState = p.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
                // A raw purchaseState of 4 maps to 2 and is skipped. Any other value, or a missing
                // one (default 1), maps to 1.
                if (purchaseState == 1) {
                    // A missing "acknowledged" flag defaults to true, so such purchases are
                    // skipped.
                    if (!p.c.optBoolean("acknowledged", true)) {

                        // Throws IndexOutOfBoundsException if the purchase's a() list is empty.
                        String sku = (String) p.a().get(0);
                        String purchaseData = p.a;
                        String signature = p.b;
                        // 購入ログストレージ保存
                        boolean result = false;
                        // Without a filePath no request is sent, result stays false, and the
                        // purchase is not acknowledged.
                        if(billingManager.filePath != null) {
                            // Keeps the text after the last '/': "books/2/issue.pdf" gives
                            // "issue.pdf". A path with no '/' is kept whole, since lastIndexOf
                            // returns -1.
                            String filename = billingManager.filePath.substring(billingManager.filePath.lastIndexOf("/") + 1, billingManager.filePath.length());
                            String localFileName = FileUtil.getStoragePath(billingManager.context, false) + "examplenews/" + "tmp" + "/" + filename;
                            ApiRequest request = new ApiRequest(billingManager.context, billingManager.filePath, localFileName, StringCodec.decrementChars("jflobTovcnjiT"), "00000000", "examplenews_android/", sku, purchaseData, signature);
                            ServerResponse response = (ServerResponse) request.execute();
                            result = false;
                            if (response != null) {
                                // Only a status of exactly "1" counts as success. A null response
                                // leaves result false.
                                if (response.resultStatus.equals("1")) {
                                    //   新規に購入の処理ができた
                                    result = true;
                                }
                            }
                        }
                        // 購入ログ保存
                        if(result){
                            // Prefers "token" and falls back to "purchaseToken".
                            String token = p.c.optString("token", p.c.optString("purchaseToken"));
                            if (token == null) {
                                throw new IllegalArgumentException("Purchase token must be set");
                            }else {
                                k1.a_2 params = new k1.a_2();
                                params.a = token;
                                com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2)billingManager.billingClient;
                                k1.b_2 ackListener = billingManager.consumeListener;
                                k1.d_2 ackResult;
                                if (!client.a()) {
                                    ackResult = m_2.k;
                                } else if (TextUtils.isEmpty(params.a)) {
                                    zzb.zzn("BillingClient", "Please provide a valid purchase token.");
                                    ackResult = m_2.h;
                                } else if (!client.k) {
                                    ackResult = m_2.b;
                                } else {
                                    // A non-null Future means the acknowledge request was
                                    // dispatched, so the loop moves on to the next purchase.
                                    if (client.f(new q_2(client, params, ackListener), 30000L, new k1.j_2(ackListener), client.b()) != null) {
                                        continue;
                                    }
                                    ackResult = client.d();
                                }
                            }
                        }
                    }
                }

            }
        }
    }
}
