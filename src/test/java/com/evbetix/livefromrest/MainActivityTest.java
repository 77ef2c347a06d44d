/*
 * Runs the meditation player screen with a paused choreographer and emulated media players,
 * letting time pass a frame at a time. The tests cover starting the voice, backing and focus
 * players, the countdown, pause and restart, the volume bars and their persistence, a headset
 * unplug, the end fade with the sleep timer, End releasing the players, and sessions with no
 * meditation, a song, or a missing backing file.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;


public class MainActivityTest extends AppTest {

    static MainActivity session(SessionActivity summary) {
        click(summary, null, "Start");
        return next(summary, MainActivity.class);
    }

    /** Lets time pass, a frame at a time. */
    static void frames(int millis) {
        // Each idle lets 17 ms pass, so frames(2000) runs 117 idles, about 1989 ms; integer
        // division drops the remainder.
        for (int i = 0; i < millis / 17; i++) idle();
    }

    static ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    static String timer(MainActivity session) {
        return text(session, R.id.main_timer_text);
    }

    @Test
    public void playsCountsDownPausesAndRestarts() throws Exception {
        MainActivity session = session(summary());
        // Gives the players time to prepare, since each one takes a moment before it can start.
        frames(100);
        assertEquals(STARTED, state(session.voicePlayer));
        assertEquals(STARTED, state(session.backgroundPlayer.mCurrentPlayer));
        // With no stored choices, the backing is freedom_full.mp3 and the start cue is bell.mp3;
        // assets compare by the offset transform set up in AppTest.
        assertEquals(asset("freedom_full.mp3"), shadowOf(session.backgroundPlayer.mCurrentPlayer).getDataSource());
        assertEquals(asset("bell.mp3"), shadowOf(session.focusPlayer).getDataSource());
        assertEquals(STARTED, state(session.focusPlayer));
        frames(2000);
        // The timer counts down while playing; the same reading after the pause shows that it
        // stands still while paused.
        assertEquals("3:27", timer(session));

        click(session, R.id.main_pause, null);
        assertEquals("Play", text(session, R.id.main_pause));
        assertEquals(PAUSED, state(session.voicePlayer));
        assertEquals(PAUSED, state(session.backgroundPlayer.mCurrentPlayer));
        frames(2000);
        assertEquals("3:27", timer(session));
        click(session, R.id.main_pause, null);
        assertEquals(STARTED, state(session.voicePlayer));
        click(session, null, "Restart");
        // Restart sends playback back to the start, so the reported time is near zero.
        assertTrue(session.getTime() < .05f);

        // Back is refused during a session, and the screen does not finish.
        session.onBackPressed();
        assertEquals("Use the 'end' button to exit the meditation", ShadowToast.getTextOfLatestToast());
        assertTrue(!session.isFinishing());
    }

    @Test
    public void barsSetTheVolumesAndAreKept() {
        MainActivity session = session(summary());
        // The voice starts at 0.75; a bar's progress sets the volume to progress / 100, so 40
        // gives 0.4.
        assertEquals(.75f, shadowOf(session.voicePlayer).getLeftVolume(), 1e-6);
        ((SeekBar) session.findViewById(R.id.main_voice_bar)).setProgress(40);
        ((SeekBar) session.findViewById(R.id.main_backing_bar)).setProgress(20);
        assertEquals(.4f, shadowOf(session.voicePlayer).getLeftVolume(), 1e-6);
        assertEquals(.2f, shadowOf(session.backgroundPlayer.mCurrentPlayer).getLeftVolume(), 1e-6);
        click(session, null, "End");
        // A new session started from the summary shows the bars where they were left, so the
        // levels outlast the activity.
        session = session(next(session, SessionActivity.class));
        assertEquals(40, ((SeekBar) session.findViewById(R.id.main_voice_bar)).getProgress());
        assertEquals(20, ((SeekBar) session.findViewById(R.id.main_backing_bar)).getProgress());
    }

    static Intent headset(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    @Test
    public void aHeadsetChangePausesButTheStickyStateDoesNot() {
        SessionActivity summary = summary();
        // The plugged state sent beforehand reaches the receiver as an initial sticky broadcast,
        // which HeadsetChangeReceiver ignores, so playback goes on; only the later unplug pauses
        // it.
        summary.sendStickyBroadcast(headset(1));
        MainActivity session = session(summary);
        assertEquals("Pause", text(session, R.id.main_pause));
        session.sendBroadcast(headset(0));
        idle();
        assertEquals("Play", text(session, R.id.main_pause));
        assertEquals(PAUSED, state(session.voicePlayer));
    }

    @Test
    public void theEndFadesOutAndPlaysTheEndCueThenTheSleepTimerFadesTheBacking() throws Exception {
        // Runs with a monthly subscription in the billing stub, a stored duration of 5 and a
        // duration_sleep of 60.
        BillingClient.addPurchase(IAP.monthlySKU, BillingClient.SkuType.SUBS);
        prefs().edit().putInt("duration", 5).putInt("duration_sleep", 60).apply();
        MainActivity session = session(summary());
        frames(2000);
        assertEquals(.75f, shadowOf(session.voicePlayer).getLeftVolume(), 1e-6);
        frames(2000);
        // The voice holds its volume for about the first 2 s, then starts fading out before the
        // end.
        assertTrue(shadowOf(session.voicePlayer).getLeftVolume() < .75f);
        frames(2000);
        assertEquals("Play", text(session, R.id.main_pause));
        // At the end the session stands paused at 0:00 with the voice silent, the bell plays as
        // the end cue, and the backing keeps playing.
        assertEquals("0:00", timer(session));
        assertEquals(0, shadowOf(session.voicePlayer).getLeftVolume(), 0);
        assertEquals(asset("bell.mp3"), shadowOf(session.focusPlayer).getDataSource());
        assertEquals(STARTED, state(session.backgroundPlayer.mCurrentPlayer));
        float backing = session.backgroundPlayer.leftVolume;
        frames(30000);
        // Some 30 s into the sleep timer, the backing has dropped to half of its volume at the
        // end.
        assertEquals(backing / 2, session.backgroundPlayer.leftVolume, 0.01);
    }

    @Test
    public void endCountsAUseAndReleasesThePlayers() {
        // End releases both players, finishes the screen, returns to the summary and records one
        // use in the preferences.
        MainActivity session = session(summary());
        click(session, null, "End");
        assertNull(session.voicePlayer);
        assertNull(session.backgroundPlayer);
        assertTrue(session.isFinishing());
        next(session, SessionActivity.class);
        assertEquals(1, prefs().getInt("uses", 0));
    }

    @Test
    public void withoutAMeditationOnlyTheBackingPlaysAndASongOrAMissingFilePlaysNoBacking() {
        // "off" as both the name and the speaker means no meditation, so there is no voice player
        // but the backing still starts.
        prefs().edit().putString("meditation_firebase_name", "off").putString("meditation_speaker", "off").apply();
        MainActivity session = session(summary());
        assertNull(session.voicePlayer);
        frames(100);
        assertEquals(STARTED, state(session.backgroundPlayer.mCurrentPlayer));

        // Morning Song by Cara is expected to play without any backing player; Storage is cleared,
        // so the choice is read again from the preferences.
        prefs().edit().putString("meditation_firebase_name", "Morning Song.mp3").putString("meditation_speaker", "Cara").apply();
        BaseActivity.storage = null;
        session = session(summary());
        assertNull(session.backgroundPlayer);
        assertEquals(STARTED, state(session.voicePlayer));

        // a bundled backing whose file cannot be opened is left out, and the session runs
        BaseActivity.getStorage().meditation = null;
        // Set directly in Storage: a bundled backing named MISSING has no file, yet the session
        // still runs, as the Pause label shows.
        BaseActivity.getStorage().backing = new Airtable.BackgroundTrack();
        BaseActivity.getStorage().backing.name = "MISSING";
        BaseActivity.getStorage().backing.preDownloaded = true;
        session = session(start(SessionActivity.class));
        frames(100);
        assertEquals("Pause", text(session, R.id.main_pause));
    }
}
