/*
 * Walks the email sign-in screen against the local function stub, whose outbox records each mail
 * it sends. A user who has launched before but has no stored email is sent from Welcome to this
 * screen. The tests check rejection of a bad address, the mailed four-digit code, a wrong code,
 * saving the address across a relaunch, and going back to the address step.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailActivityTest extends AppTest {

    static EmailActivity emailScreen() {
        // With loads set and no stored email, Begin leads here instead of the summary that
        // summary() reaches.
        prefs().edit().putInt("loads", 1).apply();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, null, "Begin");
        return next(welcome, EmailActivity.class);
    }

    static void enter(EmailActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.email_field)).setText(text);
        click(screen, R.id.email_continue, null);
    }

    static boolean shown(EmailActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The latest code in the outbox for this address. */
    static String mailedCode(String address) {
        // Scans the whole outbox. The loop keeps the last match, so a resent code replaces earlier
        // ones, and the result is null if nothing was mailed to that address.
        Matcher mail = Pattern.compile("To: " + Pattern.quote(address) + "\\n[^\\n]*\\n\\nYour code is (\\d{4})").matcher(outbox.toString());
        String code = null;
        while (mail.find()) code = mail.group(1);
        return code;
    }

    /** Sends the address and waits for the code screen. */
    static void sendAddress(EmailActivity screen, String address) throws Exception {
        enter(screen, address);
        // Waits because sending the code answers from another thread; the field label then changes
        // from address to Code.
        await(() -> text(screen, R.id.email_title).equals("Enter the 4-digit code we emailed you"));
        assertEquals("Code", text(screen, R.id.email_field_name));
    }

    @Test
    public void signInWithTheMailedCode() throws Exception {
        EmailActivity screen = emailScreen();
        enter(screen, "not an address");
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        assertFalse(outbox.toString().contains("To: not an address"));

        // The address is typed in mixed case, but the mail, the stored address and the preference
        // are all checked in lower case.
        sendAddress(screen, "Sign.In@Mail.example");
        assertEquals(true, shown(screen, R.id.email_resend) && shown(screen, R.id.email_restart));
        String code = mailedCode("sign.in@mail.example");

        // Picks a code that cannot equal the one mailed, so the entry is wrong in every run.
        enter(screen, code.equals("0000") ? "1111" : "0000");
        await(() -> "Invalid code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, shown(screen, R.id.email_resend) && shown(screen, R.id.email_restart));

        enter(screen, code);
        // Checking the code also answers from another thread, so the test waits for the next
        // screen to be started.
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        next(screen, SessionActivity.class);
        assertEquals("sign.in@mail.example", BaseActivity.getStorage().email);
        assertEquals("sign.in@mail.example", prefs().getString("email", ""));
        // A relaunch clears Storage, so the address must come back from the preferences.
        relaunch();
        assertEquals("sign.in@mail.example", BaseActivity.getStorage().email);
    }

    @Test
    public void restartGoesBackToTheAddress() throws Exception {
        EmailActivity screen = emailScreen();
        sendAddress(screen, "restart@mail.example");
        click(screen, R.id.email_restart, null);
        assertEquals("Enter your email address to continue", text(screen, R.id.email_title));
        assertFalse(shown(screen, R.id.email_resend) || shown(screen, R.id.email_restart));
    }
}
