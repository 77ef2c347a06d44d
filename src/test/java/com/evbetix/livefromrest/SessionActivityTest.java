/*
 * Tests for the session summary screen. They check the four rows and the saved preferences on a
 * fresh start, the rating dialog driven by the stored uses count and the no_rate flag, the warning
 * when the chosen duration is shorter than the meditation track, and a song hiding the backing
 * row. Each test sets up preferences or track lengths before calling summary().
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionActivityTest extends AppTest {

    @Test
    public void showsAndSavesTheFourChoices() {
        SessionActivity summary = summary();
        // These are the defaults: 3:30 min is the 210 seconds saved under duration.
        assertEquals("Meditation - Welcome", text(summary, R.id.session_meditation));
        assertEquals("Duration - 3:30 min", text(summary, R.id.session_duration));
        assertEquals("Backing - FREEDOM", text(summary, R.id.session_backing));
        assertEquals("Focus - On", text(summary, R.id.session_focus));
        SharedPreferences saved = prefs();
        assertEquals("Intro.mp3", saved.getString("meditation_firebase_name", ""));
        assertEquals("Anna", saved.getString("meditation_speaker", ""));
        assertEquals(210, saved.getInt("duration", 0));
        assertEquals("FREEDOM", saved.getString("backing_name", ""));
        assertEquals("on", saved.getString("focus", ""));
        // A fresh start with a uses count that is not preset must show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void asksForARatingEveryFifthUseUntilNoThanks() {
        // With uses preset to 5 the summary shows the rating dialog, and its negative button
        // stores no_rate as true.
        prefs().edit().putInt("uses", 5).apply();
        SessionActivity summary = summary();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app?", shadowOf(rating).getTitle().toString());
        press(rating, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("no_rate", false));

        // The dialog record is reset and storage cleared so the next summary reloads from
        // preferences. Uses at 10 is again a multiple of five, yet no_rate keeps the dialog away.
        ShadowAlertDialog.reset();
        prefs().edit().putInt("uses", 10).apply();
        BaseActivity.storage = null;
        summary();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void durationShorterThanTheMeditationWarns() throws Exception {
        // The intro track is made 299500 ms long, longer than the 210 s default, so Start raises a
        // warning instead of starting playback.
        length("intro___anna.mp3", 299500);
        SessionActivity summary = summary();
        click(summary, null, "Start");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The same warning is pressed three times. Negative starts nothing; positive starts
        // MainActivity and keeps 210; neutral starts MainActivity with the duration moved to 300,
        // the track length in seconds.
        press(warning, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(summary).getNextStartedActivity());

        press(warning, AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        assertEquals(210, BaseActivity.getStorage().duration);

        press(warning, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(MainActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        assertEquals(300, BaseActivity.getStorage().duration);
    }

    @Test
    public void aSongHidesBacking() {
        // With Morning Song.mp3 stored, the meditation row shows the name without its extension,
        // and the backing row is fully transparent and has no click listener.
        prefs().edit().putString("meditation_firebase_name", "Morning Song.mp3").putString("meditation_speaker", "Cara").apply();
        SessionActivity summary = summary();
        assertEquals("Meditation - Morning Song", text(summary, R.id.session_meditation));
        assertEquals(0, summary.findViewById(R.id.session_backing).getAlpha(), 0);
        assertFalse(summary.findViewById(R.id.session_backing).hasOnClickListeners());
    }
}
