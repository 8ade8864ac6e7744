/*
 * Stand-in for the billing library's BillingClientStateListener (1.x API shapes).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
