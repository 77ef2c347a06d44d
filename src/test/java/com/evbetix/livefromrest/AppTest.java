package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import server.LocalServer;

/**
 * What every test shares: a fresh process (no stored state, an unpaid store), the device's media
 * decoder answering for the assets, and steps through the screens as a user takes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The local replacement of the email functions and Airtable, and its outbox. */
    static final ByteArrayOutputStream outbox = new ByteArrayOutputStream();

    static {
        try {
            String url = "http://127.0.0.1:" + LocalServer.start(0, new PrintStream(outbox, true)).getAddress().getPort();
            System.setProperty("functions.url", url);
            System.setProperty("airtable.url", url + "/v0");
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        BaseActivity.storage = null;
        // Storage references are kept in static fields: a new process finds them again.
        System.clearProperty("storage.url");
        for (String reference : new String[]{"storage", "voice", "backing"}) {
            Field field = Firebase.class.getDeclaredField(reference);
            field.setAccessible(true);
            field.set(null, null);
        }
        BillingClient.reset();
        // Assets open as descriptors into the resource APK; each one's offset tells them apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every player's media lasts 10 min and, as on a device, takes a moment to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 10));
        // Frames come only as time passes on the main looper.
        ShadowChoreographer.setPaused(true);
        // A call in a state that does not allow it puts a player in its error state, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        for (String asset : RuntimeEnvironment.getApplication().getAssets().list(""))
            if (asset.endsWith(".mp3")) length(asset, 3000);
    }

    /** The length the device's decoder reports for an asset. */
    static void length(String asset, int millis) throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(asset(asset), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    static DataSource asset(String asset) throws IOException {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    static <T extends Activity> T start(Class<T> screen) {
        return shown(Robolectric.buildActivity(screen).setup().get());
    }

    /** A screen drawn once, as it is before a user touches it. */
    static <T extends Activity> T shown(T screen) {
        idle();
        return screen;
    }

    /** A new launch of the app: the process starts again from the preferences. */
    static WelcomeActivity relaunch() {
        BaseActivity.storage = null;
        return start(WelcomeActivity.class);
    }

    /** The screen that `from` opened, now shown. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return shown(Robolectric.buildActivity(screen, intent).setup().get());
    }

    static SharedPreferences prefs() {
        return BaseActivity.getBasePreferences(RuntimeEnvironment.getApplication());
    }

    /** A user with a stored email who has launched before, on the session summary. */
    static SessionActivity summary() {
        prefs().edit().putString("email", "user@mail.example").putInt("loads", 1).apply();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, null, "Begin");
        return next(welcome, SessionActivity.class);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Clicks the view with this id, or else the first one that shows this text. */
    static void click(Activity screen, Integer id, String text) {
        View view = id != null ? screen.findViewById(id) : find(screen.getWindow().getDecorView(), text);
        view.performClick();
        idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs what is due on the main looper, with one frame of time passing. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Lets the main looper run until an answer from another thread has come. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
