/*
 * Tests the intro slider reached from the welcome screen's Begin button. A tap on the right or
 * left flips a ViewFlipper of three slides forward or back, and Continue opens the email screen
 * or, once an email is stored, the session summary.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.Test;

public class SliderActivityTest extends AppTest {

    static void tap(ViewFlipper flipper, boolean right) {
        // x sits 10 px from the left or right edge of the system display width, and y is 100. The
        // click is performed after the down event.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // a touch panel whose x precision is not 1
        flipper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right ? width - 10 : 10, 100, 1, 1, 0, .5f, .5f, 0, 0));
        flipper.performClick();
    }

    @Test
    public void tapsFlipThroughThreeSlidesThenEndOpensEmailOrSummary() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, null, "Begin");
        SliderActivity slider = next(welcome, SliderActivity.class);
        ViewFlipper flipper = slider.findViewById(R.id.slider_flipper);
        // Left on the first slide stays at 0, three rights stop at the last index 2, and one left
        // goes back to 1.
        tap(flipper, false);
        assertEquals(0, flipper.getDisplayedChild());
        for (int i = 0; i < 3; i++) tap(flipper, true);
        assertEquals(2, flipper.getDisplayedChild());
        tap(flipper, false);
        assertEquals(1, flipper.getDisplayedChild());

        // With no email stored, Continue opens the email screen. After an email is set in storage,
        // the same button opens the summary.
        click(slider, null, "Continue");
        next(slider, EmailActivity.class);
        BaseActivity.getStorage().email = "user@mail.example";
        click(slider, null, "Continue");
        next(slider, SessionActivity.class);
    }
}
