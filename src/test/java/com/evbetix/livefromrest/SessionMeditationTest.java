/*
 * Tests for choosing a meditation. They cover the on/off switch, a category list and its content
 * screen with speaker rows, the favourite toggle kept across a relaunch, and a locked track that
 * leads to subscription. category() walks from the summary through the meditation screen into one
 * list, and content() opens a track by its label. Each step's effect is read from
 * BaseActivity.getStorage() or from the screen's text.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

public class SessionMeditationTest extends AppTest {

    /** From the summary to the list of one category. */
    static SessionMeditationSelectionActivity category(SessionActivity summary, int button) {
        click(summary, R.id.session_meditation, null);
        SessionMeditationActivity meditation = next(summary, SessionMeditationActivity.class);
        click(meditation, button, null);
        return next(meditation, SessionMeditationSelectionActivity.class);
    }

    static SessionMeditationContentActivity content(SessionMeditationSelectionActivity list, String track) {
        click(list, null, track);
        return next(list, SessionMeditationContentActivity.class);
    }

    @Test
    public void switchOffAndOn() {
        SessionActivity summary = summary();
        click(summary, R.id.session_meditation, null);
        ((Switch) next(summary, SessionMeditationActivity.class).findViewById(R.id.meditation_switch)).setChecked(false);
        // Turning the switch off clears meditation to null.
        assertNull(BaseActivity.getStorage().meditation);
        // opened again while off: the categories stay dimmed
        click(summary, R.id.session_meditation, null);
        SessionMeditationActivity meditation = next(summary, SessionMeditationActivity.class);
        // While off, the categories are not clickable. Turning the switch on restores the intro
        // object itself.
        assertFalse(meditation.findViewById(R.id.meditation_rest).isClickable());
        ((Switch) meditation.findViewById(R.id.meditation_switch)).setChecked(true);
        assertSame(BaseActivity.getStorage().intro, BaseActivity.getStorage().meditation);
    }

    @Test
    public void playOnABundledTrackSelectsThatSpeaker() {
        SessionActivity summary = summary();
        SessionMeditationSelectionActivity list = category(summary, R.id.meditation_shorts);
        assertEquals("SHORTS", text(list, R.id.meditation_selection_title));
        // The SHORTS list holds a single track.
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.meditation_selection_buttons)).getChildCount());
        SessionMeditationContentActivity content = content(list, "Breathe In");
        assertTrue(text(content, R.id.meditation_content_description).startsWith("A short breathing practice"));
        assertEquals("3 min", text(content, R.id.meditation_content_duration));
        ViewGroup speakers = content.findViewById(R.id.meditation_content_speakers);
        // Each speaker row has the name at child 0 and a Play button at child 1; Ben is the second
        // of two.
        assertEquals(2, speakers.getChildCount());
        ViewGroup ben = (ViewGroup) speakers.getChildAt(1);
        assertEquals("Ben", ((TextView) ben.getChildAt(0)).getText().toString());
        assertEquals("Play", ((Button) ben.getChildAt(1)).getText().toString());
        // Play selects Ben's recording and returns to the summary, which shows the track's name.
        ben.getChildAt(1).performClick();
        summary = next(content, SessionActivity.class);
        assertEquals("Meditation - Breathe In", text(summary, R.id.session_meditation));
        assertEquals("Ben", BaseActivity.getStorage().meditation.speaker);

        // opening the screen again keeps the choice; INTRO opens the intro track
        click(summary, R.id.session_meditation, null);
        SessionMeditationActivity meditation = next(summary, SessionMeditationActivity.class);
        // Reopening the meditation screen must not reset the chosen speaker.
        assertEquals("Ben", BaseActivity.getStorage().meditation.speaker);
        click(meditation, R.id.meditation_intro, null);
        // INTRO opens the content screen of the intro track, whose description differs from the
        // SHORTS track's.
        assertTrue(text(next(meditation, SessionMeditationContentActivity.class), R.id.meditation_content_description).startsWith("Your first session"));
    }

    @Test
    public void favouriteStaysAfterSetupRunsAgain() {
        SessionMeditationContentActivity content = content(category(summary(), R.id.meditation_gratitude), "Thank You");
        click(content, R.id.meditation_content_favourite, null);
        // The favourite is stored by file name with .mp3, while the list shows the name without
        // it.
        assertTrue(BaseActivity.getStorage().favourites.contains("Thank You.mp3"));

        // After relaunch() the favourites category lists the track, and toggling it again leaves
        // the set empty.
        relaunch();
        SessionMeditationSelectionActivity favourites = category(start(SessionActivity.class), R.id.meditation_favourites);
        assertNotNull(find(favourites.getWindow().getDecorView(), "Thank You"));
        content = content(favourites, "Thank You");
        click(content, R.id.meditation_content_favourite, null);
        assertTrue(BaseActivity.getStorage().favourites.isEmpty());
    }

    @Test
    public void aLockedTrackOpensTheSubscriptionScreen() {
        SessionMeditationSelectionActivity list = category(summary(), R.id.meditation_rest);
        Button locked = (Button) find(list.getWindow().getDecorView(), "Deep Rest");
        // Without a purchase the track carries a left drawable, and Download on its content screen
        // opens subscription.
        assertNotNull(locked.getCompoundDrawables()[0]);
        SessionMeditationContentActivity content = content(list, "Deep Rest");
        click(content, null, "Download");
        next(content, SubscriptionActivity.class);
    }
}
