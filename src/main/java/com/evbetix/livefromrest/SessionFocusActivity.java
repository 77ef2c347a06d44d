/*
 * Lets the user set up the focus cues of a session: a start, an interval and an end sound, each
 * with a repeat count, and the gap between interval sounds, all held on the shared storage's focus
 * object. Each sound button puts the current sound, its count and a type tag into storage and
 * opens the selection screen. That screen comes back by starting this activity anew, and onCreate
 * then copies the chosen sound and count into the slot the tag names. A null focus means the
 * feature is off, and every button then does nothing.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

public class SessionFocusActivity extends BaseActivity {

    /**
     * Name labels and their buttons are kept in parallel so the switch can dim or light each pair
     * together.
     */
    TextView startName, intervalName, intervalDurationName, endName;
    Button startButton, intervalButton, intervalDurationButton, endButton;
    Switch focusSwitch;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_focus);

        startName = findViewById(R.id.focus_start_name);
        intervalName = findViewById(R.id.focus_interval_name);
        intervalDurationName = findViewById(R.id.focus_interval_duration_name);
        endName = findViewById(R.id.focus_end_name);

        startButton = findViewById(R.id.focus_start);
        intervalButton = findViewById(R.id.focus_interval);
        intervalDurationButton = findViewById(R.id.focus_interval_duration);
        endButton = findViewById(R.id.focus_end);

        focusSwitch = findViewById(R.id.focus_switch);

        // Only the sound buttons below set the tag, so a first visit with an empty tag leaves
        // focus as it is. The tag is not cleared here, so any later creation of this screen
        // applies the same pick again.
        if (getStorage().focus != null && !getStorage().type.equals("")) {
            switch (getStorage().type) {
                case "start":
                    getStorage().focus.startSound = getStorage().focusTrack;
                    getStorage().focus.startCount = getStorage().count;
                    break;
                case "interval":
                    getStorage().focus.intervalSound = getStorage().focusTrack;
                    getStorage().focus.intervalCount = getStorage().count;
                    break;
                case "end":
                    getStorage().focus.endSound = getStorage().focusTrack;
                    getStorage().focus.endCount = getStorage().count;
                    break;
            }
        }

        // Clamps counts and the interval gap, then fills the labels; both steps are skipped while
        // focus is null.
        checkValues();

        // The listener keeps the dimming of the rows and the null-or-not state of storage focus in
        // step.
        focusSwitch.setOnCheckedChangeListener((button, value) -> {
            if (value) {
                // show/light all
                startName.setAlpha(1);
                startButton.setAlpha(1);
                intervalName.setAlpha(1);
                intervalButton.setAlpha(1);
                intervalDurationName.setAlpha(1);
                intervalDurationButton.setAlpha(1);
                endName.setAlpha(1);
                endButton.setAlpha(1);

                // Turning the switch on assigns the storage's default focus object, so edits made
                // afterwards land on that object.
                getStorage().focus = getStorage().defaultFocus;
                checkValues();
            }
            else {
                // hide/dark out all
                startName.setAlpha(0.25f);
                startButton.setAlpha(0.25f);
                intervalName.setAlpha(0.25f);
                intervalButton.setAlpha(0.25f);
                intervalDurationName.setAlpha(0.25f);
                intervalDurationButton.setAlpha(0.25f);
                endName.setAlpha(0.25f);
                endButton.setAlpha(0.25f);

                getStorage().focus = null;
            }
        });

        // set switch
        focusSwitch.setChecked(getStorage().focus != null);
    }

    /**
     * the duration screen comes back by back press, so its value is clamped and shown here.
     */
    @Override protected void onResume() {
        super.onResume();
        checkValues();
    }

    /**
     * Each sound label shows the sound's name, or the "off" string when that slot is null; the gap
     * goes through Utility's time formatter. With a null focus the labels keep their previous
     * text.
     */
    private void setText() {
        if (getStorage().focus != null) {
            startName.setText(
                    getStorage().focus.startSound == null ?
                            getResources().getString(R.string.off) :
                            getStorage().focus.startSound.name);
            intervalName.setText(
                    getStorage().focus.intervalSound == null ?
                            getResources().getString(R.string.off) :
                            getStorage().focus.intervalSound.name);
            intervalDurationName.setText(Utility.getTimeStringMed(this, getStorage().focus.intervalDuration));
            endName.setText(
                    getStorage().focus.endSound == null ?
                            getResources().getString(R.string.off) :
                            getStorage().focus.endSound.name);
        }
    }

    /**
     * Preloads storage with the current start sound and count so the selection screen can show
     * them. The "start" tag tells onCreate to route the returning pick into startSound and
     * startCount.
     */
    public void startSound(View v) {
        if (getStorage().focus != null) {
            getStorage().focusTrack = getStorage().focus.startSound;
            getStorage().type = "start";
            getStorage().count = getStorage().focus.startCount;
            startActivity(SessionFocusSelectionActivity.class);
        }
    }

    /**
     * Same flow as startSound, for the interval slot and the "interval" tag.
     */
    public void intervalSound(View v) {
        if (getStorage().focus != null) {
            getStorage().focusTrack = getStorage().focus.intervalSound;
            getStorage().type = "interval";
            getStorage().count = getStorage().focus.intervalCount;
            startActivity(SessionFocusSelectionActivity.class);
        }
    }

    /**
     * The duration screen writes focus.intervalDuration straight into storage, and onResume clamps
     * it when this screen shows again.
     */
    public void intervalDuration(View v) {
        if (getStorage().focus != null) {
            startActivity(SessionFocusDurationActivity.class);
        }
    }

    /**
     * Same flow as startSound, for the end slot and the "end" tag.
     */
    public void endSound(View v) {
        if (getStorage().focus != null) {
            getStorage().focusTrack = getStorage().focus.endSound;
            getStorage().type = "end";
            getStorage().count = getStorage().focus.endCount;
            startActivity(SessionFocusSelectionActivity.class);
        }
    }

    /**
     * Counts are floored at 1, so the selection screen always has a count radio to check. When an
     * interval sound is set, the gap is raised to at least the count times that asset's duration,
     * rounded up. For example, a count of 3 and a duration of 2.4 give ceil(7.2) = 8, so a gap of
     * 5 becomes 8 while a gap of 10 stays 10.
     */
    private void checkValues() {
        if (getStorage().focus != null) {
            getStorage().focus.startCount = Math.max(getStorage().focus.startCount, 1);
            getStorage().focus.intervalCount = Math.max(getStorage().focus.intervalCount, 1);
            getStorage().focus.endCount = Math.max(getStorage().focus.endCount, 1);

            if (getStorage().focus.intervalSound != null)
                getStorage().focus.intervalDuration = Math.max(getStorage().focus.intervalDuration,
                        (int) Math.ceil(getStorage().focus.intervalCount * Utility.getAssetMediaDuration(getStorage().focus.intervalSound.filename, this)));

            setText();
        }
    }
}
