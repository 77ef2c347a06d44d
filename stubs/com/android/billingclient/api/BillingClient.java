// Stand-in for Play Billing 1.x, whose API the served versions no longer have. It answers as the
// store does for a user who has paid nothing: the connection succeeds, queries find no purchases
// and no prices, and a purchase flow ends as if the user cancelled it. Only a test's own call to
// addPrice or addPurchase changes that.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    private static final List<SkuDetails> prices = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static PurchasesUpdatedListener listener;
    public static BillingFlowParams lastFlow;

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient.listener = listener;
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : prices)
            if (details.type.equals(params.type) && params.skus.contains(details.getSku())) found.add(details);
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlow = params;
        listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) if (purchase.type.equals(type)) found.add(purchase);
        return new Purchase.PurchasesResult(BillingResponse.OK, found);
    }

    /** For tests: the store offers this product at this price. */
    public static void addPrice(String sku, String type, String price) {
        prices.add(new SkuDetails(sku, type, price));
    }

    /** For tests: the user buys this product, and the store reports it as it would. */
    public static void addPurchase(String sku, String type) {
        Purchase purchase = new Purchase(sku, type);
        purchases.add(purchase);
        if (listener != null) listener.onPurchasesUpdated(BillingResponse.OK, List.of(purchase));
    }

    /** For tests: the store forgets every price and purchase. */
    public static void reset() {
        prices.clear();
        purchases.clear();
        lastFlow = null;
    }
}
