/*
 * Builds the shared catalogue from the bundled CSV and reads remote tables over HTTP through one
 * Volley queue. loadAllData replaces every catalogue list and map in Storage, fills them row by
 * row, and then derives the intro meditation, the FREEDOM backing and a default focus from what it
 * read. getJSON wraps each record of a table's answer in Utility.JSON and passes the array to the
 * caller's callback; a failed request goes to the error callback instead.
 */
package com.evbetix.livefromrest;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The catalogue, which ships with the app as res/raw/catalogue.csv, and the Airtable tables that are
 * read at run time, such as DiscountCodes. The "airtable.url" setting gives the tables' base URL.
 */
public class Airtable {
    /**
     * The property is read once, when the class is loaded, so airtable.url must be set before
     * Airtable is first touched; without it the base URL is a local server.
     */
    private static final String url = System.getProperty("airtable.url", "http://127.0.0.1:8080/v0");
    private static Airtable instance;
    private final RequestQueue queue;

    public static class VocalTrack implements Serializable {
        public String name;
        public String firebaseName;
        public String bank;
        public String[] speaker;
        public String length;
        public String description;
        public boolean free;
        public boolean preDownloaded;
    }

    public static class BackgroundTrack implements Serializable {
        public String name;
        public String category;
        public boolean free;
        public boolean preDownloaded;
    }

    public static class Focus implements Serializable {
        public String name;
        public String filename;
        public boolean free;
    }

    private Airtable(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Created lazily and without synchronization; only the first caller's context matters, and
     * only its application context is kept by the queue.
     */
    public static Airtable getInstance(Context context) {
        if (instance == null) instance = new Airtable(context);
        return instance;
    }

    /**
     * Each catalogue row after the header is a VOCAL, BACKING or FOCUS entry; speakers are split on
     * ';'. Columns: type, name, key (firebaseName, category or filename), bank, speakers, length,
     * description, free, preDownloaded.
     */
    public void loadAllData(Context context) {
        // Each collection is replaced rather than cleared, so a second call rebuilds the catalogue
        // instead of adding duplicates.
        Storage s = BaseActivity.getStorage();
        s.vocalTracks = new ArrayList<>();
        s.vocalTracksFromFirebase = new HashMap<>();
        s.backgroundTracks = new ArrayList<>();
        s.backgroundTracksMap = new HashMap<>();
        s.focuses = new ArrayList<>();

        List<ArrayList<String>> rows = Utility.readCSV(context, R.raw.catalogue);
        // The CSV must hold at least its header row, since subList(1, 0) throws on an empty list.
        for (List<String> row : rows.subList(1, rows.size())) {
            // Column 7 is read before the type is checked, so every row, FOCUS rows included,
            // needs at least eight columns; parseBoolean is true only for "true" in any case, so
            // blank or other text gives false.
            boolean free = Boolean.parseBoolean(row.get(7));
            // A type other than the three listed falls through the switch, and that row is
            // skipped.
            switch (row.get(0)) {
                case "VOCAL":
                    VocalTrack vt = new VocalTrack();
                    vt.name = row.get(1);
                    vt.firebaseName = row.get(2);
                    vt.bank = row.get(3);
                    // "Anna;Ben" gives two speakers; an empty cell gives one empty speaker.
                    vt.speaker = row.get(4).split(";");
                    vt.length = row.get(5);
                    vt.description = row.get(6);
                    vt.free = free;
                    vt.preDownloaded = Boolean.parseBoolean(row.get(8));
                    s.vocalTracks.add(vt);
                    // Keyed by firebaseName; if two rows share a name, both stay in the list but
                    // the map keeps the later one.
                    s.vocalTracksFromFirebase.put(vt.firebaseName, vt);
                    // A vocal row with bank NONE becomes the intro, spoken by its first speaker;
                    // if several rows have NONE, the last one wins.
                    if (vt.bank.equals("NONE")) {
                        s.intro = new MainActivity.Meditation();
                        s.intro.track = vt;
                        s.intro.speaker = vt.speaker[0];
                    }
                    break;
                case "BACKING":
                    BackgroundTrack bt = new BackgroundTrack();
                    bt.name = row.get(1);
                    bt.category = row.get(2);
                    bt.free = free;
                    bt.preDownloaded = Boolean.parseBoolean(row.get(8));
                    s.backgroundTracks.add(bt);
                    s.backgroundTracksMap.put(bt.name, bt);
                    break;
                case "FOCUS":
                    Focus f = new Focus();
                    f.name = row.get(1);
                    f.filename = row.get(2);
                    f.free = free;
                    s.focuses.add(f);
                    break;
            }
        }

        // Looked up by name, so without a BACKING row named FREEDOM this stays null.
        s.freedom = s.backgroundTracksMap.get("FREEDOM");
        // The first FOCUS row serves as both the start and end sound, played once each; with no
        // FOCUS rows, focuses.get(0) throws.
        s.defaultFocus = new MainActivity.Focus();
        s.defaultFocus.startSound = s.focuses.get(0);
        s.defaultFocus.startCount = 1;
        s.defaultFocus.endSound = s.focuses.get(0);
        s.defaultFocus.endCount = 1;
    }

    /**
     * Reads one table's records; Airtable answers {"records": [{"id", "fields", "createdTime"}]}.
     */
    public void getJSON(String table, Utility.Readable onRead, Utility.MethodA<Exception> onError, Context context) {
        // The table name is percent-encoded, so "Discount Codes" is requested as Discount%20Codes.
        queue.add(new JsonObjectRequest(Request.Method.GET, url + "/" + Uri.encode(table), null, (response) -> {
            JSONArray records = Utility.getJSONArray(response, "records");
            Utility.JSON[] data = new Utility.JSON[records.length()];
            // Records are wrapped in order, so data[i] is records[i]; an entry that is not an
            // object reaches Utility.JSON as null.
            for (int i = 0; i < data.length; i++) data[i] = new Utility.JSON(records.optJSONObject(i));
            onRead.read(data);
        }, onError::invoke));
    }
}
