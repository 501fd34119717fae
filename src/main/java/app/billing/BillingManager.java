package app.billing;

import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.config.AppConfig;
import app.config.AppContainer;
import app.device.FileUtil;
import app.hash.HeatmapStore;
import net.rentarex.ApiRequest;
import net.rentarex.ServerResponse;

/**
 * Google Play課金の入出力を制御
 */
public class BillingManager  {

    /**
     * Set by PurchaseResultCallback before the purchase flow starts. The purchase listener reports
     * the outcome to its dialog.
     */
    public interface PurchaseCallback {
        PurchaseDialogFragment getDialog();
    }

    public interface ResultCallback {
        void onSuccess();

        void onCancel();

        void onError();
    }

    public Context context;
    public PurchasesUpdatedListener purchasesListener;
    public AcknowledgePurchaseResponseListener consumeListener;
    public BillingClient billingClient;
    public List<SkuDetails> skuDetailsList;
    public PurchaseCallback listener;
    public String filePath;

    /**
     * Returns null both before any query has filled skuDetailsList and when no entry's getSku()
     * equals sku.
     */
    public SkuDetails getSkuDetails(String sku){
        if(skuDetailsList == null){
            return null;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    public BillingManager(Context context) {
        new Handler();

        purchasesListener = new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                // Zero with a non-null list takes the success path. Zero with a null list falls
                // through to the final branch, like an error.
                int responseCode = result.getResponseCode();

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

                                PurchaseDialogFragment dialog = listener.getDialog();
                                PurchaseDialogFragment.hideProgress(dialog);
                                PurchaseDialogFragment.DismissListener purchasedListener = dialog.dismissListener;
                                // The dialog's owner (the viewer) is told about the purchase on
                                // this worker thread.
                                if (purchasedListener != null) {
                                    purchasedListener.onPurchased();
                                }
                                dialog.dismiss();
                                Objects.toString(dialog.dismissListener);
                            }
                        }

                    }).start();

                } else if (responseCode == 1) {// ユーザーがトランザクションをキャンセルした場合 - ユーザ操作

                    // 最新の購入を反映する
                    if (listener != null) {

                        // Cancel and error both hide the dialog's progress overlay but leave it
                        // open.
                        PurchaseDialogFragment.hideProgress(listener.getDialog());
                    }

                } else {// それ以外 - ERROR

                    // 最新の購入を反映する
                    if (listener != null) {

                        PurchaseDialogFragment.hideProgress(listener.getDialog());
                    }
                }
            }
        };

        consumeListener = new AcknowledgePurchaseResponseListener() {

            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };
        this.context = context;
    }

    public void querySkus(final ArrayList<String> skus, String filePath, final ResultCallback callback) {
        for(int i = 0; i < skus.size(); i++){
            String s = skus.get(i);
        }
        // Stored before any connection attempt, so acknowledgePurchases sees this path even when
        // the query is retried after connecting.
        this.filePath = filePath;
        // With no client, or a client that is not ready, the manager connects on a background
        // thread and then calls querySkus again.
        if (billingClient != null && billingClient.isReady()) {
            // Once skuDetailsList is set, even to an empty list, later calls skip the query and
            // report success straight away.
            if (skuDetailsList == null) {
                SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {

                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsLista) {

                        switch (result.getResponseCode()) {

                            case 0:// 操作に成功したとき - SUCCESS

                                {
                                    if (skuDetailsLista == null || skuDetailsLista.isEmpty()) {
                                        // A null or empty result is cached as an empty list, so
                                        // the query is not repeated.
                                        skuDetailsList = new ArrayList<>();

                                    } else {
                                        skuDetailsLista.size();
                                        String s = skuDetailsLista.get(0).getOriginalJson();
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

                // Only subscription SKUs are queried.
                String billingType = "subs";
                List<String> skuList = new ArrayList(skus);
                // An empty SKU throws IllegalArgumentException out of querySkus, on whichever
                // thread called it. Every other outcome reaches listener with its code.
                billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(billingType).build(), listener);
            } else{
                // リスト取得済み
                if (callback != null) {

                    callback.onSuccess();
                }
           }
        }
        /*サービス接続*/
        else{
            BillingClientStateListener connectListener = new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    switch (billingResult.getResponseCode()) {

                        case 0:// 操作に成功したとき - SUCCESS
                            // Re-querying only while isReady() is true keeps a failed connection
                            // from recursing again.
                            if(billingClient.isReady()) {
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
                // Collects every entry of each purchase's getSkus() list. The first entry of that
                // same list is sent as the SKU below.
                for (int j = 0; j < builder.get(i).getSkus().size(); j++) {
                    purchaseTokens.add((String)builder.get(i).getSkus().get(j));
                }
            }
            // Replaces whatever was stored before. An empty list removes the stored value.
            PurchaseStorage.savePurchaseTokens(billingManager.context, purchaseTokens);
        }
        for(Purchase p : builder){
            {
                // 購入済みかつ未承認の購入のみ処理する
                int purchaseState = p.getPurchaseState();
                // A raw purchaseState of 4 gives PENDING (2) and is skipped. Any other value, or a
                // missing one, gives PURCHASED (1).
                if (purchaseState == 1) {
                    // A missing "acknowledged" flag counts as acknowledged, so such purchases are
                    // skipped.
                    if (!p.isAcknowledged()) {

                        // Throws IndexOutOfBoundsException if the purchase's getSkus() list is
                        // empty.
                        String sku = (String) p.getSkus().get(0);
                        String purchaseData = p.getOriginalJson();
                        String signature = p.getSignature();
                        // 購入ログストレージ保存
                        boolean result = false;
                        // Without a filePath no request is sent, result stays false, and the
                        // purchase is not acknowledged.
                        if(billingManager.filePath != null) {
                            // Keeps the text after the last '/': "books/2/issue.pdf" gives
                            // "issue.pdf". A path with no '/' is kept whole, since lastIndexOf
                            // returns -1.
                            String filename = billingManager.filePath.substring(billingManager.filePath.lastIndexOf("/") + 1, billingManager.filePath.length());
                            AppConfig config = ((AppContainer) billingManager.context.getApplicationContext()).config;
                            String localFileName = FileUtil.getStoragePath(billingManager.context, false) + config.rootDir + "tmp" + "/" + filename;
                            ApiRequest request = new ApiRequest(billingManager.context, billingManager.filePath, localFileName, HeatmapStore.decrementChars(config.key), "00000000", config.appName, sku, purchaseData, signature);
                            ServerResponse response = (ServerResponse) request.load();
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
                            // Throws IllegalArgumentException if the purchase has no token.
                            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                            billingManager.billingClient.acknowledgePurchase(params, billingManager.consumeListener);
                        }
                    }
                }

            }
        }
    }
}
