/*
 * Lists the tracks of storage.meditationCategory as coloured buttons. For FAVOURITES it filters
 * every vocal track by favourite name, keeping their original order; otherwise it takes the group
 * the meditation screen built. Choosing a track stores it, together with whether it may be used,
 * and opens the content screen.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SessionMeditationSelectionActivity extends BaseActivity {

    TextView title;
    LinearLayout buttons;
    List<Airtable.VocalTrack> tracks;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_meditation_selection);

        title = findViewById(R.id.meditation_selection_title);
        buttons = findViewById(R.id.meditation_selection_buttons);

        buttons.removeAllViews();

        if (getStorage().meditationCategory.equals("FAVOURITES")) {
            tracks = new ArrayList<>();

            for (Airtable.VocalTrack track : getStorage().vocalTracks) {
                if (getStorage().favourites.contains(track.firebaseName))
                    tracks.add(track);
            }
        }
        else
            tracks = getStorage().tracks.get(getStorage().meditationCategory);

        // a category without any tracks has no entry in the map
        if (tracks == null)
            tracks = new ArrayList<>();

        // The category key, upper-cased by the grouping step, doubles as the title.
        title.setText(getStorage().meditationCategory);

        for (int i = 0; i < tracks.size(); i++) {
            Airtable.VocalTrack track = tracks.get(i);

            Button button = Utility.instantiate(R.layout.selection_audio_button, buttons, this);
            button.setText(track.name);
            button.setOnClickListener(onClick -> {
                getStorage().meditationTrack = track;
                // Admins can use locked tracks, even though the lock icon below considers only
                // free and subscribed.
                getStorage().canUse = track.free || getStorage().subscribed || getStorage().admin;
                startActivity(SessionMeditationContentActivity.class);
            });
            // The colour is picked by list position, the same way speaker rows are coloured on the
            // content screen.
            Utility.setColour(i, button, this);
            button.setCompoundDrawablesWithIntrinsicBounds( (track.free || getStorage().subscribed) ? null : getDrawable(R.drawable.lock), null, null, null);
        }
    }
}
