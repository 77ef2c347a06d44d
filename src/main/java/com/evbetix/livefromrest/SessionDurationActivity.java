/*
 * Edits the session length in storage as minutes and seconds, or in auto mode sets it to the
 * guided track's measured length. The minutes and seconds fields mirror the pickers, and every
 * picker change writes minutes * 60 + seconds back to storage. The auto switch dims and disables
 * the pickers while it is on. The sleep timer value is shown here and edited on its own screen.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

public class SessionDurationActivity extends BaseActivity {

    NumberPicker minutesPicker, secondsPicker;
    TextView minutesText, secondsText, length, sleepText;
    Switch autoSwitch;

    int minutes, seconds;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_duration);

        minutesPicker = findViewById(R.id.duration_minutes);
        secondsPicker = findViewById(R.id.duration_seconds);
        minutesText = findViewById(R.id.duration_min);
        secondsText = findViewById(R.id.duration_sec);
        autoSwitch = findViewById(R.id.duration_switch);
        length = findViewById(R.id.duration_length);
        sleepText = findViewById(R.id.duration_sleep_text);

        // The pickers allow 1:00 to 59:59, so manual durations range from 60 to 3599 seconds.
        minutesPicker.setMinValue(1);
        secondsPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        secondsPicker.setMaxValue(59);

        // Splits the stored seconds, e.g. 605 gives 10 minutes and 5 seconds.
        minutes = (int) Math.floor(getStorage().duration / 60f);
        seconds = getStorage().duration - minutes * 60;

        minutesPicker.setValue(minutes);
        secondsPicker.setValue(seconds);

        minutesPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            minutes = newVal;
            updateDuration();
        });

        secondsPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            seconds = newVal;
            updateDuration();
        });

        CompoundButton.OnCheckedChangeListener autoListener = (button, checked) -> {
            float a = checked ? 0.25f : 1f;
            minutesPicker.setAlpha(a);
            secondsPicker.setAlpha(a);
            minutesPicker.setEnabled(!checked);
            secondsPicker.setEnabled(!checked);
            minutesText.setAlpha(a);
            secondsText.setAlpha(a);
            length.setAlpha(checked ? 1f : 0f);
            // Auto mode measures the guided track the same way SessionActivity does, rounds up,
            // and shows the result in the length label.
            if (checked && getStorage().meditation != null) {
                getStorage().duration = (int) Math.ceil(getStorage().meditation.track.preDownloaded ? Utility.getAssetMediaDuration(Utility.getValidResourceName(Firebase.getVocalTrack(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker)), this) : Utility.getMediaDuration(Firebase.getVocalTrackPath(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker, this)));
                length.setText(String.format(getResources().getString(R.string.duration_length), Utility.getTimeStringLong(this, getStorage().duration)));
            }
            // Turning auto off takes the duration the pickers show again.
            if (!checked) updateDuration();
            getStorage().auto = checked;
        };
        autoSwitch.setOnCheckedChangeListener(autoListener);

        // Sleep is stored in seconds and shown in whole minutes, e.g. 900 shows 15.
        sleepText.setText(getStorage().sleep > 0 ? String.format(getResources().getString(R.string.minutes_format), getStorage().sleep / 60) : getResources().getString(R.string.off));

        // Without a guided track, auto is forced off and the switch is disabled, because there is
        // no length to follow.
        if (getStorage().meditation == null) getStorage().auto = false;
        autoSwitch.setChecked(getStorage().auto);
        autoSwitch.setEnabled(getStorage().meditation != null);
        autoSwitch.setAlpha(getStorage().meditation != null ? 1f : 0.25f);
        // setChecked notifies only when the state changes, so the listener is called directly to
        // apply the dimming and duration for the initial state.
        autoListener.onCheckedChanged(autoSwitch, getStorage().auto);

    }

    void updateDuration() { getStorage().duration = minutes * 60 + seconds; }

    public void sleepTimer(View v) { startActivity(SessionDurationSleepActivity.class); }

}
