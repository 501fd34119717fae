package playstore;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import org.robolectric.Shadows;

/**
 * Stand-in for the Play Store's billing service (com.android.vending, IInAppBillingService), for
 * runs under Robolectric where there is no Play Store. It answers as for a user who has paid for
 * nothing: billing is supported, every SKU-details query gives code 0 and an empty list, every
 * purchases query gives code 0 and empty lists, and nothing can be bought, acknowledged or
 * consumed.
 *
 * It speaks the binder wire protocol that the real Play Billing Library 4.0.0 client uses (its
 * proxy com.google.android.gms.internal.play_billing.zzb), so the real library runs unchanged on
 * top of it. {@link #install(Context)} makes the client's queryIntentServices and bindService
 * find it.
 */
public class PlayBillingService extends Binder {

    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    public static final String SERVICE_CLASS = "com.android.vending.billing.InAppBillingService";

    // Transaction codes, as the 4.0.0 proxy sends them.
    static final int IS_BILLING_SUPPORTED = 1;               // (int api, pkg, type) -> int
    static final int GET_SKU_DETAILS = 2;                    // (int api, pkg, type, Bundle skus) -> Bundle
    static final int GET_BUY_INTENT = 3;                     // (int api, pkg, sku, type, payload) -> Bundle
    static final int GET_PURCHASES = 4;                      // (int api, pkg, type, token) -> Bundle
    static final int CONSUME_PURCHASE = 5;                   // (int api, pkg, token) -> int
    static final int GET_BUY_INTENT_EXTRA_PARAMS = 8;        // (int, pkg, sku, type, payload, Bundle) -> Bundle
    static final int GET_PURCHASE_HISTORY = 9;               // (int, pkg, type, token, Bundle) -> Bundle
    static final int IS_BILLING_SUPPORTED_EXTRA_PARAMS = 10; // (int, pkg, type, Bundle) -> int
    static final int GET_PURCHASES_EXTRA_PARAMS = 11;        // (int, pkg, type, token, Bundle) -> Bundle
    static final int CONSUME_PURCHASE_EXTRA_PARAMS = 12;     // (int, pkg, token, Bundle) -> Bundle
    static final int PRICE_CHANGE_CONFIRMATION = 801;        // (int, pkg, sku, "subs", Bundle) -> Bundle
    static final int GET_SKU_DETAILS_EXTRA_PARAMS = 901;     // (int, pkg, type, Bundle, Bundle) -> Bundle
    static final int ACKNOWLEDGE_PURCHASE = 902;             // (int, pkg, token, Bundle) -> Bundle

    // BillingClient.BillingResponseCode values.
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;
    static final int ITEM_NOT_OWNED = 8;

    /**
     * Registers the stand-in with Robolectric: the package manager resolves the billing BIND intent
     * to com.android.vending, and bindService on that component hands back a new stand-in binder.
     */
    public static PlayBillingService install(Context context) {
        Application application = (Application) context.getApplicationContext();
        PlayBillingService service = new PlayBillingService();

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(PACKAGE);

        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PACKAGE;
        resolveInfo.serviceInfo.name = SERVICE_CLASS;
        resolveInfo.serviceInfo.exported = true;
        resolveInfo.serviceInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.serviceInfo.applicationInfo.packageName = PACKAGE;
        Shadows.shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);

        // The client binds a copy of the intent with the component set (extras are not compared).
        ComponentName component = new ComponentName(PACKAGE, SERVICE_CLASS);
        Intent bindIntent = new Intent(intent);
        bindIntent.setComponent(component);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bindIntent, component, service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case IS_BILLING_SUPPORTED:
            case IS_BILLING_SUPPORTED_EXTRA_PARAMS:
                // Every API version and item type is supported.
                data.enforceInterface(DESCRIPTOR);
                return replyInt(reply, OK);

            case CONSUME_PURCHASE:
                data.enforceInterface(DESCRIPTOR);
                return replyInt(reply, ITEM_NOT_OWNED);

            case GET_SKU_DETAILS:
            case GET_SKU_DETAILS_EXTRA_PARAMS: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle = response(OK);
                bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return replyBundle(reply, bundle);
            }

            case GET_PURCHASES:
            case GET_PURCHASES_EXTRA_PARAMS:
            case GET_PURCHASE_HISTORY: {
                data.enforceInterface(DESCRIPTOR);
                Bundle bundle = response(OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return replyBundle(reply, bundle);
            }

            case GET_BUY_INTENT:
            case GET_BUY_INTENT_EXTRA_PARAMS:
            case PRICE_CHANGE_CONFIRMATION:
                // No SKU exists, so there is nothing to buy.
                data.enforceInterface(DESCRIPTOR);
                return replyBundle(reply, response(ITEM_UNAVAILABLE));

            case CONSUME_PURCHASE_EXTRA_PARAMS:
            case ACKNOWLEDGE_PURCHASE:
                // The user owns nothing.
                data.enforceInterface(DESCRIPTOR);
                return replyBundle(reply, response(ITEM_NOT_OWNED));

            default:
                return super.onTransact(code, data, reply, flags);
        }
    }

    private static Bundle response(int responseCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", responseCode);
        bundle.putString("DEBUG_MESSAGE", "");
        return bundle;
    }

    private static boolean replyInt(Parcel reply, int value) {
        reply.writeNoException();
        reply.writeInt(value);
        return true;
    }

    private static boolean replyBundle(Parcel reply, Bundle bundle) {
        reply.writeNoException();
        reply.writeInt(1);
        bundle.writeToParcel(reply, 0);
        return true;
    }
}
