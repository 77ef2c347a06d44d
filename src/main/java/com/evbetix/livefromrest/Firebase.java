/*
 * Wraps Firebase Storage for the app's audio. It builds lazy references to the storage root and
 * its Voice and Backing folders, turns track names into file names and local paths, and downloads
 * files into the vocalTracks or backingTracks folders. Running downloads are kept in the shared
 * downloads map, keyed by file name, so cancelDownload can stop one; each task removes its own
 * entry on success or failure. It also checks whether a remote file exists and logs discount-code
 * events to Firebase Analytics.
 */
package com.evbetix.livefromrest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Firebase {
    private static StorageReference storage;
    private static StorageReference voice;
    private static StorageReference backing;
    /**
     * Null until the first download or cancel creates it.
     */
    public static Map<String, StorageTask> downloads;

    static StorageReference getStorage() {
        if (storage == null) storage = FirebaseStorage.getInstance().getReference();
        return storage;
    }

    static StorageReference getVoice() {
        if (voice == null) voice = getStorage().child("Voice");
        return voice;
    }

    static StorageReference getBacking() {
        if (backing == null) backing = getStorage().child("Backing");
        return backing;
    }

    /**
     * Splits at the last " - " and moves the extension onto the first part. If
     * Utility.getExtension gives mp3, "Calm Breath - Voice A.mp3" becomes ["Calm Breath.mp3",
     * "Voice A"]. Without " - ", lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String[] splitTrack(String track) {
        int last = track.lastIndexOf(" - ");
        String[] split = new String[]{ track.substring(0, last), track.substring(last + 3) };
        String extension = Utility.getExtension(split[1]);
        split[0] += "." + extension;
        split[1] = Utility.removeExtension(split[1]);
        return split;
    }

    /**
     * The inverse of splitTrack: ("Calm Breath.mp3", "Voice A") gives "Calm Breath - Voice A.mp3".
     */
    public static String getVocalTrack(String firebaseName, String speaker) {
        String extension = Utility.getExtension(firebaseName);
        return Utility.removeExtension(firebaseName) + " - " + speaker + "." + extension;
    }

    public static String getVocalTrackPath(String fn, Context context) {
        return Utility.getFilePath(fn, "vocalTracks", context, false);
    }

    public static String getVocalTrackPath(String firebaseName, String speaker, Context context) {
        return Utility.getFilePath(getVocalTrack(firebaseName, speaker), "vocalTracks", context, false);
    }

    public static String getBackingTrackPath(String name, Context context) {
        return Utility.getFilePath(getBackingTrackName(name), "backingTracks", context, false);
    }

    public static String getBackingTrackName(String name) {
        // "Rain Forest" becomes "rain_forest.mp3"; DownloadsActivity reverses this to look tracks
        // up by name.
        return name.toLowerCase().replace(" ", "_") + ".mp3";
    }

    public static void downloadFile(StorageReference dir, String fn, String toDir, Context context, OnDownloaded onDownloaded, OnProgress onProgress, OnError onError) {
        StorageReference ref = dir.child(fn);
        File f = new File(Utility.getFilePath(fn, toDir, context, true));
        if (downloads == null) downloads = new HashMap<>();
        // Listeners are attached before the task goes into the map. A second download of the same
        // fn replaces the earlier map entry.
        StorageTask<FileDownloadTask.TaskSnapshot> task = ref.getFile(f)
                .addOnSuccessListener((snap) -> {
                    if (onDownloaded != null) onDownloaded.onDownloaded();
                    downloads.remove(fn);
                })
                .addOnProgressListener((snap) -> {
                    // This is float division, so 512 of 2048 bytes reports 0.25.
                    if (onProgress != null) onProgress.onProgress((float) snap.getBytesTransferred() / snap.getTotalByteCount());
                })
                .addOnFailureListener((e) -> {
                    if (onError != null) onError.onError(e);
                    // A partly written file is removed so the isDownloaded checks do not report it
                    // as present.
                    if (f.exists()) f.delete();
                    e.printStackTrace();
                    downloads.remove(fn);
                });
        downloads.put(fn, task);
    }

    public static void downloadVocalTrack(String fn, Context context, OnDownloaded onDownloaded, OnProgress onProgress, OnError onError) {
        downloadFile(getVoice(), fn, "vocalTracks", context, onDownloaded, onProgress, onError);
    }

    public static void downloadBackingTrack(Airtable.BackgroundTrack bt, Context context, OnDownloaded onDownloaded, OnProgress onProgress, OnError onError) {
        // If titleCase turns the category into Nature, the file is fetched from Backing/Nature -
        // ANDROID/rain_forest.mp3.
        StorageReference b = getBacking().child(Utility.titleCase(bt.category) + " - ANDROID");
        downloadFile(b, getBackingTrackName(bt.name), "backingTracks", context, onDownloaded, onProgress, onError);
    }

    public static void trackExists(StorageReference dir, String fn, OnReturn onReturn) {
        // Existence is tested by asking for a download URL. Success reports true, and any failure,
        // network errors included, reports false.
        dir.child(fn).getDownloadUrl().addOnSuccessListener((uri) -> {
            if (onReturn != null) onReturn.onReturn(true);
        }).addOnFailureListener((e) -> {
            if (onReturn != null) onReturn.onReturn(false);
        });
    }

    public static void vocalTrackExists(String fn, OnReturn onReturn) {
        trackExists(getVoice(), fn, onReturn);
    }

    public static void backingTrackExists(String fn, OnReturn onReturn) {
        trackExists(getBacking(), fn, onReturn);
    }

    public static void cancelDownload(String fn, Context context) {
        if (downloads == null) downloads = new HashMap<>();
        // File names not in the map, whether unknown or already finished, are ignored.
        if (downloads.containsKey(fn)) {
            downloads.get(fn).cancel();
            downloads.remove(fn);
        }
    }

    public static boolean isVocalTrackDownloaded(String fn, Context context) {
        File f = new File(Utility.getFilePath(fn, "vocalTracks", context, false));
        return f.exists();
    }

    public static boolean isBackingTrackDownloaded(String fn, Context context) {
        File f = new File(Utility.getFilePath(fn, "backingTracks", context, false));
        return f.exists();
    }

    public static void trackCode(String code, String sku, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("platform", "android");
        bundle.putString("code", code);
        bundle.putString("sku", sku);
        // An empty sku marks a code that was applied; any other sku marks a purchase. A null sku
        // throws NullPointerException.
        bundle.putString("type", sku.equals("") ? "APPLIED" : "PURCHASED");

        Log.d("LFR", "Logging Discount Code: " + bundle.toString());
        FirebaseAnalytics.getInstance(context).logEvent("discount_code", bundle);
    }

    public interface OnDownloaded {
        void onDownloaded();
    }

    public interface OnProgress {
        void onProgress(float progress);
    }

    public interface OnError {
        void onError(Exception e);
    }

    public interface OnReturn {
        void onReturn(Boolean exists);
    }
}
