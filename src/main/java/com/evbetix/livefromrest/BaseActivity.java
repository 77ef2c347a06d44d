package com.evbetix.livefromrest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Parent of every screen: one Storage for the whole process, the app's preferences and a few
 * shared navigation helpers.
 */
public class BaseActivity extends Activity {

    static Storage storage;

    public static Storage getStorage() {
        if (storage == null) storage = new Storage();
        return storage;
    }

    public static SharedPreferences getBasePreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public void startActivity(Class<?> activity) {
        startActivity(new Intent(this, activity));
    }

    /**
     * Closes every screen and drops the stored state, so the next launch runs Setup again from the
     * preferences.
     */
    public void exit() {
        storage = null;
        finishAffinity();
    }

    /**
     * Called by screens that listen to the headset; a plug change does nothing by default.
     */
    public void onHeadsetChange(boolean isPlugged) {
    }
}
