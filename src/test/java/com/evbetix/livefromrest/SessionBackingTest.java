/*
 * Tests for choosing a backing track. They cover the on/off switch on the backing screen, previews
 * played through the category list's MediaPlayer, and each row's play button, which selects a
 * bundled track or, for a locked one, opens the subscription screen. category() walks from the
 * summary through the backing screen into one category list. row() returns one row of that list:
 * child 0 is the name and child 1 the play button.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SessionBackingTest extends AppTest {

    /**
     * Passing an id with a null label taps the view by id rather than by its text.
     */
    static SessionBackingSelectionActivity category(SessionActivity summary, int button) {
        click(summary, R.id.session_backing, null);
        SessionBackingActivity backing = next(summary, SessionBackingActivity.class);
        click(backing, button, null);
        return next(backing, SessionBackingSelectionActivity.class);
    }

    static ViewGroup row(SessionBackingSelectionActivity list, int i) {
        // Rows are the children of backing_selection_buttons, in list order.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.backing_selection_buttons)).getChildAt(i);
    }

    @Test
    public void switchTurnsFreedomOnAndOff() {
        SessionActivity summary = summary();
        click(summary, R.id.session_backing, null);
        Switch on = next(summary, SessionBackingActivity.class).findViewById(R.id.backing_switch);
        // Turning the switch off sets backing to null; turning it on restores the very same
        // freedom object, so the check is by identity.
        on.setChecked(false);
        assertNull(BaseActivity.getStorage().backing);
        on.setChecked(true);
        assertSame(BaseActivity.getStorage().freedom, BaseActivity.getStorage().backing);
    }

    @Test
    public void tapPreviewsFromTheAssetsAndAgainStartsOver() throws Exception {
        SessionBackingSelectionActivity list = category(summary(), R.id.backing_instrumental);
        assertEquals("Backing - INSTRUMENTAL", text(list, R.id.backing_selection_title));
        TextView soft = (TextView) row(list, 1).getChildAt(0);
        assertEquals("SOFT STRINGS", soft.getText().toString());
        // Row 1 carries a left drawable and row 0 none; the play test below shows row 1 asks to
        // subscribe without a purchase.
        assertNotNull(soft.getCompoundDrawables()[0]);
        assertNull(((TextView) row(list, 0).getChildAt(0)).getCompoundDrawables()[0]);

        // Tapping a row previews its asset file and starts the player at once.
        row(list, 0).performClick();
        ShadowMediaPlayer player = shadowOf(list.player);
        assertEquals(asset("freedom.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        boolean[] sought = {false};
        list.player.setOnSeekCompleteListener(mp -> sought[0] = true);
        // A second tap on the same row seeks instead of reloading. The seek-complete listener only
        // fires after idle() runs pending work.
        row(list, 0).performClick();
        idle();
        assertTrue(sought[0]);

        // A tap on another row swaps the data source on the same player.
        row(list, 1).performClick();
        assertEquals(asset("soft_strings.mp3"), player.getDataSource());
    }

    @Test
    public void playSelectsABundledTrackAndALockedOneAsksToSubscribe() throws Exception {
        SessionBackingSelectionActivity list = category(summary(), R.id.backing_piano);
        // Play on the first piano row picks CALM KEYS and returns to the summary. Reopening the
        // backing screen shows storage kept that name.
        row(list, 0).getChildAt(1).performClick();
        SessionActivity summary = next(list, SessionActivity.class);
        assertEquals("Backing - CALM KEYS", text(summary, R.id.session_backing));
        click(summary, R.id.session_backing, null);
        next(summary, SessionBackingActivity.class);
        assertEquals("CALM KEYS", BaseActivity.getStorage().backing.name);

        list = category(start(SessionActivity.class), R.id.backing_instrumental);
        // Without a purchase, play on the second instrumental row opens the subscription screen
        // instead of selecting the track.
        row(list, 1).getChildAt(1).performClick();
        next(list, SubscriptionActivity.class);
        // back from there, a tap previews again
        row(list, 0).performClick();
        assertEquals(asset("freedom.mp3"), shadowOf(list.player).getDataSource());
    }
}
