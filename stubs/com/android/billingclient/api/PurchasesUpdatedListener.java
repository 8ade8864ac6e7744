/*
 * Stand-in for the billing library's PurchasesUpdatedListener (1.x API shapes).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
