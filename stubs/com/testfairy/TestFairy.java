// Stand-in for the TestFairy beta-testing SDK, which is not served: it does nothing but log.
package com.testfairy;

import android.content.Context;
import android.util.Log;

public class TestFairy {
    public static void begin(Context context, String appToken) {
        Log.i("TestFairy", "begin");
    }

    public static void disableFeedbackForm() {
    }
}
