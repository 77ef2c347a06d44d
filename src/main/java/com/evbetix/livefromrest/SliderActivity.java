/*
 * Shows intro slides in a ViewFlipper. A tap on the right half of the screen moves forward and a
 * tap on the left half moves back, with the slide counter kept between 0 and 2 so taps past either
 * end do nothing. end continues to the email screen when no email is stored, and to the session
 * screen otherwise.
 */
package com.evbetix.livefromrest;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

public class SliderActivity extends BaseActivity {

    ViewFlipper flipper;
    /**
     * Index of the slide shown, starting at 0; it bounds the flips in both directions.
     */
    int slide;
    /**
     * X of the last touch, recorded by the touch listener and read by the click listener.
     */
    float x;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        slide = 0;
        flipper = findViewById(R.id.slider_flipper);
        flipper.setOnClickListener((view) -> {
            Log.d("DBug", String.valueOf(x));
            // Compares against half the screen width in pixels, e.g. on a 1080-pixel-wide screen
            // an x above 540 moves forward.
            if (x > Resources.getSystem().getDisplayMetrics().widthPixels / 2) {
                if (slide < 2) {
                    // Animations are set before every flip because forward and backward flips use
                    // mirrored ones.
                    flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_right));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_left));
                    flipper.showNext();
                    slide++;
                }
            }
            else if (slide > 0) {
                flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_left));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_right));
                flipper.showPrevious();
                slide--;
            }
        });

        // remember where the flipper was touched so the click knows which half was tapped
        flipper.setOnTouchListener((view, motionEvent) -> {
            x = motionEvent.getX();
            // Returning false lets the touch continue to the click listener, which then reads the
            // recorded x.
            return false;
        });
    }

    public void end(View v) {
        if (getStorage().email == null || getStorage().email.equals(""))
            startActivity(EmailActivity.class);
        else
            startActivity(SessionActivity.class);
    }
}
