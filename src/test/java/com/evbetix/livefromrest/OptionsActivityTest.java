/*
 * Tests for the options screen. They cover restoring purchases through BillingClient, the app info
 * dialog opened by a long press on the info button, its reset button, and its neutral button,
 * which unlocks with a password or locks the admin flag. options() starts the welcome screen
 * before the options screen. The tests check results through toasts, dialogs, prefs() and
 * BaseActivity.getStorage().
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OptionsActivityTest extends AppTest {

    static OptionsActivity options() {
        start(WelcomeActivity.class);
        return start(OptionsActivity.class);
    }

    /** The app info dialog, opened by a long press. */
    static AlertDialog info(OptionsActivity options) {
        options.findViewById(R.id.options_info_button).performLongClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void restoreTellsWhetherSubscribed() {
        OptionsActivity options = options();
        click(options, null, "Restore purchases");
        assertEquals("Not subscribed", ShadowToast.getTextOfLatestToast());
        // Once a monthly subscription purchase is registered, the same button toasts Subscribed
        // instead of Not subscribed, and neither path may open a dialog.
        BillingClient.addPurchase(IAP.monthlySKU, BillingClient.SkuType.SUBS);
        click(options, null, "Restore purchases");
        assertEquals("Subscribed", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(options, null, "Manage subscriptions");
        // Manage subscriptions must start an intent whose data is the store's subscriptions page.
        assertEquals("http://play.google.com/store/account/subscriptions", shadowOf(options).getNextStartedActivity().getDataString());
    }

    @Test
    public void resetClearsThePreferencesAndExits() {
        prefs().edit().putString("email", "user@mail.example").apply();
        OptionsActivity options = options();
        AlertDialog info = info(options);
        // The dialog message must begin with the version name followed by the build number in
        // brackets.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Version 1.2.2 (32)"));
        // The negative button resets the app: every preference is removed, including the email
        // stored before the screen opened, and the activity is finishing.
        press(info, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(options.isFinishing());
    }

    @Test
    public void unlockWithAWrongPasswordAndLockFromTheStoredFlag() {
        OptionsActivity options = options();
        // The neutral button of a non-admin info dialog opens an unlock dialog whose custom view
        // is the password field.
        press(info(options), AlertDialog.BUTTON_NEUTRAL);
        AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(unlock).getView()).setText("guess");
        press(unlock, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
        // A wrong password only toasts; both admin and subscribed stay false.
        assertFalse(BaseActivity.getStorage().admin || BaseActivity.getStorage().subscribed);

        // The admin flag is written straight to preferences, and relaunch() runs before the screen
        // starts again, so storage reads the flag back as true.
        prefs().edit().putBoolean("admin", true).apply();
        relaunch();
        options = start(OptionsActivity.class);
        assertTrue(BaseActivity.getStorage().admin);
        AlertDialog info = info(options);
        assertEquals("Lock", info.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(info, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Locked", ShadowToast.getTextOfLatestToast());
        // The read defaults to true, so this passes only if the key is present and false after
        // locking; subscribed must stay false too.
        assertFalse(prefs().getBoolean("admin", true) || BaseActivity.getStorage().subscribed);
    }
}
