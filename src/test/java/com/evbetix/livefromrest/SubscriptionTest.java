/*
 * Tests for the subscription screen opened from the options screen. They cover which product each
 * button buys, labels with and without prices loaded into BillingClient, discount codes and their
 * clearing, and the dialog a subscriber sees instead of the screen. subscribe() opens the screen,
 * code() submits a code through the discount dialog, and buys() reports the last billing flow.
 * Discount state lives in storage and preferences, so it carries over to a second subscribe().
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SubscriptionTest extends AppTest {

    static SubscriptionActivity subscribe() {
        // As in options(), the welcome screen is started before the options screen.
        start(WelcomeActivity.class);
        OptionsActivity options = start(OptionsActivity.class);
        click(options, null, "Subscribe");
        return next(options, SubscriptionActivity.class);
    }

    static void code(SubscriptionActivity screen, String code) {
        click(screen, null, "Discount code");
        // The dialog's custom view is the code field, and the positive button submits it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The product whose billing flow a button starts. */
    static String buys(SubscriptionActivity screen, int button) {
        click(screen, button, null);
        // The result reads as sku and type, such as "all_access_m2 subs".
        return BillingClient.lastFlow.getSku() + " " + BillingClient.lastFlow.getSkuType();
    }

    @Test
    public void withoutPricesTheButtonsKeepTheirTextAndEachBuysItsProduct() {
        SubscriptionActivity screen = subscribe();
        // With no prices loaded, the labels keep their plain text.
        assertEquals("1 month", text(screen, R.id.subscription_month));
        assertEquals("Lifetime", text(screen, R.id.subscription_life));
        assertEquals("all_access_m2 subs", buys(screen, R.id.subscription_month));
        assertEquals("all_access_y2 subs", buys(screen, R.id.subscription_year));
        assertEquals("all_access_l2 inapp", buys(screen, R.id.subscription_life));
        // Starting a billing flow alone does not mark the user subscribed.
        assertFalse(BaseActivity.getStorage().subscribed);

        click(screen, null, "Privacy policy");
        assertEquals("https://www.meditation-app.example/privacypolicy", shadowOf(screen).getNextStartedActivity().getDataString());
        click(screen, null, "Terms of use");
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        // Back leaves the screen for the options screen.
        screen.onBackPressed();
        next(screen, OptionsActivity.class);
    }

    @Test
    public void aValidCodeDiscountsUntilCleared() throws Exception {
        // Each entry holds a product suffix and a price after the space, so "m2 4.99" adds
        // all_access_m2 at $4.99. The m2, y2 and l2 products are used without a code, and md, yd
        // and ld with one.
        for (String sku : new String[]{"m2 4.99", "md 3.99", "y2 39.99", "yd 29.99"})
            BillingClient.addPrice("all_access_" + sku.substring(0, 2), BillingClient.SkuType.SUBS, "$" + sku.substring(3));
        BillingClient.addPrice("all_access_l2", BillingClient.SkuType.INAPP, "$99.99");
        BillingClient.addPrice("all_access_ld", BillingClient.SkuType.INAPP, "$79.99");
        SubscriptionActivity screen = subscribe();
        // The code list fills in asynchronously; await waits until it is non-empty, and it must
        // then hold only REST20.
        await(() -> !BaseActivity.getStorage().codes.isEmpty());
        assertEquals(List.of("REST20"), BaseActivity.getStorage().codes);
        assertEquals("1 month: $4.99", text(screen, R.id.subscription_month));

        // OLD10 is not in the list, so the screen toasts and activeCode stays an empty string.
        code(screen, "OLD10");
        assertEquals("That code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("", BaseActivity.getStorage().activeCode);
        // REST20 swaps every label and purchase to the d products, such as all_access_md for the
        // month button.
        code(screen, "REST20");
        assertEquals("Code REST20 applied", text(screen, R.id.subscription_code));
        assertEquals("1 year: $29.99", text(screen, R.id.subscription_year));
        assertEquals("Lifetime: $79.99", text(screen, R.id.subscription_life));
        assertEquals("all_access_md subs", buys(screen, R.id.subscription_month));
        assertEquals("all_access_ld inapp", buys(screen, R.id.subscription_life));

        // A second subscribe() shows the code still applied. Tapping its label and confirming
        // hides it, restores the regular month price and saves discount as an empty string.
        screen = subscribe();
        assertEquals("Code REST20 applied", text(screen, R.id.subscription_code));
        click(screen, R.id.subscription_code, null);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.subscription_code).getVisibility());
        assertEquals("1 month: $4.99", text(screen, R.id.subscription_month));
        assertEquals("", prefs().getString("discount", null));
    }

    @Test
    public void aSubscriberGetsADialogAndNoLocks() {
        // A yearly purchase removes the lock drawable from Deep Rest. Subscribe then starts no
        // activity and shows a Subscribed dialog instead.
        BillingClient.addPurchase(IAP.yearlySKU, BillingClient.SkuType.SUBS);
        SessionMeditationSelectionActivity list = SessionMeditationTest.category(summary(), R.id.meditation_rest);
        assertNull(((Button) find(list.getWindow().getDecorView(), "Deep Rest")).getCompoundDrawables()[0]);
        OptionsActivity options = start(OptionsActivity.class);
        click(options, null, "Subscribe");
        assertNull(shadowOf(options).getNextStartedActivity());
        assertEquals("Subscribed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
