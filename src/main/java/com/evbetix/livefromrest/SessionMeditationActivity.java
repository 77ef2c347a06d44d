/*
 * Entry screen for the meditation part of a session. It groups every vocal track by upper-cased
 * bank name into storage.tracks and maps each category button to a bank key. The intro button
 * opens its track directly, while every other button stores the category and opens the selection
 * screen, which reads the grouped map. The switch enables or disables all buttons and sets the
 * session meditation to the intro or to null.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SessionMeditationActivity extends BaseActivity {

    Switch meditation_switch;
    /**
     * Keys match the upper-cased track banks; "NONE" is the intro button, and "FAVOURITES" is
     * handled by the selection screen rather than by the map.
     */
    Map<String, ImageButton> buttons;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_meditation);

        meditation_switch = findViewById(R.id.meditation_switch);

        buttons = new HashMap<>();
        buttons.put("FAVOURITES", findViewById(R.id.meditation_favourites));
        buttons.put("NONE", findViewById(R.id.meditation_intro));
        buttons.put("SHORTS", findViewById(R.id.meditation_shorts));
        buttons.put("REST", findViewById(R.id.meditation_rest));
        buttons.put("GRATITUDE", findViewById(R.id.meditation_gratitude));
        buttons.put("SPECIALS", findViewById(R.id.meditation_specials));
        buttons.put("CENTERING", findViewById(R.id.meditation_centering));
        buttons.put("FAMILY", findViewById(R.id.meditation_family));
        buttons.put("FREEDOM", findViewById(R.id.meditation_freedom));
        buttons.put("MINDFUL", findViewById(R.id.meditation_mindful));
        buttons.put("12-STEPS", findViewById(R.id.meditation_steps));
        buttons.put("SONGS", findViewById(R.id.meditation_songs));

        // The grouping is rebuilt on each create so it follows the current vocal track list.
        // Upper-casing merges banks that differ only in case, e.g. "Rest" and "REST".
        getStorage().tracks = new HashMap<>();
        for (Airtable.VocalTrack track : getStorage().vocalTracks) {
            String bank = track.bank.toUpperCase();

            if (!getStorage().tracks.containsKey(bank))
                getStorage().tracks.put(bank, new ArrayList<>());

            getStorage().tracks.get(bank).add(track);
        }

        for (String bank : buttons.keySet()) {
            ImageButton button = buttons.get(bank);

            button.setOnClickListener(onClick -> {
                // The intro skips the selection screen and is marked usable whatever the
                // subscription state.
                if (bank.equals("NONE")) {
                    getStorage().meditationTrack = getStorage().intro.track;
                    getStorage().canUse = true;

                    startActivity(SessionMeditationContentActivity.class);
                }
                else {
                    // The selection screen looks this key up in storage.tracks.
                    getStorage().meditationCategory = bank;

                    startActivity(SessionMeditationSelectionActivity.class);
                }
            });
        }

        meditation_switch.setOnCheckedChangeListener((button, value) -> {
            // Disabled buttons are both unclickable and dimmed, so the look matches the behaviour.
            for (ImageButton imageButton : buttons.values()) {
                imageButton.setClickable(value);
                imageButton.setAlpha(value ? 1 : 0.25f);
            }

            if (value)
                getStorage().meditation = getStorage().intro;
            else
                getStorage().meditation = null;
        });
        // The listener fires only if this differs from the switch's current state.
        meditation_switch.setChecked(getStorage().meditation != null);
    }
}
