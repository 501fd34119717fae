package app.billing;

import com.android.billingclient.api.Purchase;

/**
 * Acknowledges the purchases in purchaseData.getPurchasesList(). Started as a Thread, this runs
 * off the caller's thread.
 */
public class PurchaseAckTask implements Runnable {

    public final BillingManager manager;
    public final Purchase.PurchasesResult purchaseData;
    public PurchaseAckTask(final BillingManager manager, Purchase.PurchasesResult purchaseData){
        this.manager = manager;
        this.purchaseData = purchaseData;
    }

    @Override
    public void run() {
        BillingManager.acknowledgePurchases(manager, purchaseData.getPurchasesList());
    }

}
