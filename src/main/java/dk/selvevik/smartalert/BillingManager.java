/*
 * Wraps a BillingClient for subscriptions. The constructor builds the client with this object as
 * its purchase listener and starts connecting at once. Only an OK setup result reaches the
 * listener, as onBillingClientSetupFinished, which marks when queryPurchases and
 * initiatePurchaseFlow can use the connected client. Purchases reach the listener's
 * onPurchasesUpdated by two paths: the owned subscriptions from queryPurchases, and the results of
 * a launched flow. Both paths pass on OK responses only.
 */
package dk.selvevik.smartalert;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Sets up the billing client, queries the owned subscriptions and starts the purchase flow, and
 * hands what the client reports to a BillingUpdatesListener.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    private final Activity activity;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;

    /**
     * The manager calls onBillingClientSetupFinished and onPurchasesUpdated, each only after an OK
     * response code.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public BillingManager(Activity activity, final BillingUpdatesListener billingUpdatesListener) {
        this.activity = activity;
        this.billingUpdatesListener = billingUpdatesListener;
        // setListener(this) sends the results of a launched billing flow to onPurchasesUpdated
        // below.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.i(TAG, "onBillingSetupFinished() response: " + responseCode);
                // A failed setup is only logged, and the listener hears nothing of it.
                if (responseCode == BillingResponse.OK) {
                    billingUpdatesListener.onBillingClientSetupFinished();
                }
            }
        });
    }

    /**
     * Asks for the owned subscriptions and hands them to the listener.
     */
    public void queryPurchases() {
        // The query is synchronous and limited to subscriptions; a non-OK result is dropped
        // without a call to the listener.
        Purchase.PurchasesResult result = billingClient.queryPurchases(SkuType.SUBS);
        if (result.getResponseCode() == BillingResponse.OK) {
            billingUpdatesListener.onPurchasesUpdated(result.getPurchasesList());
        }
    }

    /**
     * Starts the purchase flow of the subscription sku.
     */
    public void initiatePurchaseFlow(String sku) {
        // The type is fixed to SUBS, so sku has to name a subscription product.
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(SkuType.SUBS).build();
        billingClient.launchBillingFlow(activity, params);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.i(TAG, "onPurchasesUpdated() response: " + responseCode);
        // Cancels and errors such as USER_CANCELED are only logged; a null list is skipped even on
        // OK, so the listener never gets null from this path.
        if (responseCode == BillingResponse.OK && purchases != null) {
            billingUpdatesListener.onPurchasesUpdated(purchases);
        }
    }
}
