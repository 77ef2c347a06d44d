/*
 * Tests for the duration screen. They cover the minute and second pickers, the switch that takes
 * the duration from the meditation track, and the sleep timer screen, whose choice the summary
 * keeps only for subscribers. duration() opens the screen from a summary, pick() turns a picker,
 * and sleep15() picks 15 minutes and returns.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;

public class SessionDurationTest extends AppTest {

    /** Turns a picker as a user would: the value changes and the listener hears it. */
    static void pick(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // NumberPicker.setValue does not notify the change listener, so the registered listener is
        // called directly with the old and new values.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    static SessionDurationActivity duration(SessionActivity summary) {
        click(summary, R.id.session_duration, null);
        return next(summary, SessionDurationActivity.class);
    }

    @Test
    public void pickersAndAutoSetTheDuration() throws Exception {
        length("intro___anna.mp3", 190200);
        SessionDurationActivity duration = duration(summary());
        // The minute picker opens at 3 from the default 210 s. Picking 12 min and 34 s stores
        // 12*60+34 = 754.
        assertEquals(3, ((NumberPicker) duration.findViewById(R.id.duration_minutes)).getValue());
        pick(duration.findViewById(R.id.duration_minutes), 12);
        pick(duration.findViewById(R.id.duration_seconds), 34);
        assertEquals(754, BaseActivity.getStorage().duration);

        ((Switch) duration.findViewById(R.id.duration_switch)).setChecked(true);
        // The switch takes the 190200 ms track: 190.2 s is stored as 191, shown as 3 min 11 sec,
        // and the minute picker is disabled.
        assertEquals(191, BaseActivity.getStorage().duration);
        assertEquals("Track length: 3 min 11 sec", text(duration, R.id.duration_length));
        assertFalse(duration.findViewById(R.id.duration_minutes).isEnabled());
    }

    /** Picks 15 minutes on the sleep timer screen and comes back to the duration screen. */
    static SessionDurationActivity sleep15(SessionDurationActivity duration) {
        click(duration, null, "Sleep timer");
        SessionDurationSleepActivity sleep = next(duration, SessionDurationSleepActivity.class);
        ViewGroup buttons = sleep.findViewById(R.id.duration_sleep_buttons);
        // The sleep screen must offer nine buttons; 15 min is stored as 900 seconds.
        assertEquals(9, buttons.getChildCount());
        click(sleep, null, "15 min");
        return next(sleep, SessionDurationActivity.class);
    }

    @Test
    public void theSummaryKeepsTheSleepTimerOnlyForSubscribers() {
        SessionDurationActivity duration = sleep15(duration(summary()));
        assertEquals("15 min", text(duration, R.id.duration_sleep_text));
        assertEquals(900, BaseActivity.getStorage().sleep);
        // Without a purchase, starting the summary sets sleep back to 0.
        start(SessionActivity.class);
        assertEquals(0, BaseActivity.getStorage().sleep);

        // After a subscription purchase and a relaunch, the same choice survives the summary and
        // is saved as duration_sleep 900.
        BillingClient.addPurchase(IAP.monthlySKU, BillingClient.SkuType.SUBS);
        relaunch();
        sleep15(duration(start(SessionActivity.class)));
        start(SessionActivity.class);
        assertEquals(900, prefs().getInt("duration_sleep", 0));
    }
}
