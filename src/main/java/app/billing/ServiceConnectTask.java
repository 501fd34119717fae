package app.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.ArrayList;
import java.util.List;

import k.x_2;

import app.tasks.l_2;
import app.tasks.m_2;
import app.tasks.o_2;

/**
 * Runnable meant for its own thread. Each run builds a new billing client for the manager and
 * either queries SKUs or starts the service connection.
 */
public class ServiceConnectTask implements Runnable {

    public final BillingManager manager;
    public final ArrayList skuList;
    public final app.billing.BillingManager.ResultCallback callback;
    public final k1.c_2 connectListener;

    public ServiceConnectTask(final BillingManager manager, ArrayList<String> skus, final app.billing.BillingManager.ResultCallback callback, k1.c_2 connectListener){
        this.manager = manager;
        skuList = skus;
        this.callback = callback;
        this.connectListener = connectListener;
    }

    @Override
    public void run() {
        // 課金サービスへの接続中に購入イベントを受信するレシーバーを登録します。

        Context context = manager.context;
        k1.g_2 listener = manager.purchasesListener;

        // The context and listener are checked here, when connecting, not when the manager is
        // constructed.
        if (context == null) {

            // 呼び出し元の context を null にすることはできない(IllegalArgumentException)
            throw new IllegalArgumentException("Please provide a valid Context.");
        } else if (listener == null) {

            // 購入更新リスナーが null
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }

        // Overwrites any earlier client held by the manager.
        manager.billingClient = new com.android.billingclient.api.b_2(true, context, listener);
        if(manager.billingClient.a() == true){
            manager.querySkus(skuList, manager.filePath, callback);
        }
        else {
            // 課金サービスへ接続する
            com.android.billingclient.api.b_2 client = (com.android.billingclient.api.b_2) manager.billingClient;
            k1.d_2 result;
            if (client.a()) {
                zzb.zzm("BillingClient", "Service connection is valid. No need to re-initialize.");
                result = m_2.j;
            } else if (client.a == 1) {
                zzb.zzn("BillingClient", "Client is already in the process of connecting to billing service.");
                result = m_2.d;
            } else if (client.a == 3) {
                zzb.zzn("BillingClient",
                        "Client was already closed and can't be reused. Please create another instance.");
                result = m_2.k;
            } else {
                client.a = 1;
                x_2 broadcastManager = client.d;
                o_2 receiver = (o_2) broadcastManager.c;
                Context receiverContext = (Context) broadcastManager.b;
                IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                // The flag ensures the PURCHASES_UPDATED receiver is registered only once per
                // receiver.
                if (!receiver.b) {
                    receiverContext.registerReceiver((o_2) receiver.c.c, filter);
                    receiver.b = true;
                }
                zzb.zzm("BillingClient", "Starting in-app billing setup.");
                client.g = new l_2(client, connectListener);
                Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                intent.setPackage("com.android.vending");
                List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                if (services != null && !services.isEmpty()) {
                    ServiceInfo serviceInfo = services.get(0).serviceInfo;
                    if (serviceInfo != null) {
                        String packageName = serviceInfo.packageName;
                        String name = serviceInfo.name;
                        String message;
                        // Only the first resolved service is tried, and only if it belongs to the
                        // com.android.vending package.
                        if ("com.android.vending".equals(packageName) && name != null) {
                            ComponentName componentName = new ComponentName(packageName, name);
                            Intent bindIntent = new Intent(intent);
                            bindIntent.setComponent(componentName);
                            bindIntent.putExtra("playBillingLibraryVersion", client.b);
                            // Flag 1 is Context.BIND_AUTO_CREATE. On success connectListener is
                            // not called here; it was handed to the l_2 stored in client.g.
                            if (client.e.bindService(bindIntent, client.g, 1)) {
                                zzb.zzm("BillingClient", "Service was bonded successfully.");
                                return;
                            }
                            message = "Connection to Billing service is blocked.";
                        } else {
                            message = "The device doesn't have valid Play Store.";
                        }
                        zzb.zzn("BillingClient", message);
                    }
                }
                // Reset so that a later attempt is not treated as already connecting.
                client.a = 0;
                zzb.zzm("BillingClient", "Billing service unavailable on device.");
                result = m_2.c;
            }
            // Every path that does not bind reports its result synchronously on this thread.
            connectListener.a(result);
        }
    }

}
