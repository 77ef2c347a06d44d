// Stand-in for Facebook's AppEventsLogger (facebook-core's dependencies are not served): it logs
// each event instead of sending it.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("AppEventsLogger", name + " " + params);
    }
}
