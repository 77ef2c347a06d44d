/*
 * Lists the subscription plans with prices from the shared storage's price map, picking discounted
 * SKUs whenever a discount code is active. Purchases go through the IAP singleton and use the same
 * choice, so the price on a button is the price of the item bought. The active code is held both
 * in storage and in the "discount" preference. Applying or clearing a code updates both and then
 * calls setPrices again. open() is the entry point: subscribed users only get a dialog, and anyone
 * else has the caller's class recorded so that back returns to it.
 */
package com.evbetix.livefromrest;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Static so it outlives any one instance of this screen; open() sets it before launching, and
     * while it is null, back keeps the default behaviour.
     */
    static Class backActivity;

    Button month_button;
    Button year_button;
    Button life_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        getWindow().setStatusBarColor(getResources().getColor(R.color.blue));

        month_button = findViewById(R.id.subscription_month);
        year_button = findViewById(R.id.subscription_year);
        life_button = findViewById(R.id.subscription_life);

        // Both calls read activeCode from storage, so a code restored at startup is already
        // reflected when the screen opens.
        showCode();

        setPrices();
    }

    /**
     * Shows the applied discount code, which a click clears.
     */
    void showCode() {
        final TextView code = findViewById(R.id.subscription_code);
        // An empty string means no code is applied; INVISIBLE keeps the label's layout space so
        // the buttons do not shift.
        if(getStorage().activeCode.equals("")) {
            code.setVisibility(View.INVISIBLE);
            code.setOnClickListener(null);
        } else {
            code.setText(String.format(getResources().getString(R.string.code_applied), getStorage().activeCode));
            code.setVisibility(View.VISIBLE);
            code.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setMessage(R.string.clear_code);
                builder.setPositiveButton(getResources().getString(R.string.continue_word), (dialog, which) -> {
                    getStorage().activeCode = "";
                    // Writing "" rather than removing the key still reads back as no code, because
                    // startup loads this preference with "" as its default.
                    getBasePreferences(this).edit().putString("discount", "").apply();
                    setPrices();
                    code.setVisibility(View.INVISIBLE);
                    code.setOnClickListener(null);
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
            });
        }
    }

    public void setPrices() {
        // Before prices have loaded, the map is null or empty and the buttons keep their layout
        // text.
        if (getStorage().price != null && getStorage().price.size() > 0) {
            // Uses the same empty-code test as the purchase methods; for example, with a code
            // applied the month button shows the price stored under monthlyDiscountSKU.
            boolean discount = !getStorage().activeCode.equals("");

            month_button.setText(String.format(getResources().getString(R.string.one_month_subscription), getStorage().price.get(discount ? IAP.monthlyDiscountSKU : IAP.monthlySKU)));
            year_button.setText(String.format(getResources().getString(R.string.one_year_subscription), getStorage().price.get(discount ? IAP.yearlyDiscountSKU : IAP.yearlySKU)));
            life_button.setText(String.format(getResources().getString(R.string.lifetime_subscription), getStorage().price.get(discount ? IAP.lifetimeDiscountSKU : IAP.lifetimeSKU)));
        }
    }

    public static void open(BaseActivity activity) {
        // Subscribed users only see an informational dialog, and backActivity is left as it was.
        if(getStorage().subscribed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
            builder.setTitle(R.string.subscribed);
            builder.setMessage(R.string.yes_subscriptions);
            builder.setPositiveButton(R.string.close, null);
            builder.show();
        } else {
            // Records the caller's class so onBackPressed can start it again instead of using
            // default back handling.
            backActivity = activity.getClass();
            activity.startActivity(SubscriptionActivity.class);
        }
    }

    @Override
    public void onBackPressed() {
        if(backActivity == null) {
            super.onBackPressed();
        } else {
            // Returns to the class recorded by open() through BaseActivity's startActivity(Class)
            // helper.
            startActivity(backActivity);
        }
    }

    /**
     * Asks for a discount code. A valid one (from the DiscountCodes table) is kept like the
     * "discount" preference that Setup reads, and its label and the discounted prices are shown.
     */
    public void codes(View view) {
        final EditText input = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.discount_code);
        builder.setView(input);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.apply, (dialog, which) -> {
            // Trimmed so that stray spaces from typing do not make a valid code fail; the match
            // itself is the codes collection's contains, so it is exact.
            String code = input.getText().toString().trim();
            if (getStorage().codes != null && getStorage().codes.contains(code)) {
                getStorage().activeCode = code;
                getBasePreferences(this).edit().putString("discount", code).apply();
                Firebase.trackCode(code, "", this);
                // showCode rebinds the label and its clear-on-click dialog to the new code;
                // setPrices then switches the buttons to discounted prices.
                showCode();
                setPrices();
            } else {
                Toast.makeText(this, R.string.invalid_code, Toast.LENGTH_SHORT).show();
            }
        });
        builder.show();
    }

    public void purchaseMonth(View view) {
        // The SKU is chosen by the same empty-code test as setPrices.
        IAP.getInstance().purchaseSubscription(getStorage().activeCode.equals("") ? IAP.monthlySKU : IAP.monthlyDiscountSKU, this);
    }

    public void purchaseYear(View view) {
        IAP.getInstance().purchaseSubscription(getStorage().activeCode.equals("") ? IAP.yearlySKU : IAP.yearlyDiscountSKU, this);
    }

    public void purchaseLifetime(View view) {
        // Lifetime is bought as a one-off product through purchaseProduct, unlike the two
        // subscription plans.
        IAP.getInstance().purchaseProduct(getStorage().activeCode.equals("") ? IAP.lifetimeSKU : IAP.lifetimeDiscountSKU, this);
    }

    public void privacy(View view) {
        // ACTION_VIEW hands the page to whatever app handles web links.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meditation-app.example/privacypolicy")));
    }

    public void terms(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meditation-app.example/termsofuse")));
    }

}
