/*
 * Tests for focus cues. They cover the switch that restores the default cues, picking a sound and
 * repeat count for the start, interval and end slots, the interval duration screen, and a locked
 * sound that opens subscription. pick() opens a slot's list, chooses a count by its radio button,
 * and then touches a sound's name. The chosen cues live in BaseActivity.getStorage().focus, and
 * the summary saves them for a relaunch.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

public class SessionFocusTest extends AppTest {

    /** Opens a slot's sound list, picks a repeat count, then touches a sound's name. */
    static SessionFocusActivity pick(SessionFocusActivity focus, int slot, int count, String sound) {
        click(focus, slot, null);
        SessionFocusSelectionActivity list = next(focus, SessionFocusSelectionActivity.class);
        // The radio button id is looked up by name, so count must match a focus_selection_N id in
        // the layout.
        click(list, list.getResources().getIdentifier("focus_selection_" + count, "id", list.getPackageName()), null);
        touch(find(list.getWindow().getDecorView(), sound));
        SessionFocusActivity picked = next(list, SessionFocusActivity.class);
        // After the touch, the list must return to the focus screen and start nothing further.
        assertNull(shadowOf(list).getNextStartedActivity());
        return picked;
    }

    /** A finger down, then up. */
    static void touch(View sound) {
        // Both events use time 0 and the point (1, 1) inside the view, so the view sees one press
        // and release.
        sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sound.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void switchOnGivesTheDefaultCues() {
        SessionActivity summary = summary();
        click(summary, R.id.session_focus, null);
        SessionFocusActivity focus = next(summary, SessionFocusActivity.class);
        Switch on = focus.findViewById(R.id.focus_switch);
        // Off sets focus to null; on restores the defaultFocus object itself, with Bell at start
        // and end and the interval Off.
        on.setChecked(false);
        assertNull(BaseActivity.getStorage().focus);
        on.setChecked(true);
        assertSame(BaseActivity.getStorage().defaultFocus, BaseActivity.getStorage().focus);
        assertEquals("Bell", text(focus, R.id.focus_start_name));
        assertEquals("Off", text(focus, R.id.focus_interval_name));
        assertEquals("Bell", text(focus, R.id.focus_end_name));
    }

    @Test
    public void pickedSoundsCountsAndIntervalDuration() throws Exception {
        length("chime.mp3", 2500);
        SessionActivity summary = summary();
        click(summary, R.id.session_focus, null);
        SessionFocusActivity focus = pick(next(summary, SessionFocusActivity.class), R.id.focus_start, 2, "Chime");
        assertEquals("Chime", text(focus, R.id.focus_start_name));
        // The start slot keeps the chosen count of 2.
        assertEquals(2, BaseActivity.getStorage().focus.startCount);

        focus = pick(focus, R.id.focus_interval, 3, "Chime");
        // Three 2500 ms chimes make 7500 ms, stored as 8 s and shown as 0:08 min.
        assertEquals(8, BaseActivity.getStorage().focus.intervalDuration);
        assertEquals("0:08 min", text(focus, R.id.focus_interval_duration_name));

        click(focus, R.id.focus_interval_duration, null);
        SessionFocusDurationActivity duration = next(focus, SessionFocusDurationActivity.class);
        SessionDurationTest.pick(duration.findViewById(R.id.focus_duration_minutes), 2);
        SessionDurationTest.pick(duration.findViewById(R.id.focus_duration_seconds), 30);
        // Picking 2 min and 30 s stores 2*60+30 = 150.
        assertEquals(150, BaseActivity.getStorage().focus.intervalDuration);
        duration.onBackPressed();
        // Robolectric does not resume the earlier activity after back, so onResume is called
        // directly to refresh the interval label.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(focus);
        assertEquals("2:30 min", text(focus, R.id.focus_interval_duration_name));

        // saved by the summary, then kept when the screen opens again after a relaunch
        start(SessionActivity.class);
        // Starting the summary before relaunch() saves the cues, so the reopened focus screen
        // still shows Chime.
        relaunch();
        summary = start(SessionActivity.class);
        click(summary, R.id.session_focus, null);
        assertEquals("Chime", text(next(summary, SessionFocusActivity.class), R.id.focus_start_name));
    }

    @Test
    public void aLockedSoundAsksToSubscribe() {
        SessionActivity summary = summary();
        click(summary, R.id.session_focus, null);
        SessionFocusActivity focus = next(summary, SessionFocusActivity.class);
        click(focus, R.id.focus_end, null);
        SessionFocusSelectionActivity list = next(focus, SessionFocusSelectionActivity.class);
        // The end slot opens with a count of 1 checked. Gong is locked without a purchase, so
        // touching it opens subscription.
        assertTrue(((RadioButton) list.findViewById(R.id.focus_selection_1)).isChecked());
        touch(find(list.getWindow().getDecorView(), "Gong"));
        next(list, SubscriptionActivity.class);
    }
}
