/*
 * Edits the gap between interval focus sounds with a minute picker and a second picker, each
 * limited to 0–59. Every change writes the total in seconds straight into the shared focus object.
 * Storage focus is read without a null check, so this screen relies on being opened only while
 * focus is set.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.widget.NumberPicker;

public class SessionFocusDurationActivity extends BaseActivity {

    NumberPicker minutes, seconds;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_focus_duration);

        minutes = findViewById(R.id.focus_duration_minutes);
        seconds = findViewById(R.id.focus_duration_seconds);
        minutes.setMinValue(0);
        seconds.setMinValue(0);
        minutes.setMaxValue(59);
        seconds.setMaxValue(59);

        // The stored gap is split into a two-element array; element 0 feeds the minute picker and
        // element 1 the second picker.
        int[] time = Utility.getTime(getStorage().focus.intervalDuration);
        minutes.setValue(time[0]);
        seconds.setValue(time[1]);
        // Each listener combines its new value with the other picker's current value. For example,
        // 2 minutes and 30 seconds store 150.
        minutes.setOnValueChangedListener((picker, oldVal, newVal) -> getStorage().focus.intervalDuration = newVal * 60 + seconds.getValue());
        seconds.setOnValueChangedListener((picker, oldVal, newVal) -> getStorage().focus.intervalDuration = minutes.getValue() * 60 + newVal);
    }
}
