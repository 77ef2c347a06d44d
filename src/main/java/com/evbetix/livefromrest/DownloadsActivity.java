/*
 * Lists the audio tracks the user has downloaded and lets each one be deleted. It reads the
 * vocalTracks and backingTracks folders under internal storage and matches each file to a catalog
 * entry in getStorage(). Files with no matching entry, or whose entry is marked preDownloaded, get
 * no row. Each row's button deletes the file, removes the row and clears the current meditation or
 * backing choice if that choice is the deleted track.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class DownloadsActivity extends BaseActivity {
    LinearLayout tracks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        tracks = findViewById(R.id.options_subscribe);
        File d = new File(getApplicationContext().getFilesDir().getPath() + File.separator + "vocalTracks");
        // mkdirs creates the folder on first run, so listFiles has a directory to read.
        d.mkdirs();
        File[] files = d.listFiles();
        tracks.removeAllViews();
        for (File f : files) {
            // Underscores become spaces before the split. If Utility.getExtension gives mp3, then
            // Calm_Breath_-_Voice_A.mp3 is looked up as "Calm Breath.mp3" and shown with the
            // speaker "Voice A".
            String[] split = Firebase.splitTrack(f.getName().replace("_", " "));
            Airtable.VocalTrack vt = getStorage().vocalTracksFromFirebase.get(split[0]);
            if (vt == null) continue;
            if (vt.preDownloaded) continue;
            ViewGroup view = Utility.instantiate(R.layout.downloads_track, tracks, this);
            TextView name = (TextView) view.getChildAt(0);
            Button button = (Button) view.getChildAt(1);
            name.setText(String.format(getResources().getString(R.string.med_options_format), vt.name, split[1]));
            button.setOnClickListener((v) -> {
                f.delete();
                // The check compares references, so the meditation is cleared only when it holds
                // this exact catalog object.
                if (getStorage().meditation != null && getStorage().meditation.track == vt) getStorage().meditation = null;
                tracks.removeView(view);
            });
        }
        d = new File(getApplicationContext().getFilesDir().getPath() + File.separator + "backingTracks");
        d.mkdirs();
        files = d.listFiles();
        for (File f : files) {
            String n = Utility.removeExtension(f.getName()).replace("_", " ");
            // Backing files are stored lower-case with underscores. So rain_forest.mp3 becomes
            // "rain forest" and is looked up as "RAIN FOREST".
            Airtable.BackgroundTrack bt = getStorage().backgroundTracksMap.get(n.toUpperCase());
            if (bt == null) continue;
            if (bt.preDownloaded) continue;
            ViewGroup view = Utility.instantiate(R.layout.downloads_track, tracks, this);
            TextView name = (TextView) view.getChildAt(0);
            Button button = (Button) view.getChildAt(1);
            name.setText(n);
            button.setOnClickListener((v) -> {
                f.delete();
                if (getStorage().backing == bt) getStorage().backing = null;
                tracks.removeView(view);
            });
        }
    }
}
