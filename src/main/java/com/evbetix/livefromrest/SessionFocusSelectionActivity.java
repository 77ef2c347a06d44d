/*
 * Lists the focus sounds from storage as buttons, headed by an "off" entry, along with radio
 * buttons for a repeat count of 1 to 3. A tap on a button's play icon previews the sound through
 * one MediaPlayer that all the buttons reuse. A tap elsewhere writes the sound to
 * storage.focusTrack, or null for off, then releases the player and starts the focus screen. That
 * screen applies the pick to the slot whose type tag was set before this one opened. The player is
 * released on back, on destroy and on every choice.
 */
package com.evbetix.livefromrest;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.io.IOException;

public class SessionFocusSelectionActivity extends BaseActivity {

    RadioGroup group;
    LinearLayout buttons;
    MediaPlayer player;
    /**
     * Name of the sound last loaded into the player, or empty when nothing is loaded; it decides
     * between loading a new source and restarting the current one.
     */
    String playing;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_focus_selection);

        buttons = findViewById(R.id.focus_selection_buttons);
        group = findViewById(R.id.focus_selection_group);
        player = new MediaPlayer();
        playing = "";

        // off button
        buttons.removeAllViews();
        // The off entry is inflated first so it sits above every sound.
        Button offButton = Utility.instantiate(R.layout.selection_audio_button, buttons, this);
        offButton.setText(getResources().getString(R.string.off));
        offButton.setOnClickListener((onClick) -> {
            getStorage().focusTrack = null;

            release();

            startActivity(SessionFocusActivity.class);
        });
        // The off entry gets no lock or play icon because a plain click always chooses it.
        offButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Looks up the radio id by name, e.g. a count of 2 checks focus_selection_2. The focus
        // screen floors counts at 1, so a name from the 1–3 range is expected.
        group.check(getResources().getIdentifier("focus_selection_" + getStorage().count, "id", getPackageName()));

        for (int i = 0; i < getStorage().focuses.size(); i ++) {
            Airtable.Focus focus = getStorage().focuses.get(i);
            Button button = Utility.instantiate(R.layout.selection_audio_button, buttons, this);
            button.setText(focus.name);
            button.setOnTouchListener((view, motionEvent) -> {
                // a touch acts once, when the finger lifts
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) return false;
                // a touch on the right-hand play icon previews the sound, anywhere else selects it
                if (motionEvent.getRawX() >= button.getRight() - button.getCompoundDrawables()[2].getBounds().width() - getResources().getDimension(R.dimen.button_padding)) {
                    try {
                        // choosing releases the player, and back returns to this screen.
                        if (player == null) {
                            player = new MediaPlayer();
                            playing = "";
                        }
                        // A different sound needs a reset first, because MediaPlayer accepts a new
                        // data source only from its idle state. Tapping the same sound again
                        // restarts it from the beginning.
                        if (!playing.equals(focus.name)) {
                            if (!playing.equals(""))
                                player.reset();

                            // Asset files sit inside the package, so the player needs the
                            // descriptor's offset and length. prepare is synchronous, so start
                            // follows at once.
                            AssetFileDescriptor descriptor = getAssets().openFd(focus.filename);
                            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                            descriptor.close();
                            player.prepare();
                            player.start();
                        }
                        else
                            player.seekTo(0);

                        playing = focus.name;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else if (focus.free || getStorage().subscribed) {
                    getStorage().focusTrack = focus;

                    release();

                    startActivity(SessionFocusActivity.class);
                }
                else
                    SubscriptionActivity.open(this);

                // Returning false leaves the event to the button's own handling.
                return false;
            });
            // The lock icon goes on the left for locked sounds, and the play icon goes on the
            // right (compound drawable index 2), whose width the hit test above measures.
            button.setCompoundDrawablesWithIntrinsicBounds(
                    (focus.free || getStorage().subscribed) ? null : getDrawable(R.drawable.lock),
                    null,
                    getDrawable(R.drawable.play_black),
                    null);
        }
    }

    /**
     * The count radios write only to storage. The focus screen copies the count into its slot only
     * when a sound or off is chosen, because back finishes this screen without recreating that
     * one.
     */
    public void count_1(View v) {
        getStorage().count = 1;
    }

    public void count_2(View v) {
        getStorage().count = 2;
    }

    public void count_3(View v) {
        getStorage().count = 3;
    }

    @Override public void onBackPressed() {
        release();
        super.onBackPressed();
    }

    @Override public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Nulling the field after release lets this run repeatedly, and the touch handler recreates
     * the player on the next preview.
     */
    public void release() {
        if (player != null)
            player.release();
        player = null;
    }
}
