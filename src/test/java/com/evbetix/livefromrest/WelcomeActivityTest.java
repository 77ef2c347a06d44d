package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Before
    public void reset() {
        BaseActivity.storage = null;
    }

    @Test
    public void launcherShowsWelcomeAndRunsSetup() throws Exception {
        Activity activity = Launcher.launch();
        assertTrue(activity instanceof WelcomeActivity);
        StringBuilder out = new StringBuilder();
        Launcher.texts(activity.findViewById(android.R.id.content), out);
        assertEquals("Live From Rest\nGuided meditation, your way\nBegin\n", out.toString());
        assertEquals("Welcome", BaseActivity.getStorage().intro.track.name);
        assertEquals(0, BaseActivity.getStorage().loads);
    }
}
