/*
 * Lists the backing tracks of the category chosen on the previous screen, one row per track. Each
 * row's button downloads the track, selects it, or leads to the subscription screen, and tapping
 * the row previews the track from bundled assets. All rows share one MediaPlayer and the name of
 * the asset it holds. release() frees the player before leaving for another screen and on back or
 * destroy, and the row listener makes a new one when it is null. Selecting a track stores it as
 * the session backing and returns to SessionActivity.
 */
package com.evbetix.livefromrest;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.List;

public class SessionBackingSelectionActivity extends BaseActivity {

    TextView title;
    LinearLayout buttons;

    List<Airtable.BackgroundTrack> tracks;
    MediaPlayer player;
    /**
     * The asset name of the loaded preview, or "" when nothing is loaded yet.
     */
    String playing;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_backing_selection);

        title = findViewById(R.id.backing_selection_title);
        buttons = findViewById(R.id.backing_selection_buttons);
        player = new MediaPlayer();
        playing = "";

        title.setText(String.format(getString(R.string.med_options_format), getString(R.string.backing), getStorage().backingCategory));

        // backingCategory must be one of these three values. A null value throws in the switch,
        // and any other value leaves tracks null so the loop below throws.
        switch (getStorage().backingCategory) {
            case "INSTRUMENTAL": tracks = getStorage().instrumental; break;
            case "NATURE": tracks = getStorage().nature; break;
            case "PIANO": tracks = getStorage().piano;
        }

        buttons.removeAllViews();

        for (int i = 0; i < tracks.size(); i++) {

            Airtable.BackgroundTrack track = tracks.get(i);

            // Row children are read by position: 0 is the label, 1 the button and 2 the progress
            // pie, so the layout must keep that order.
            ViewGroup layout = Utility.instantiate(R.layout.audio_download_button, buttons, this);
            Utility.setColour(i, layout, this);

            TextView tv = (TextView) layout.getChildAt(0);
            Button button = (Button) layout.getChildAt(1);
            DonutProgress pie = (DonutProgress) layout.getChildAt(2);

            tv.setText(track.name);

            boolean downloaded = false;

            // Pre-downloaded tracks count as available, and any other track counts only once its
            // file is found under its backing-track name.
            if (track.preDownloaded) {
                downloaded = true;
            } else {
                if (Firebase.isBackingTrackDownloaded(Firebase.getBackingTrackName(track.name), this)) downloaded = true;
            }

            pie.setAlpha(0);
            button.setText(getResources().getString(downloaded ? R.string.play : R.string.download));
            // The lambda needs an effectively final copy, because downloaded is reassigned above.
            boolean isDownloaded = downloaded;
            button.setOnClickListener(v -> onClick(isDownloaded, track, button, pie));

            String name = Firebase.getBackingTrackName(track.name);
            // Tapping the row plays a preview of the track from the bundled assets
            layout.setOnClickListener(v -> {
                try {
                    // The player is released when the subscription or summary screen opens, so
                    // coming back makes a new one.
                    if (player == null) {
                        player = new MediaPlayer();
                        playing = "";
                    }
                    // Tapping the row already loaded restarts it from 0. Tapping a different row
                    // resets the player first, unless nothing has been loaded yet, because
                    // setDataSource needs an idle player.
                    if (!playing.equals(name)) {
                        if (!playing.equals("")) player.reset();
                        AssetFileDescriptor fileDescriptor = getAssets().openFd(name);
                        player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(),	fileDescriptor.getLength());
                        fileDescriptor.close();
                        player.prepare();
                        player.start();
                    } else {
                        player.seekTo(0);
                    }
                    playing = name;
                } catch (Exception e) {
                    Toast.makeText(this, "Couldn't play preview track", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });

            // The lock icon shows unless the track is free or the user is subscribed. The button
            // below also lets admins through, even though the icon ignores that.
            tv.setCompoundDrawablesWithIntrinsicBounds(track.free || getStorage().subscribed ? null : getDrawable(R.drawable.lock), null, null, null);

        }

    }

    /**
     * Access is allowed for free tracks, subscribers and admins. A downloaded track is selected at
     * once. Otherwise the download starts with the pie at 0 and its progress callback updates the
     * pie. Success turns the button into Play, which selects the track, and failure restores
     * Download. A locked track frees the player and opens the subscription screen.
     */
    private void onClick(boolean downloaded, Airtable.BackgroundTrack track, Button button, DonutProgress pie) {
        if (track.free || getStorage().subscribed || getStorage().admin) {
            if (downloaded) {
                selectTrack(track);
            } else {
                pie.setAlpha(1);
                pie.setProgress(0);
                Firebase.downloadBackingTrack(track, this, () -> {
                    button.setText(getResources().getString(R.string.play));
                    button.setOnClickListener(v -> selectTrack(track));
                    pie.setAlpha(0);
                    Toast.makeText(this, "Backing Track downloaded", Toast.LENGTH_SHORT).show();
                }, pie::setProgress, e -> {
                    pie.setAlpha(0);
                    button.setText(getResources().getString(R.string.download));
                    Toast.makeText(this, "Failed to download Backing Track", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    button.setOnClickListener(v -> onClick(false, track, button, pie));
                });
                // These lines run right after the download starts, so the button shows Stop until
                // a success or failure callback replaces its text and listener. Stop cancels and
                // sets the button back to Download.
                button.setText(getResources().getString(R.string.stop));
                button.setOnClickListener(v -> {
                    Firebase.cancelDownload(Firebase.getBackingTrackName(track.name), this);
                    button.setText(getResources().getString(R.string.download));
                    button.setOnClickListener(v1 -> onClick(false, track, button, pie));
                });
            }
        } else {
            release();
            SubscriptionActivity.open(this);
        }
    }

    private void selectTrack(Airtable.BackgroundTrack track) {
        getStorage().backing = track;
        release();
        startActivity(SessionActivity.class);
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
     * The null check lets this be called repeatedly, for example from selectTrack and then from
     * onDestroy. Setting player to null makes the next preview tap create a fresh player.
     */
    public void release() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
        }
        player = null;
    }

}
