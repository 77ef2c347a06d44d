/*
 * Shows one meditation track from storage.meditationTrack: its HTML description with web links
 * made clickable, its length, a favourite toggle and one row per speaker. Each row's button plays
 * or downloads that speaker's recording. Playing builds a new meditation in storage from the track
 * and speaker, then starts the session screen. Downloads go through Firebase helpers whose
 * completion, progress and failure callbacks rewire the same button, so a row moves between
 * download, stop and play. canUse, set by whichever screen opened this one, sends users to the
 * subscription screen instead.
 */
package com.evbetix.livefromrest;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class SessionMeditationContentActivity extends BaseActivity {

    TextView description, duration;
    LinearLayout speakers;
    ImageButton favouriteButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_meditation_content);

        description = findViewById(R.id.meditation_content_description);
        duration = findViewById(R.id.meditation_content_duration);
        speakers = findViewById(R.id.meditation_content_speakers);
        favouriteButton = findViewById(R.id.meditation_content_favourite);

        // The flag-taking Html.fromHtml exists from API 24; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            description.setText(Html.fromHtml(getStorage().meditationTrack.description, Html.FROM_HTML_MODE_LEGACY));
        else
            description.setText(Html.fromHtml(getStorage().meditationTrack.description));

        description.setLinkTextColor(getResources().getColor(R.color.turquoise));
        Linkify.addLinks(description, Linkify.WEB_URLS);
        duration.setText(getStorage().meditationTrack.length);

        speakers.removeAllViews();

        favouriteButton.setImageResource(R.drawable.ic_favourite_border);

        // A track with no length or no firebaseName gets its duration hidden, no speaker rows and
        // a border favourite icon.
        if (getStorage().meditationTrack.length == null || getStorage().meditationTrack.length.equals("") || getStorage().meditationTrack.firebaseName.equals(""))
            duration.setAlpha(0);
        else {
            if (getStorage().favourites.contains(getStorage().meditationTrack.firebaseName))
                favouriteButton.setImageResource(R.drawable.ic_favourite);

            for (int i = 0; i < getStorage().meditationTrack.speaker.length; i++) {
                String speaker = getStorage().meditationTrack.speaker[i];

                // The inflated row is read by child position: 0 is the name, 1 the button and 2
                // the progress ring, so the layout must keep that order.
                ViewGroup group = Utility.instantiate(R.layout.audio_download_button, speakers, this);
                Utility.setColour(i, group, this);
                TextView name = (TextView) group.getChildAt(0);
                Button button = (Button) group.getChildAt(1);
                DonutProgress progress = (DonutProgress) group.getChildAt(2);

                name.setText(speaker);

                // The key combines the track and speaker; selectTrack splits it back apart.
                String key = Firebase.getVocalTrack(getStorage().meditationTrack.firebaseName, speaker);
                // Pre-downloaded tracks skip the on-device check.
                boolean downloaded = getStorage().meditationTrack.preDownloaded || Firebase.isVocalTrackDownloaded(key, this);

                progress.setAlpha(0);
                button.setText(getResources().getString(downloaded ? R.string.play : R.string.download));
                // The download state is captured when the row is built, and later changes are
                // handled by replacing the listener.
                button.setOnClickListener(view -> onClick(downloaded, key, button, progress));
            }
        }
    }

    /**
     * Gates on canUse first. A downloaded track plays at once; otherwise the download starts only
     * when a connection exists, and without one a toast is shown.
     */
    private void onClick(boolean downloaded, String key, Button button, DonutProgress progress) {
        if (getStorage().canUse) {
            if (downloaded)
                selectTrack(key);
            else {
                if (Utility.connectedToInternet(this)) {
                    progress.setAlpha(1);
                    progress.setProgress(0);

                    Firebase.downloadVocalTrack(key, this,
                            () -> {
                                button.setText(getResources().getString(R.string.play));
                                // After success the button goes straight to selectTrack, so the
                                // next tap plays without checking download state again.
                                button.setOnClickListener(v -> selectTrack(key));
                                progress.setAlpha(0);
                                Toast.makeText(this, getString(R.string.vocal_track_downloaded), Toast.LENGTH_SHORT).show();
                            },
                            (fraction) -> progress.setProgress(fraction),
                            (exception) -> {
                                progress.setAlpha(0);
                                button.setText(getResources().getString(R.string.download));

                                Toast.makeText(this, getString(R.string.vocal_track_download_failed), Toast.LENGTH_SHORT).show();
                                exception.printStackTrace();
                                // Both failure and stop restore onClick with downloaded set to
                                // false, so the next tap starts a fresh download.
                                button.setOnClickListener(view -> onClick(false, key, button, progress));
                            });
                    // The button is relabelled to stop only after the download has been started,
                    // so a tap during the download cancels it.
                    button.setText(getResources().getString(R.string.stop));
                    button.setOnClickListener(onClick -> {
                        Firebase.cancelDownload(key, this);
                        button.setText(getResources().getString(R.string.download));
                        button.setOnClickListener(view -> onClick(false, key, button, progress));
                    });
                }
                else
                    Toast.makeText(this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        }
        else
            SubscriptionActivity.open(this);
    }

    private void selectTrack(String key) {
        // Element 1 of the split key is used as the speaker name.
        String[] split = Firebase.splitTrack(key);

        getStorage().meditation = new MainActivity.Meditation();
        getStorage().meditation.track = getStorage().meditationTrack;
        getStorage().meditation.speaker = split[1];
        startActivity(SessionActivity.class);
    }

    /**
     * The whole favourites collection is written to favourites.dat after every toggle so it
     * persists. The selection screen's FAVOURITES category matches tracks on the same
     * firebaseName.
     */
    public void toggleFavourites(View view) {
        if (getStorage().favourites.contains(getStorage().meditationTrack.firebaseName)) {
            getStorage().favourites.remove(getStorage().meditationTrack.firebaseName);
            favouriteButton.setImageResource(R.drawable.ic_favourite_border);
            Toast.makeText(this, getString(R.string.unfavourite), Toast.LENGTH_SHORT).show();
        } else {
            getStorage().favourites.add(getStorage().meditationTrack.firebaseName);
            favouriteButton.setImageResource(R.drawable.ic_favourite);
            Toast.makeText(this, getString(R.string.favourite), Toast.LENGTH_SHORT).show();
        }

        Utility.writeObjectToFile("favourites.dat", getStorage().favourites, this);
    }

    @Override public void onBackPressed() {
        // back to session if it is a NONE category
        if (getStorage().meditationTrack.bank.equals("NONE"))
            startActivity(SessionMeditationActivity.class);
        else
            super.onBackPressed();
    }
}
