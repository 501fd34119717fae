/*
 * Builds a fresh BillingClient for the manager on whichever thread runs it, then either queries
 * SKUs at once or starts connecting. BillingManager.querySkus starts it on a new Thread whenever
 * its client is absent or not ready, and connectListener's success path calls querySkus back,
 * completing the loop.
 */
package app.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;

public class ServiceConnectTask implements Runnable {

    public final BillingManager manager;
    /**
     * Raw list holding the SKU strings, passed on unchanged to querySkus.
     */
    public final ArrayList skuList;
    public final app.billing.BillingManager.ResultCallback callback;
    public final BillingClientStateListener connectListener;

    public ServiceConnectTask(final BillingManager manager, ArrayList<String> skus, final app.billing.BillingManager.ResultCallback callback, BillingClientStateListener connectListener){
        this.manager = manager;
        skuList = skus;
        this.callback = callback;
        this.connectListener = connectListener;
    }

    @Override
    public void run() {
        // 課金サービスへの接続中に購入イベントを受信するレシーバーを登録します。

        Context context = manager.context;
        PurchasesUpdatedListener listener = manager.purchasesListener;

        // These checks throw on the worker thread, so the exception does not reach querySkus's
        // caller or the callback.
        if (context == null) {

            // 呼び出し元の context を null にすることはできない(IllegalArgumentException)
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else if (listener == null) {

            // 購入更新リスナーが null
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        // Each run replaces manager.billingClient, so the manager no longer references any client
        // it held before.
        manager.billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
        if(manager.billingClient.isReady() == true){
            manager.querySkus(skuList, manager.filePath, callback);
        }
        else {
            // 課金サービスへ接続する
            // The result reaches connectListener on the main thread.
            manager.billingClient.startConnection(connectListener);
        }
    }

}
