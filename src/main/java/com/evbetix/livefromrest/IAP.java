/*
 * Manages Google Play Billing through one shared instance that is also the purchase-update
 * listener. setupClient connects and, on success, queries prices for every valid SKU as both
 * subscriptions and one-time products into the shared price map. It then calls checkSubscribed,
 * which rebuilds subscribed, activeSKU and activeSKUs from the owned purchases and warns when
 * purchases overlap. The purchase helpers launch the billing flow for subscriptions or lifetime
 * products, onPurchasesUpdated folds new purchases into the same state, and getDiscountCodes loads
 * the valid discount codes. The state lives in BaseActivity.getStorage().
 */
package com.evbetix.livefromrest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class IAP implements PurchasesUpdatedListener {
    // All SKUs that count as an active purchase.
    public static final List<String> validSKUs = Arrays.asList("all_access_month", "all_access_m", "all_access_mb", "all_access_md",
            "all_access_m2", "all_access_year", "all_access_y", "all_access_yb", "all_access_yd", "all_access_y2",
            "all_access_lb", "all_access_ld", "all_access_l2");

    /**
     * The SKUs currently offered for each plan, plus a separate discount SKU per plan. Each of the
     * six is also in validSKUs.
     */
    public static final String monthlySKU = "all_access_m2";
    public static final String monthlyDiscountSKU = "all_access_md";
    public static final String yearlySKU = "all_access_y2";
    public static final String yearlyDiscountSKU = "all_access_yd";
    public static final String lifetimeSKU = "all_access_l2";
    public static final String lifetimeDiscountSKU = "all_access_ld";
    /**
     * Created by the first getInstance call and shared from then on.
     */
    private static IAP instance;
    private BillingClient billingClient;

    public static IAP getInstance() {
        if (instance == null)
            instance = new IAP();
        return instance;
    }

    BillingClient getBillingClient(Context context) {
        // The client is built on first use, but its connection finishes asynchronously, so the
        // first caller may get a client that is not yet connected.
        if (billingClient == null) setupClient(context);
        return billingClient;
    }

    public boolean isSetup() {
        // Ready means a client exists and at least one price has come back, so price screens have
        // something to show.
        return billingClient != null && BaseActivity.getStorage().price != null && BaseActivity.getStorage().price.size() != 0;
    }

    public void setupClient(Context context) {
        Log.d("LFR", "Setting up IAP");
        billingClient = BillingClient.newBuilder(context).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    Log.d("LFR", "IAP setup finished");
                    // The same list is sent for both product types; each query returns details
                    // only for SKUs of its own type.
                    List<String> skuList = new ArrayList<>(validSKUs);

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    SkuDetailsResponseListener listener = (responseCode, skuDetailsList) -> {
                        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                            Log.d("LFR", "IAP SKUs queried successfully");
                            // Both queries share this listener and fill one map, keyed by SKU,
                            // with the store's formatted price string.
                            if (BaseActivity.getStorage().price == null) BaseActivity.getStorage().price = new HashMap<>();
                            for (SkuDetails details : skuDetailsList) {
                                BaseActivity.getStorage().price.put(details.getSku(), details.getPrice());
                            }
                        } else {
                            Log.d("LFR", "IAP SKU query failed: " + responseCode);
                        }
                    };

                    params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    billingClient.querySkuDetailsAsync(params.build(), listener);

                    params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), listener);
                    // Runs right after the queries are sent, without waiting for prices.
                    checkSubscribed(context);
                } else {
                    Log.d("LFR", "IAP setup failed: " + billingResponseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("LFR", "Billing Service Disconnected");
            }
        });
    }

    public void purchaseSubscription(String sku, Activity activity) {
        if (!Arrays.asList("", lifetimeSKU, lifetimeDiscountSKU).contains(sku)) {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.SUBS);
            // An existing subscriber switches plans here: the old SKU is replaced at once, with no
            // credit for its unused time.
            if (BaseActivity.getStorage().subscribed)
                params = params.setOldSku(BaseActivity.getStorage().activeSKU).setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
            getBillingClient(activity).launchBillingFlow(activity, params.build());
        } else Log.w("LFR", "sku is not a Subscription");
    }

    public void purchaseProduct(String sku, Activity activity) {
        // Only the two lifetime SKUs are sold as one-time products.
        if (Arrays.asList(lifetimeSKU, lifetimeDiscountSKU).contains(sku)) {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(BillingClient.SkuType.INAPP).build();
            getBillingClient(activity).launchBillingFlow(activity, params);
        } else Log.w("LFR", "sku is not an INAPP");
    }

    public void cancelSubscription(String sku, Context context) {
        if (Arrays.asList(lifetimeSKU, lifetimeDiscountSKU).contains(sku)) {
            RequestQueue queue = Volley.newRequestQueue(context);
            StringRequest request = new StringRequest("https://www.googleapis.com/androidpublisher/v3/applications/com.example.app/purchases/subscriptions/" + sku + "/tokens/:cancel",
                    (response) -> {
                    }, (err) -> {
                    });
            queue.add(request);
        } else Log.w("LFR", "sku is not a Subscription");
    }

    /**
     * Only ever sets subscribed to true. Clearing it is left to checkSubscribed, which does so
     * before calling this twice.
     */
    private void checkPurchases(int responseCode, List<Purchase> purchases) {
        // Admin users count as subscribed whatever purchases exist.
        if (BaseActivity.getStorage().admin) {
            BaseActivity.getStorage().subscribed = true;
        } else if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                String sku = purchase.getSku();
                // Each valid purchase is appended, so activeSKU ends as the last one seen. Because
                // checkSubscribed queries subscriptions first, an owned lifetime purchase
                // overrides a subscription.
                if (validSKUs.contains(sku)) {
                    BaseActivity.getStorage().subscribed = true;
                    BaseActivity.getStorage().activeSKU = sku;
                    if (BaseActivity.getStorage().activeSKUs == null) BaseActivity.getStorage().activeSKUs = new ArrayList<>();
                    BaseActivity.getStorage().activeSKUs.add(sku);
                    Log.d("LFR", "User subscribed to IAP");
                } else Log.d("LFR", "Unexpected IAP SKU found: " + sku);
            }
        } else Log.d("LFR", "User not subscribed to IAP, code: " + responseCode);
    }

    public void checkSubscribed(Context context) {
        if (BaseActivity.getStorage().admin) {
            BaseActivity.getStorage().subscribed = true;
        } else {
            // State is cleared first so that purchases no longer owned stop counting.
            BaseActivity.getStorage().subscribed = false;
            BaseActivity.getStorage().activeSKUs = null;

            // Automatically renewable subscriptions
            Purchase.PurchasesResult result = getBillingClient(context).queryPurchases(BillingClient.SkuType.SUBS);
            int responseCode = result.getResponseCode();
            List<Purchase> purchases = result.getPurchasesList();
            checkPurchases(responseCode, purchases);

            // One-time payments
            result = getBillingClient(context).queryPurchases(BillingClient.SkuType.INAPP);
            responseCode = result.getResponseCode();
            purchases = result.getPurchasesList();
            checkPurchases(responseCode, purchases);

            // Two or more owned SKUs trigger a warning, with a button that opens the subscription
            // options.
            if (BaseActivity.getStorage().activeSKUs != null && BaseActivity.getStorage().activeSKUs.size() >= 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                builder.setTitle(R.string.multi);
                builder.setPositiveButton(R.string.show_me, (dialog, which) -> {
                    OptionsActivity.openSubscriptions(context);
                });
                builder.setNegativeButton(R.string.close, null);
                if (BaseActivity.getStorage().activeSKUs.contains(lifetimeSKU) || BaseActivity.getStorage().activeSKUs.contains(lifetimeDiscountSKU)) {
                    // With lifetime SKUs present, the dialog shows only when exactly one of the
                    // two is owned, or both are owned plus something else. For example, {l2, m2}
                    // warns, {l2, ld} does not, and {l2, ld, m2} warns.
                    if (BaseActivity.getStorage().activeSKUs.contains(lifetimeSKU) && !BaseActivity.getStorage().activeSKUs.contains(lifetimeDiscountSKU) ||
                            !BaseActivity.getStorage().activeSKUs.contains(lifetimeSKU) && BaseActivity.getStorage().activeSKUs.contains(lifetimeDiscountSKU) ||
                            (BaseActivity.getStorage().activeSKUs.contains(lifetimeSKU) && BaseActivity.getStorage().activeSKUs.contains(lifetimeDiscountSKU) && BaseActivity.getStorage().activeSKUs.size() >= 3)) {
                        builder.setMessage(R.string.multi_inapp);
                        builder.show();
                    }
                } else {
                    // With no lifetime SKU, two or more subscriptions overlap, such as
                    // all_access_m2 and all_access_y2.
                    builder.setMessage(R.string.multi_subs);
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Buying any of the three discount SKUs sets trackCode.
        if (purchases != null && !purchases.isEmpty())
            for (Purchase purchase : purchases)
                if (Arrays.asList(monthlyDiscountSKU, yearlyDiscountSKU, lifetimeDiscountSKU).contains(purchase.getSku()))
                    BaseActivity.getStorage().trackCode = true;
        // Unlike checkSubscribed, this path does not clear the state first, so new purchases are
        // added to what is already there.
        checkPurchases(responseCode, purchases);
    }

    public void getDiscountCodes(Context context) {
        // The list is replaced before the asynchronous fetch, so it reads empty until the
        // DiscountCodes records arrive. Only records whose Valid field is true add their Code.
        BaseActivity.getStorage().codes = new ArrayList<>();
        Airtable.getInstance(context).getJSON("DiscountCodes", (list) -> {
            for (Utility.JSON json : list)
                if (Utility.getJSONBoolean(json.fields, "Valid"))
                    BaseActivity.getStorage().codes.add(Utility.getJSONString(json.fields, "Code"));
        }, Throwable::printStackTrace, context);
    }
}
