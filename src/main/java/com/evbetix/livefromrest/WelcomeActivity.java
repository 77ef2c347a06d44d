/*
 * Splash screen that animates the logo, runs Setup once per process and counts app launches in
 * preferences. Setup fills the shared storage from preferences and saved files, and most sections
 * only run while their storage value is still unset. It also starts billing work the first time
 * only. begin then sends users to the slider, the email screen or the session screen, depending on
 * the launch count and whether an email is saved.
 */
package com.evbetix.livefromrest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.testfairy.TestFairy;

import java.util.ArrayList;

public class WelcomeActivity extends BaseActivity {

    ImageView balloons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        balloons = findViewById(R.id.welcome_logo);
        Utility.animateTranslation(balloons, 0, 175, 2f);

        // The startup flag keeps Setup from running again while the process lives, for example
        // when this screen is recreated.
        if(!getStorage().startup) {
            Setup(this);
        }

        getStorage().startup = true;
        // Setup has just loaded loads with -1 as its default, so the first launch saves 0 and
        // later launches save 1, 2 and so on.
        getStorage().loads++;
        getBasePreferences(this).edit().putInt("loads", getStorage().loads).apply();
    }

    public static void Setup(Context context) {
        Log.d("LFR", "Setting Up");

        // BETA TESTING
        TestFairy.begin(context, "YOUR_TESTFAIRY_APP_TOKEN");
        TestFairy.disableFeedbackForm();

        Airtable.getInstance(context).loadAllData(context);

        // SETUP ACTIVE MEDITATION
        if (getStorage().meditation == null) {
            getStorage().meditation = new MainActivity.Meditation();
            // "def" marks a missing preference; if either value is missing the intro is used,
            // "off" means no meditation, and any other name is looked up in the track map.
            String firebaseName = getBasePreferences(context).getString("meditation_firebase_name", "def");
            getStorage().meditation.speaker = getBasePreferences(context).getString("meditation_speaker", "def");
            if (firebaseName.equals("def") || getStorage().meditation.speaker.equals("def")) {
                getStorage().meditation = getStorage().intro;
            } else if (firebaseName.equals("off")) {
                getStorage().meditation = null; // No meditation
            } else {
                getStorage().meditation.track = getStorage().vocalTracksFromFirebase.get(firebaseName);
            }
        }

        // DURATION
        if (getStorage().duration <= 0) {
            // A duration of 0 or less counts as not yet loaded; 210 is used when nothing is saved.
            getStorage().duration = getBasePreferences(context).getInt("duration", 210);
            getStorage().auto = getBasePreferences(context).getBoolean("duration_auto", false);
            getStorage().sleep = getBasePreferences(context).getInt("duration_sleep", 0);
        }

        // SETUP BACKING TRACK
        if (getStorage().backing == null) {
            String name = getBasePreferences(context).getString("backing_name", "def");
            if (name.equals("def")) {
                // With no saved name, the freedom track is used as the default backing.
                getStorage().backing = getStorage().freedom;
            } else {
                getStorage().backing = getStorage().backgroundTracksMap.get(name);
            }
        }

        // FOCUS
        if (getStorage().focus == null) {
            String focus = getBasePreferences(context).getString("focus", "def");
            if (focus.equals("def")) {
                getStorage().focus = getStorage().defaultFocus;
            } else if (focus.equals("on")) {
                // "on" means the focus is kept in saved_focus.dat; any unrecognised value leaves
                // focus null.
                getStorage().focus = Utility.readObjectFromFile("saved_focus.dat", context); // Load saved focus
            } else if (focus.equals("off")) {
                getStorage().focus = null; // No focus
            }
        }

        // FAVOURITES
        getStorage().favourites = Utility.readObjectFromFile("favourites.dat", context);
        if(getStorage().favourites == null) {
            getStorage().favourites = new ArrayList<>();
            Utility.writeObjectToFile("favourites.dat", getStorage().favourites, context);
            Log.d("LFR", "No favourites found");
        } else {
            Log.d("LFR", "Loaded " + getStorage().favourites.size() + " favourite VocalTracks");
        }

        // AVAILABLE FLAGS
        IAP iap = IAP.getInstance();
        // The isSetup check makes the client setup, discount code fetch and subscription check
        // start once.
        if(!iap.isSetup()) {
            iap.setupClient(context);
            iap.getDiscountCodes(context);
            iap.checkSubscribed(context);
        }
        getStorage().admin = getBasePreferences(context).getBoolean("admin", false);
        // "" means no discount code, which is the value SubscriptionActivity tests for.
        getStorage().activeCode = getBasePreferences(context).getString("discount", "");
        getStorage().uses = getBasePreferences(context).getInt("uses", 0);
        getStorage().noRate = getBasePreferences(context).getBoolean("no_rate", false);
        getStorage().noTrial = getBasePreferences(context).getBoolean("no_trial", false);

        // EMAIL
        getStorage().email = getBasePreferences(context).getString("email", "");
        Log.d("LFR", getStorage().email.equals("") ? "No email loaded" : "Email found: " + getStorage().email);

        // LOADS
        getStorage().loads = getBasePreferences(context).getInt("loads", -1);
    }

    public void begin(View view) {
        // A count of 0 or less marks the first launch, which goes to the slider before the email
        // check.
        if(getStorage().loads <= 0) {
            startActivity(SliderActivity.class);
        } else {
            if(getStorage().email == null || getStorage().email.equals("")) {
                startActivity(EmailActivity.class);
            } else {
                startActivity(SessionActivity.class);
            }
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

}
