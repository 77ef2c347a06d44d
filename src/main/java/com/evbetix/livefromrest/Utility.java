/*
 * Static helpers shared by the activities: callback interfaces, files under the app's private
 * files directory, minute and second formatting, dp conversion, media duration lookup,
 * Java-serialized object storage, a quote-aware CSV reader for raw resources, lenient JSON getters
 * with a record wrapper, and a slide-in animation. Many helpers catch I/O or parse exceptions
 * themselves and return a fallback instead of throwing, such as null, -1, "", an empty JSONArray
 * or the unchanged input. Callers must therefore check results rather than catch exceptions.
 */
package com.evbetix.livefromrest;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {

    //region Interfaces

    public interface Method {
        void invoke();
    }

    public interface MethodA<T> {
        void invoke(T arg);
    }

    /**
     * Callback that receives a batch of JSON records wrapped by the JSON class below.
     */
    public interface Readable {
        void read(JSON[] data);
    }

    //endregion

    //region Files

    public static String readFile(String filepath) {
        File file = new File(filepath);
        // The buffer is sized from the file length; a file that does not exist has length 0, so
        // the result is an empty string.
        byte[] bytes = new byte[(int) file.length()];

        try (FileInputStream fis = new FileInputStream(file)) {
            //noinspection ResultOfMethodCallIgnored
            fis.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Bytes are decoded with the default charset.
        return new String(bytes);
    }

    /**
     * Turns a display name into a resource-style name, for example "Deep Sleep-2" becomes
     * "deep_sleep_2".
     */
    public static String getValidResourceName(String input) {
        return input.replace('-', '_').replace(' ', '_').toLowerCase();
    }

    public static String getFilePath(String name, String folder, Context context, boolean create) {
        // Builds filesDir/folder/name, or filesDir/name when folder is "". Spaces are replaced
        // after joining, so "My Track.mp3" in "audio" ends in "audio/My_Track.mp3".
        String filename = context.getApplicationContext().getFilesDir().getPath() + File.separator + (folder.equals("") ? "" : folder + File.separator) + name;
        filename = filename.replace(" ", "_");

        // With create set, missing parent directories and an empty file are made so later code can
        // open the path; failures are only logged.
        if (create) {
            File file = new File(filename);
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();

            if (!file.exists()) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filename;
    }

    //endregion

    //region Time

    public static int[] getTime(float seconds) {
        int[] time = new int[2];
        // Example: 125.7 gives minutes floor(2.095) = 2 and seconds (int)125.7 - 120 = 5; the
        // fraction of a second is dropped.
        time[0] = (int)Math.floor(seconds / 60f);
        time[1] = (int) seconds - 60 * time[0];
        return time;
    }

    public static String getTimeString(BaseActivity a, float seconds) {
        int[] time = getTime(seconds);
        // The time_format resource receives the minutes first and the seconds second.
        return String.format(a.getString(R.string.time_format), time[0], time[1]);
    }

    public static String getTimeStringMed(BaseActivity a, float seconds) {
        return getTimeString(a, seconds) + " " + a.getResources().getString(R.string.min);
    }

    public static String getTimeStringLong(BaseActivity a, float seconds) {
        int[] time = getTime(seconds);
        return String.format(a.getString(R.string.time_format_long), time[0], time[1]);
    }

    //endregion

    //region Getters

    public static int dp(float dp, Context context) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel; for example,
        // 10dp at density 2.625 gives 26.25 + 0.5, which becomes 26.
        return (int)((dp * scale) + 0.5f);
    }

    public static String getExtension(String filename) {
        // Returns the text after the last dot, so "a.tar.gz" gives "gz". With no dot, lastIndexOf
        // is -1 and the whole name comes back.
        return filename.substring(filename.lastIndexOf('.') + 1);
    }

    static public String removeExtension(String filename) {
        try {
            // "song.mp3" gives 8 - 3 - 1 = 4, so the result is "song". With no dot the extension
            // is the whole name, the end index becomes -1, and the caught exception returns the
            // input unchanged.
            return filename.substring(0, filename.length() - getExtension(filename).length() - 1);
        } catch (StringIndexOutOfBoundsException ignored) {
            return filename;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T instantiate(int resId, ViewGroup parent, Context context) {
        // Inflating with a parent attaches the new view to it, so the new view is the parent's
        // last child; the cast to T is unchecked.
        LayoutInflater.from(context).inflate(resId, parent);
        return (T) parent.getChildAt(parent.getChildCount() - 1);
    }

    public static boolean connectedToInternet(Context context) {
        // Returns true only when an active network exists and reports itself connected; a missing
        // service counts as offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public static float getMediaDuration(String filename) {
        MediaMetadataRetriever s = new MediaMetadataRetriever();
        s.setDataSource(filename);
        // Duration metadata is a string of milliseconds, so "95500" becomes 95.5 seconds; release
        // is wrapped because it is declared to throw IOException.
        String time = s.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { s.release(); } catch (IOException e) { e.printStackTrace(); }
        int millis = Integer.parseInt(time);

        return millis / 1000f;
    }

    public static float getAssetMediaDuration(String filename, Context context) {
        MediaMetadataRetriever s = new MediaMetadataRetriever();

        try {
            // Assets are opened through a descriptor with an offset and a length. -1 tells the
            // caller the asset could not be opened.
            AssetFileDescriptor fd = context.getAssets().openFd(filename);
            s.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        String time = s.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { s.release(); } catch (IOException e) { e.printStackTrace(); }
        int millis = Integer.parseInt(time);

        return millis / 1000f;
    }

    //endregion

    public static void setColour(int index, View v, Context context) {
        int colourResource;
        // The index cycles through four colours, so index 5 gives 5 % 4 = 1, which is navy. A
        // negative index gives a negative remainder, and the default case treats it as pink.
        switch(index % 4) {
            case 0: colourResource = R.color.pink; break;
            case 1: colourResource = R.color.navy; break;
            case 2: colourResource = R.color.turquoise; break;
            case 3: colourResource = R.color.blue; break;
            default: colourResource = R.color.pink; break;
        }
        // SRC_ATOP tints only the background's existing pixels, so its shape and transparency are
        // kept.
        v.getBackground().setColorFilter(context.getResources().getColor(colourResource), PorterDuff.Mode.SRC_ATOP);
    }

    //region Objects

    public static <T> T readObjectFromFile(String filename, Context context) {
        // Returns null on any failure, such as a missing file or a failed read.
        // WelcomeActivity.Setup relies on that null to detect that no favourites are saved. The
        // cast is unchecked, so a wrong stored type fails at the caller.
        T object = null;

        try (FileInputStream fis = context.openFileInput(filename);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            object = (T) is.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    public static void writeObjectToFile(String filename, Object object, Context context) {
        FileOutputStream outputStream;

        try {
            // MODE_PRIVATE replaces any existing file, so each write holds only the latest object.
            outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(outputStream);
            os.writeObject(object);
            os.flush();
            outputStream.flush();
            os.close();
            outputStream.close();

            Log.d("LFR", "Successfully written " + filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region CSV

    public static ArrayList<ArrayList<String>> readCSV(Context context, @SuppressWarnings("SameParameterValue") int resource) {
        // Reads the whole resource into one string, then scans it character by character. A comma
        // or newline outside quotes ends a field or a row. Example: a,"b,c" then d on the next
        // line gives [[a, b,c], [d]].
        InputStream inputStream = context.getResources().openRawResource(resource);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        ArrayList<ArrayList<String>> cells = new ArrayList<>();

        try {
            String line;
            StringBuilder sb = new StringBuilder();
            int count = 0;
            while((line = reader.readLine()) != null) {
                // Lines are rejoined with '\n' only between them, so CRLF line endings become
                // plain newlines and the last line has no trailing separator.
                if (count != 0) {sb.append('\n');}
                sb.append(line);
                count ++;
            }

            ArrayList<String> array = new ArrayList<>();
            char[] rawbytes = sb.toString().toCharArray();
            int startIndex = 0;
            int index = 0;
            boolean quotes = false;
            for(char b : rawbytes) {
                if(b == '"') {
                    // Every quote toggles the state, so a doubled quote inside a quoted field
                    // toggles twice and the field stays quoted.
                    quotes = !quotes;
                }
                if(!quotes) {
                    if (b == '\n') {
                        String entry = sb.substring(startIndex, index);
                        // All quote characters are removed from each field, so escaped quotes do
                        // not survive.
                        array.add(entry.replace("\"", ""));
                        startIndex = index + 1;

                        // NEW LINE
                        cells.add(array);
                        array = new ArrayList<>();
                    } else if (b == ',') {
                        String entry = sb.substring(startIndex, index);
                        array.add(entry.replace("\"", ""));
                        startIndex = index + 1;
                    }
                }
                index ++;
            }

            {
                // The last field and row end without a newline, so they are flushed here; an empty
                // resource yields a single row holding one empty string.
                String entry = sb.substring(startIndex, index);
                array.add(entry.replace("\"", ""));

                // LAST LINE
                cells.add(array);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return cells;
    }

    //endregion

    //region JSON

    public static class JSON {
        String id;
        JSONObject fields;
        String createdTime;

        JSON(JSONObject json) {
            try {
                id = getJSONString(json, "id");
                // If "fields" is present but not an object, the exception is caught before the
                // next statement runs, leaving createdTime null.
                fields = json.has("fields") ? json.getJSONObject("fields") : null;
                createdTime = getJSONString(json, "createdTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "{ id:'" + id + "' fields:" + fields + " createdTime:'" + createdTime + "' }";
        }
    }

    /**
     * A missing key gives "" instead of an exception.
     */
    public static String getJSONString(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * A missing key, or a value that is not a boolean, gives false.
     */
    public static boolean getJSONBoolean(JSONObject json, String key) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A missing key gives a new empty array, so callers can loop over the result without checking
     * for null.
     */
    public static JSONArray getJSONArray(JSONObject json, String key) {
        try {
            return json.getJSONArray(key);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    //endregion

    //region Animations

    public static void animateTranslation(View v, float fromX, float fromY, float duration) {
        // Moves from the given offset back to the view's own position (toDelta 0). The duration is
        // in seconds, so 2f becomes 2000 ms.
        TranslateAnimation an = new TranslateAnimation(fromX, 0, fromY, 0);
        an.setDuration((long)(duration * 1000));
        // The parent must be a View, because its size is used to initialize the animation.
        an.initialize(v.getWidth(), v.getHeight(), ((View)v.getParent()).getWidth(), ((View)v.getParent()).getHeight());
        v.startAnimation(an);
    }

    //endregion

    public static String titleCase(String s) {
        // Capitalises the first letter of each space-separated word and lowercases the rest; empty
        // pieces are skipped, so "  deep SLEEP" becomes "Deep Sleep". null and "" are returned as
        // given.
        if(s != null && !s.equals("")) {
            String[] strArr = s.split(" ");
            List<String> list = new ArrayList<>();
            for (String str : strArr) {
                if (str != null && !str.equals("")) {
                    list.add(String.valueOf(str.charAt(0)).toUpperCase() + str.substring(1).toLowerCase());
                }
            }
            return TextUtils.join(" ", list);
        } else {
            return s;
        }
    }

}
