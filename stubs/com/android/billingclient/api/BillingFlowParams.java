/*
 * Stand-in for the billing library's BillingFlowParams (1.x API shapes). The stand-in client's
 * purchase flow ends with no purchase whatever it is for, so it keeps nothing.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
