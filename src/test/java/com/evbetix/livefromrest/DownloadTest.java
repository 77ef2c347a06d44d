/*
 * Checks track downloads against the local storage stub. A row's button goes from Download to Stop
 * and then to Play; the file lands at the path Firebase computes, and Play then selects the track
 * for the session summary. Other tests cover cancelling, an empty storage root, a missing network,
 * a session playing downloaded files, and the Downloads screen deleting them.
 */
package com.evbetix.livefromrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class DownloadTest extends AppTest {

    @Rule
    public TemporaryFolder emptyStorage = new TemporaryFolder();

    /**
     * The expected location comes from Firebase itself, so these checks follow wherever the app
     * keeps vocal tracks.
     */
    final String vocalPath = Firebase.getVocalTrackPath("Thank You.mp3", "Anna", RuntimeEnvironment.getApplication());

    /** The speaker row of Thank You, a free track that is not bundled. */
    ViewGroup thankYouRow() {
        SessionActivity summary = summary();
        // Registers a 200000 ms decoder length for that path, which takes effect once the file
        // exists.
        ShadowMediaMetadataRetriever.addMetadata(vocalPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        // Goes from the summary to the gratitude category and then to Thank You; child 0 of the
        // speakers list is the row being tested.
        SessionMeditationContentActivity content = SessionMeditationTest.content(SessionMeditationTest.category(summary, R.id.meditation_gratitude), "Thank You");
        return (ViewGroup) ((ViewGroup) content.findViewById(R.id.meditation_content_speakers)).getChildAt(0);
    }

    static String label(ViewGroup row) {
        // Child 1 of a row is its action button, and child 2 is the progress ring.
        return ((Button) row.getChildAt(1)).getText().toString();
    }

    @Test
    public void vocalTrackDownloadsThenPlaySelectsIt() throws Exception {
        ViewGroup row = thankYouRow();
        assertEquals("Download", label(row));
        row.getChildAt(1).performClick();
        // The label and the ring's opacity change at once on click, before any bytes arrive.
        assertEquals("Stop", label(row));
        assertEquals(1, row.getChildAt(2).getAlpha(), 0);
        // The download finishes off the main thread, so await keeps idling the looper until the
        // label reads Play.
        await(() -> label(row).equals("Play"));
        Canvas ring = new Canvas();
        row.getChildAt(2).draw(ring);
        // The second arc drawn on the canvas sweeps a full 360 degrees once the download is
        // complete.
        assertEquals(360, shadowOf(ring).getDrawnArc(1).sweepAngle, 0);
        assertEquals("Vocal track downloaded", ShadowToast.getTextOfLatestToast());
        // The saved file must be exactly as long as the stub object it was copied from.
        assertEquals(Files.size(Path.of("stubs/storage/Voice/Thank You - Anna.mp3")), new File(vocalPath).length());

        // With the file present, the same button now selects the track and opens the summary.
        row.getChildAt(1).performClick();
        SessionActivity summary = next((android.app.Activity) row.getContext(), SessionActivity.class);
        assertEquals("Meditation - Thank You", text(summary, R.id.session_meditation));
        // The registered 200000 ms length is stored as 200.
        assertEquals(200, BaseActivity.getStorage().meditationDuration);
    }

    @Test
    public void stopLeavesNoDownloadBehind() throws Exception {
        ViewGroup row = thankYouRow();
        row.getChildAt(1).performClick();
        // A second click while the download is running cancels it.
        row.getChildAt(1).performClick();
        assertEquals("Download", label(row));
        // Waits past the time a download could have finished, then confirms that the cancelled one
        // changed no label, left no file and showed no toast.
        Thread.sleep(200);
        idle();
        assertEquals("Download", label(row));
        assertFalse(new File(vocalPath).exists());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingObjectFailsAndNoConnectionStartsNothing() throws Exception {
        // Points storage at an empty temporary folder before the row is built, so the requested
        // object does not exist.
        System.setProperty("storage.url", emptyStorage.getRoot().toURI().toString());
        ViewGroup row = thankYouRow();
        row.getChildAt(1).performClick();
        await(() -> "Failed to download the vocal track".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download", label(row));
        assertFalse(new File(vocalPath).exists());

        ConnectivityManager network = (ConnectivityManager) row.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the click is refused at once: a toast appears, the label stays,
        // and nothing is added to Firebase.downloads.
        shadowOf(network).setActiveNetworkInfo(null);
        row.getChildAt(1).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals("Download", label(row));
        assertTrue(Firebase.downloads.isEmpty());
    }

    @Test
    public void backingTrackDownloadsThenPlaySelectsIt() throws Exception {
        // Row 0 of the nature list is OCEAN WAVES.
        SessionBackingSelectionActivity list = SessionBackingTest.category(summary(), R.id.backing_nature);
        ViewGroup row = SessionBackingTest.row(list, 0);
        assertEquals("OCEAN WAVES", ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(1).performClick();
        row.getChildAt(1).performClick();
        assertEquals("Download", label(row));
        // A third click after start and cancel shows that a cancelled download can be started
        // again.
        row.getChildAt(1).performClick();
        await(() -> label(row).equals("Play"));
        assertTrue(new File(Firebase.getBackingTrackPath("OCEAN WAVES", list)).exists());
        row.getChildAt(1).performClick();
        assertEquals("Backing - OCEAN WAVES", text(next(list, SessionActivity.class), R.id.session_backing));
    }

    /** Thank You (Anna) and OCEAN WAVES are downloaded and chosen. */
    SessionActivity downloadedChoices() throws Exception {
        // Skips downloading by copying the stub files straight into the app's paths. It then
        // stores the choices in the preferences, so the launch in summary() restores them.
        String backingPath = Firebase.getBackingTrackPath("OCEAN WAVES", RuntimeEnvironment.getApplication());
        new File(backingPath).getParentFile().mkdirs();
        new File(vocalPath).getParentFile().mkdirs();
        Files.copy(Path.of("stubs/storage/Voice/Thank You - Anna.mp3"), Path.of(vocalPath));
        Files.copy(Path.of("stubs/storage/Backing/Nature - ANDROID/ocean_waves.mp3"), Path.of(backingPath));
        ShadowMediaMetadataRetriever.addMetadata(vocalPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "200000");
        // The meditation is named by its firebaseName and speaker, and the backing by its name.
        prefs().edit().putString("meditation_firebase_name", "Thank You.mp3").putString("meditation_speaker", "Anna")
                .putString("backing_name", "OCEAN WAVES").apply();
        return summary();
    }

    @Test
    public void aSessionPlaysTheDownloadedFiles() throws Exception {
        SessionActivity summary = downloadedChoices();
        click(summary, null, "Start");
        MainActivity session = next(summary, MainActivity.class);
        // Both players must read the copied files from the app's paths, not the bundled assets.
        assertEquals(DataSource.toDataSource(vocalPath), shadowOf(session.voicePlayer).getDataSource());
        assertEquals(DataSource.toDataSource(Firebase.getBackingTrackPath("OCEAN WAVES", session)),
                shadowOf(session.backgroundPlayer.mCurrentPlayer).getDataSource());
    }

    @Test
    public void theDownloadsScreenListsAndDeletes() throws Exception {
        downloadedChoices();
        // files of tracks the catalogue no longer holds are passed over
        new File(Firebase.getVocalTrackPath("Gone.mp3", "Anna", RuntimeEnvironment.getApplication())).createNewFile();
        // These files match no catalogue track, so the listing skips them and only two rows
        // appear.
        new File(Firebase.getBackingTrackPath("GONE", RuntimeEnvironment.getApplication())).createNewFile();
        OptionsActivity options = start(OptionsActivity.class);
        click(options, null, "Downloads");
        DownloadsActivity downloads = next(options, DownloadsActivity.class);
        ViewGroup rows = downloads.findViewById(R.id.options_subscribe);
        assertEquals(2, rows.getChildCount());
        assertEquals("Thank You - Anna", ((TextView) ((ViewGroup) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        // Vocal files are listed as name and speaker, and backing files by their file name.
        assertEquals("ocean waves", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(0)).getText().toString());

        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        // After the first row's second child is clicked twice, no rows remain, the vocal file is
        // gone, and the session choices that named the deleted tracks are cleared.
        assertEquals(0, rows.getChildCount());
        assertFalse(new File(vocalPath).exists());
        assertNull(BaseActivity.getStorage().meditation);
        assertNull(BaseActivity.getStorage().backing);
    }
}
