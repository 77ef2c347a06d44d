// Stand-in for Play Billing 1.x: see BillingClient.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static final class ProrationMode {
        public static final int IMMEDIATE_WITHOUT_PRORATION = 3;
    }

    private String sku;
    private String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return type;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        /**
         * Ignores the old SKU and the proration mode, which the library sends for a subscription
         * upgrade or downgrade.
         */
        public Builder setOldSku(String oldSku) {
            return this;
        }

        public Builder setReplaceSkusProrationMode(int mode) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
