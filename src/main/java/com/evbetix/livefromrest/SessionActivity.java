/*
 * Shows the session setup screen, which summarises the guided track, duration, backing track and
 * focus setting held in the shared storage from getStorage(), with a button that opens the editor
 * for each. onCreate first measures the guided track and drops choices that can no longer be used.
 * It then writes the summaries, saves the current choices to preferences and a file, and may show
 * a rating prompt based on the use count. start() compares the chosen duration with the measured
 * track length before opening MainActivity.
 */
package com.evbetix.livefromrest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class SessionActivity extends BaseActivity {

    Button meditation, duration, backing, focus;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        meditation = findViewById(R.id.session_meditation);
        duration = findViewById(R.id.session_duration);
        backing = findViewById(R.id.session_backing);
        focus = findViewById(R.id.session_focus);

        // Measuring runs only when a guided track is chosen. Any failure while reading its length
        // clears the meditation, so the summaries, the saved preferences and start() all treat the
        // session as unguided.
        if (getStorage().meditation != null && getStorage().meditation.track != null) {
            try {
                // Pre-downloaded tracks are measured from bundled assets under a resource-safe
                // name, and the others from their downloaded file path. The length is rounded up,
                // so a fractional length never ends up shorter than the audio.
                if (getStorage().meditation.track.preDownloaded) {
                    getStorage().meditationDuration = (int) Math.ceil(Utility.getAssetMediaDuration(Utility.getValidResourceName(Firebase.getVocalTrack(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker)), this));
                } else {
                    getStorage().meditationDuration = (int) Math.ceil(Utility.getMediaDuration(Firebase.getVocalTrackPath(getStorage().meditation.track.firebaseName, getStorage().meditation.speaker, this)));
                }
                // In auto mode the session length follows the track, e.g. a measured 612.4 s gives
                // a duration of 613.
                if (getStorage().auto) {
                    getStorage().duration = getStorage().meditationDuration;
                }
                // A track from the SONGS bank makes the backing button invisible and removes its
                // listener, so the hidden button cannot be tapped. This runs only when a
                // meditation was measured; otherwise the button keeps its layout state.
                if (getStorage().meditation.track.bank != null && getStorage().meditation.track.bank.equals("SONGS")) {
                    backing.setAlpha(0);
                    backing.setOnClickListener(null);
                } else {
                    backing.setAlpha(1);
                    backing.setOnClickListener(this::backing);
                }
            } catch (Exception e) {
                getStorage().meditation = null;
                e.printStackTrace();
            }
        }

        // A downloaded backing track whose file is no longer on disk is cleared, so its summary
        // shows off and the saved name becomes "off".
        if (getStorage().backing != null) {
            if (!getStorage().backing.preDownloaded) {
                if (!(new File(Firebase.getBackingTrackPath(getStorage().backing.name, this)).exists()))
                    getStorage().backing = null;
            }
        }

        // With no guided track the summary shows the literal "UNGUIDED" rather than a string
        // resource.
        meditation.setText(getMeditationFormat(getString(R.string.meditation), getStorage().meditation != null && getStorage().meditation.track != null ? getStorage().meditation.track.name : "UNGUIDED", this));
        duration.setText(getMeditationFormat(getString(R.string.duration), Utility.getTimeStringMed(this, getStorage().duration), this));
        backing.setText(getMeditationFormat(getString(R.string.backing), getStorage().backing == null ? getString(R.string.off) : getStorage().backing.name, this));
        focus.setText(getMeditationFormat(getString(R.string.focus), getStorage().focus != null ? getString(R.string.on) : getString(R.string.off), this));

        // Absent choices are saved as the string "off", so readers of these preferences must treat
        // that value as no selection.
        SharedPreferences.Editor e = getBasePreferences(this).edit();
        e.putString("meditation_firebase_name", getStorage().meditation != null && getStorage().meditation.track != null ? getStorage().meditation.track.firebaseName : "off");
        e.putString("meditation_speaker", getStorage().meditation == null ? "off" : getStorage().meditation.speaker);
        e.putInt("duration", getStorage().duration);
        e.putBoolean("duration_auto", getStorage().auto);
        // Non-subscribers have the sleep timer reset to 0 both in storage and in the saved
        // preferences.
        if (!getStorage().subscribed) getStorage().sleep = 0;
        e.putInt("duration_sleep", getStorage().sleep);
        e.putString("backing_name", getStorage().backing == null ? "off" : getStorage().backing.name);
        e.putString("focus", getStorage().focus != null ? "on" : "off");
        // Preferences hold only the on/off flag for focus, so the focus object itself is written
        // to its own file.
        Utility.writeObjectToFile("saved_focus.dat", getStorage().focus, this);
        e.putInt("uses", getStorage().uses);
        e.apply();

        // The prompt shows when uses is a multiple of 5 and at least 4, which means at 5, 10, 15
        // and so on. It never shows once noRate is set.
        if (!getStorage().noRate && getStorage().uses >= 4 && getStorage().uses % 5 == 0) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);

            alertDialogBuilder.setTitle(R.string.like_this);
            alertDialogBuilder.setMessage(getResources().getString(R.string.rate_long));
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.rate_us), (dialog, which) -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.livefromrest")));
            });
            alertDialogBuilder.setNeutralButton(getResources().getString(R.string.maybe_later), null);
            // "No thanks" sets noRate in memory and in preferences, so the prompt stays off in
            // later sessions, while "Maybe later" only dismisses it.
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no_thanks), (dialog, which) -> {
                getStorage().noRate = true;
                SharedPreferences.Editor e1 = getBasePreferences(this).edit();
                e1.putBoolean("no_rate", true);
                e1.apply();
            });

            alertDialogBuilder.show();

        }
    }

    /**
     * Formats title and text through med_options_format and bolds the first title.length() + 3
     * characters. For example, an 8-character title bolds 11 characters. The formatted string must
     * be at least that long or setSpan throws.
     */
    public static SpannableString getMeditationFormat(String title, String text, Context context) {
        SpannableString formatted = new SpannableString(String.format(context.getResources().getString(R.string.med_options_format), title, text));
        formatted.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return formatted;
    }

    public void meditation(View v) {
        startActivity(SessionMeditationActivity.class);
    }

    public void duration(View v) {
        startActivity(SessionDurationActivity.class);
    }

    /**
     * This checks meditationCategory rather than the track's bank used in onCreate, and opens the
     * backing screen unless that category is SONGS.
     */
    public void backing(View v) {
        if (getStorage().meditationCategory == null || !getStorage().meditationCategory.equals("SONGS"))
            startActivity(SessionBackingActivity.class);
    }

    public void focus(View v) {
        startActivity(SessionFocusActivity.class);
    }

    /**
     * When a guided track is set and the duration is shorter than its measured length, a dialog
     * lets the user continue with the shorter time, extend to the track length, or cancel and
     * stay. In every other case MainActivity opens directly.
     */
    public void start(View v) {
        if (getStorage().meditation != null) {
            if (getStorage().duration < getStorage().meditationDuration) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialog);

                TextView title = new TextView(this);
                title.setText(getResources().getString(R.string.duration_warning));
                title.setPadding(50, 20, 50, 10);
                title.setTextColor(Color.BLACK);
                title.setTextSize(17);
                alertDialogBuilder.setCustomTitle(title);

                alertDialogBuilder.setMessage(getResources().getString(R.string.continue_question));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.continue_word), (dialog, which) -> {
                    startActivity(MainActivity.class);
                });
                alertDialogBuilder.setNeutralButton(getResources().getString(R.string.meditation_time), (dialog, which) -> {
                    getStorage().duration = getStorage().meditationDuration;
                    startActivity(MainActivity.class);
                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), null);

                alertDialogBuilder.show();

            } else {
                startActivity(MainActivity.class);
            }
        } else {
            startActivity(MainActivity.class);
        }
    }

    public void menu(View v) {
        startActivity(MenuActivity.class);
    }

    /**
     * The text/plain ACTION_SEND intent lets any app that accepts plain text receive share_text.
     */
    public void share(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public void slides(View v) {
        startActivity(SliderActivity.class);
    }

    public void welcome(View v) {
        startActivity(WelcomeActivity.class);
    }

}
