/*
 * Checks that the launcher opens WelcomeActivity with its three texts and fills the shared Storage
 * with default choices. It also checks where Begin leads on each launch: first to the slides, then
 * to the email screen, and to the session screen once an email is saved. Last, it checks that
 * choices saved in the preferences are read back into Storage at setup.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void launcherShowsWelcomeAndRunsSetup() throws Exception {
        Activity activity = Launcher.launch();
        assertTrue(activity instanceof WelcomeActivity);
        StringBuilder out = new StringBuilder();
        Launcher.texts(activity.findViewById(android.R.id.content), out);
        // Each text is followed by a newline, in the order Launcher.texts collects them from the
        // content view.
        assertEquals("Live From Rest\nGuided meditation, your way\nBegin\n", out.toString());
        Storage storage = BaseActivity.getStorage();
        assertEquals("Welcome", storage.meditation.track.name);
        assertEquals("FREEDOM", storage.backing.name);
        assertEquals("Bell", storage.focus.startSound.name);
        assertEquals(210, storage.duration);
    }

    @Test
    public void beginOpensSlidesFirstThenEmailThenSummary() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, null, "Begin");
        next(welcome, SliderActivity.class);

        // After relaunching, the same Begin opens the email screen instead of the slides, so the
        // first Begin's effect outlives the activity.
        welcome = relaunch();
        click(welcome, null, "Begin");
        next(welcome, EmailActivity.class);

        // Once an email is saved in the preferences, Begin skips the email screen.
        prefs().edit().putString("email", "user@mail.example").apply();
        welcome = relaunch();
        click(welcome, null, "Begin");
        next(welcome, SessionActivity.class);
    }

    @Test
    public void setupRestoresSavedChoices() {
        // "off" for meditation and focus makes setup leave them null, while backing and duration
        // are read back as stored.
        prefs().edit().putString("meditation_firebase_name", "off")
                .putString("meditation_speaker", "off").putString("backing_name", "OCEAN WAVES")
                .putString("focus", "off").putInt("duration", 754).apply();
        start(WelcomeActivity.class);
        Storage storage = BaseActivity.getStorage();
        assertNull(storage.meditation);
        assertEquals("OCEAN WAVES", storage.backing.name);
        assertNull(storage.focus);
        assertEquals(754, storage.duration);
    }
}
