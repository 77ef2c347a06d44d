/*
 * Lets the user switch backing audio on or off and pick a category to browse. onCreate sorts
 * backgroundTracks into instrumental, nature and piano lists in shared storage. The selection
 * screen then reads those lists by the backingCategory that each category button sets.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Switch;

import java.util.ArrayList;

public class SessionBackingActivity extends BaseActivity {

    Switch backing_switch;
    ImageButton instrumentalButton, natureButton, pianoButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_backing);

        backing_switch = findViewById(R.id.backing_switch);
        instrumentalButton = findViewById(R.id.backing_instrumental);
        natureButton = findViewById(R.id.backing_nature);
        pianoButton = findViewById(R.id.backing_piano);

        // The lists are rebuilt on every visit so entries are not duplicated. A track whose
        // category matches none of the three cases goes into no list.
        getStorage().instrumental = new ArrayList<>();
        getStorage().nature = new ArrayList<>();
        getStorage().piano = new ArrayList<>();

        for (Airtable.BackgroundTrack bt : getStorage().backgroundTracks) {
            switch (bt.category) {
                case "INSTRUMENTAL": getStorage().instrumental.add(bt); break;
                case "NATURE": getStorage().nature.add(bt); break;
                case "PIANO": getStorage().piano.add(bt); break;
            }
        }

        // Switching on makes the category buttons tappable and opaque and sets the freedom track
        // as the backing. Switching off dims them to 0.25 and clears the backing.
        backing_switch.setOnCheckedChangeListener((b, c) -> {
            instrumentalButton.setClickable(c);
            natureButton.setClickable(c);
            pianoButton.setClickable(c);
            float a = c ? 1 : 0.25f;
            instrumentalButton.setAlpha(a);
            natureButton.setAlpha(a);
            pianoButton.setAlpha(a);
            if (c) getStorage().backing = getStorage().freedom;
            else getStorage().backing = null;
        });

        backing_switch.setChecked(getStorage().backing != null);

    }

    /**
     * Each handler sets backingCategory before opening the selection screen, because that screen
     * picks its track list from this value.
     */
    public void instrumental(View v) { getStorage().backingCategory = "INSTRUMENTAL"; startActivity(SessionBackingSelectionActivity.class); }
    public void nature(View v) { getStorage().backingCategory = "NATURE"; startActivity(SessionBackingSelectionActivity.class); }
    public void piano(View v) { getStorage().backingCategory = "PIANO"; startActivity(SessionBackingSelectionActivity.class); }

}
