/*
 * Sets up the application by publishing itself through a static field on creation and creating the
 * BillingManager that other code reads from that instance.
 */
package jp.co.norretra.norretra_shimbun;

import app.billing.BillingManager;

import app.config.AppContainer;

public class MyApplication extends AppContainer {

    public static MyApplication instance;
    public BillingManager billingManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        billingManager = new BillingManager(this);
    }
}
