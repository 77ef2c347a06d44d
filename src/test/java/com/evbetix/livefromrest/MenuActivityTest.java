/*
 * Robolectric tests for the menu screen, which is reached from the session summary through its
 * Menu button. menu() is the shared entry point; one test taps each labelled button and checks the
 * intent the menu started, and the other follows About into the intro video and back to the menu.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class MenuActivityTest extends AppTest {

    /**
     * Each call builds a fresh session summary first, so every menu test begins from the same
     * state.
     */
    static MenuActivity menu() {
        SessionActivity summary = summary();
        click(summary, null, "Menu");
        return next(summary, MenuActivity.class);
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MenuActivity menu = menu();
        click(menu, null, "Share");
        Intent share = shadowOf(menu).getNextStartedActivity();
        // Share must start a plain ACTION_SEND intent carrying the invitation text as EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I meditate with Live From Rest. Try it too!", share.getStringExtra(Intent.EXTRA_TEXT));
        // Each pair is a button label and the expected class name. getShortClassName gives
        // ".SliderActivity" for a class in the app's package, so substring(1) drops the leading
        // dot before comparing.
        String[][] opens = {{"Slides", "SliderActivity"}, {"Begin", "SessionActivity"}, {"Options", "OptionsActivity"}, {"Welcome", "WelcomeActivity"}};
        for (String[] button : opens) {
            click(menu, null, button[0]);
            assertEquals(button[1], shadowOf(menu).getNextStartedActivity().getComponent().getShortClassName().substring(1));
        }
    }

    @Test
    public void aboutPlaysTheIntroVideoWhichEndsOnTheMenu() {
        MenuActivity menu = menu();
        click(menu, null, "About");
        AboutActivity about = next(menu, AboutActivity.class);
        assertNotNull(find(about.getWindow().getDecorView(), about.getString(R.string.about_text)));
        click(about, null, "Intro video");
        VideoActivity video = next(about, VideoActivity.class);
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.video));
        // The test fires the listeners the activity registered on the video view. After the
        // prepared listener runs, the view must be in START, and the completion listener must open
        // the menu.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        player.getOnCompletionListener().onCompletion(null);
        next(video, MenuActivity.class);
    }
}
