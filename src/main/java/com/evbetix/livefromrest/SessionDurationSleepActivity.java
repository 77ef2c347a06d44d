/*
 * Offers the sleep-timer choices as buttons, one for each entry in times. Each button stores its
 * choice in seconds and reopens the duration screen.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class SessionDurationSleepActivity extends BaseActivity {

    LinearLayout buttons;

    /**
     * The values are minutes, and 0 means the timer is off.
     */
    static final int[] times = {0, 1, 5, 10, 15, 20, 30, 45, 60};

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_duration_sleep);

        buttons = findViewById(R.id.duration_sleep_buttons);

        buttons.removeAllViews();

        int i = 0;
        for (int t : times) {
            Button b = Utility.instantiate(R.layout.selection_button, buttons, this);
            if (t == 0) b.setText(getResources().getString(R.string.off));
            else b.setText(String.format(getResources().getString(R.string.minutes_format), t));
            Utility.setColour(i, b, this);
            // The value is stored in seconds, e.g. 45 becomes 2700, which the duration screen
            // divides by 60 again to display it.
            b.setOnClickListener(v -> { getStorage().sleep = t * 60; startActivity(SessionDurationActivity.class); });
            i++;
        }
    }

}
