/*
 * Holds plain public fields and no logic. Airtable.loadAllData fills the catalogue group, and the
 * screens read and write the other fields directly.
 */
package com.evbetix.livefromrest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The state that the screens share for the life of the process. Setup fills it from the catalogue
 * and the preferences.
 */
public class Storage {

    // CATALOGUE
    public List<Airtable.VocalTrack> vocalTracks;
    /**
     * Holds the same VocalTrack objects as vocalTracks, keyed by firebaseName.
     */
    public Map<String, Airtable.VocalTrack> vocalTracksFromFirebase;
    public MainActivity.Meditation intro;
    public List<Airtable.BackgroundTrack> backgroundTracks;
    /**
     * Holds the same objects as backgroundTracks, keyed by name; freedom is its FREEDOM entry.
     */
    public Map<String, Airtable.BackgroundTrack> backgroundTracksMap;
    public Airtable.BackgroundTrack freedom;
    public List<Airtable.Focus> focuses;
    public MainActivity.Focus defaultFocus;

    // SESSION
    public MainActivity.Meditation meditation;
    /**
     * Held in seconds: DownloadTest expects 200 here for a track whose decoder length is 200000
     * ms.
     */
    public int meditationDuration;
    public int duration;
    public boolean auto;
    public int sleep;
    public Airtable.BackgroundTrack backing;
    public MainActivity.Focus focus;
    public ArrayList<String> favourites;

    // SCREENS
    public Map<String, List<Airtable.VocalTrack>> tracks;
    public String meditationCategory;
    public Airtable.VocalTrack meditationTrack;
    public boolean canUse;
    public String backingCategory;
    public List<Airtable.BackgroundTrack> instrumental, nature, piano;
    /**
     * The only field given a starting value, an empty string; every other reference starts null
     * and every number starts at zero.
     */
    public String type = "";
    public Airtable.Focus focusTrack;
    public int count;

    // PURCHASES
    public Map<String, String> price;
    public boolean subscribed;
    public String activeSKU;
    public List<String> activeSKUs;
    public List<String> codes;
    public String activeCode;
    public boolean trackCode;
    public boolean admin;

    // FLAGS
    public boolean startup;
    public int loads;
    public int uses;
    public boolean noRate;
    public boolean noTrial;
    public String email;
}
