/*
 * Keeps an in-memory catalogue of tracks keyed by id and mirrors per-track state into the "Track"
 * preferences file. The catalogue is a static map filled once when the class loads. The owned and
 * downloaded flags live on those Track objects; loadOwnedAndDownloadedTracks restores them, and
 * saveOwned and setDownloaded persist them as whole id sets. Store prices are matched to tracks by
 * product id, and the selected track id is stored on its own and resolved back through the map.
 */
package com.tormemex.sensatepebble.model.disk;

import android.content.Context;
import android.content.SharedPreferences;

import com.anjlab.android.iab.v3.SkuDetails;
import com.tormemex.sensatepebble.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class TrackList {

    private static final String PREFS_NAME = "Track";
    private static final String SELECTED_TRACK = "selectedTrack";
    private static final String DOWNLOADED_TRACKS = "downloadedTracks";
    private static final String OWNED_TRACKS = "ownedTracks";

    //Used when no valid track has been selected yet
    private static final String DEFAULT = "1";

    //Data related to the track id should be put in this repository
    private static HashMap<String, Track> trackHashMap = new HashMap<String, Track>(){{
        // The anonymous HashMap subclass fills itself in an instance initializer, so every entry
        // is present as soon as the class loads. A later put with an existing id would replace the
        // earlier entry. The DEFAULT entry is the fallback used by getSelectedTrack, so removing
        // it would make that method return null.
        put(DEFAULT, new Track(DEFAULT, "Be Sensate", 603000, true, "be_sensate.mp3", "sensate_preview.mp3", null, null, "Space & Time", 1));

        // Each key repeats the Track's first argument. setSkuDetails looks tracks up by store
        // product id, so a key must equal its product id for a price to be attached.
        put("com.tormemex.sensate.track.forest",
                new Track("com.tormemex.sensate.track.forest",
                        "Forest",
                        611000,
                        false,
                        "forest.mp3",
                        "forest_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Forest.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/forest.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Nature", 2));

        put("com.tormemex.sensate.track.water",
                new Track("com.tormemex.sensate.track.water",
                        "H20hm",
                        611000,
                        false,
                        "water.mp3",
                        "h2Ohm_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/H2Ohm.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/H2Ohm_10Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Breathe", 3));

        put("com.tormemex.sensate.track.southpaw_ballet",
                new Track("com.tormemex.sensate.track.southpaw_ballet",
                        "Southpaw Ballet",
                        601000,
                        false,
                        "southpaw_ballet.mp3",
                        "southpaw_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Southpaw%20Ballet.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Southpaw%20Ballet.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Space & Time", 4));

        put("com.tormemex.sensate.track.note_echo",
                new Track("com.tormemex.sensate.track.note_echo",
                        "Note Echo",
                        602000,
                        false,
                        "note_echo.mp3",
                        "echo_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Note%20Echo.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Note%20Echo.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Sacred Spaces", 5));

        put("com.tormemex.sensate.track.avian",
                new Track("com.tormemex.sensate.track.avian",
                        "Avian",
                        611000,
                        false,
                        "avian.mp3",
                        "avian_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Avian.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Avian.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Nature", 6));


        put("com.tormemex.sensate.track.nebula",
                new Track("com.tormemex.sensate.track.nebula",
                        "Nebula",
                        1800000,
                        false,
                        "Nebula.mp3",
                        "nebula_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Nebula.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Nebula_30Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Space & Time", 7));
        put("com.tormemex.sensate.track.big_sleep",
                new Track("com.tormemex.sensate.track.big_sleep",
                        "Big Sleep",
                        1800000,
                        false,
                        "big_sleep.mp3",
                        "sleep_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Big%20Sleep.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/BigSleep_30Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Sacred Spaces", 8));
        put("com.tormemex.sensate.track.little_sleep",
                new Track("com.tormemex.sensate.track.little_sleep",
                        "Little Sleep",
                        600000,
                        false,
                        "little_sleep.mp3",
                        "sleep_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Little%20Sleep.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/LittleSleep_10Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Sacred Spaces", 9));
        put("com.tormemex.sensate.track.somnolence",
                new Track("com.tormemex.sensate.track.somnolence",
                        "Somnolence",
                        1200000,
                        false,
                        "somnolence.mp3",
                        "somnolence_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Somnolence.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Somnolence_20Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Space & Time", 10));
        put("com.tormemex.sensate.track.temple",
                new Track("com.tormemex.sensate.track.temple",
                        "Temple",
                        1200000,
                        false,
                        "temple.mp3",
                        "temple_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Temple_20Min.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Temple_20Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Sacred Spaces", 11));
        put("com.tormemex.sensate.track.silence",
                new Track("com.tormemex.sensate.track.silence",
                        "Sound of Silence",
                        1800000,
                        false,
                        "silence.mp3",
                        "silence_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Sound%20Of%20Silence.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/SoundOfSilence_30Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Breathe", 12));
        put("com.tormemex.sensate.track.sunrise",
                new Track("com.tormemex.sensate.track.sunrise",
                        "Sunrise",
                        1800000,
                        false,
                        "sunrise.mp3",
                        "sunrise_preview.mp3",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Sunrise.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "https://firebasestorage.googleapis.com/v0/b/YOUR_PROJECT_ID.appspot.com/o/Sunrise_10Min.txt?alt=media&token=YOUR_DOWNLOAD_TOKEN",
                        "Breathe", 13));
    }};


    /**
     * Stores the id only, so the Track is later resolved again through the map. A null track
     * throws from getId before anything is written.
     */
    public static void setSelectedTrack(Context context, Track track){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(SELECTED_TRACK, track.getId());
        editor.apply();
    }

    public static Track getSelectedTrack(Context context){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String currentTrack = settings.getString(SELECTED_TRACK, "NONE");

        // A missing value or an id no longer in the map falls back to the DEFAULT entry. For
        // example, a saved id whose entry was removed from the catalogue yields the "1" track
        // instead of null.
        if (currentTrack.equals("NONE") || !trackHashMap.containsKey(currentTrack)) {
            return trackHashMap.get(DEFAULT);
        } else {
            return trackHashMap.get(currentTrack);
        }
    }

    /**
     * The Context is not used. The result is a new list, so callers can sort or trim it without
     * touching the map, and its order follows HashMap iteration, not the order of the puts above.
     */
    public static ArrayList<Track> getTrackList(Context context) {

        return new ArrayList<>(trackHashMap.values());
    }

    /**
     * Scans every track and returns the first whose notification id matches, or null when none
     * does. If two tracks share an id, the one returned depends on map iteration order.
     */
    public static Track getTrackForNotificationId(int id) {
        for (Track track: trackHashMap.values()) {
            if (track.getNotificationId() == id) return track;
        }
        return null;
    }

    /**
     * Matching is exact and case-sensitive, so "nature" finds nothing where tracks use "Nature".
     * An unknown category gives an empty list, not null.
     */
    public static ArrayList<Track> getTrackList(String category) {
        ArrayList<Track> tracks = new ArrayList<>();
        for (Track track : trackHashMap.values()) {
            if (track.getCategory().equals(category)) tracks.add(track);
        }
        return tracks;
    }

    /**
     * Returns null for an id that is not in the catalogue.
     */
    public static Track getTrackForId(String id) {
        return trackHashMap.get(id);
    }

    public static void setOwned(Context context, List<String> ids) {

        // Each id goes through the single-id overload, which saves on its own, so preferences are
        // written once per id and once more below. An empty list still causes that one final save.
        for (String id : ids) {
            setOwned(context, id);
        }

        saveOwned(context);

    }

    public static void setOwned(Context context, String id) {

        setOwnedPrivate(context, id);

        saveOwned(context);
    }

    private static void setOwnedPrivate(Context context, String id) {
        Timber.d("trying to set owned %s", id);
        // Ids that are not in the catalogue are logged above and skipped, so they never reach the
        // saved owned set.
        if (trackHashMap.get(id) != null) {
            trackHashMap.get(id).setOwned(true);
        }
    }

    //Persists the ids of all owned tracks
    public static void saveOwned(Context context) {

        // The set is rebuilt from every Track's in-memory flag and replaces whatever was stored. A
        // previously saved id survives only if loadOwnedAndDownloadedTracks or setOwned marked it
        // in memory first, so loading must run before any save.
        HashSet<String> trackIdSet = new HashSet<>();

        for (Track track: trackHashMap.values()) {
            if (track.isOwned()) {
                trackIdSet.add(track.getId());
            }
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(OWNED_TRACKS, trackIdSet);
        editor.apply();

    }

    public static void setDownloaded(Context context, String id){

        // Follows the same pattern as setOwned, but for the downloaded flag. An unknown id changes
        // nothing, yet the whole downloaded set is still rewritten from memory.
        if (trackHashMap.get(id) != null) {
            trackHashMap.get(id).setDownloaded(true);
        }

        HashSet<String> trackIdSet = new HashSet<>();

        for (Track track: trackHashMap.values()) {
            if (track.isDownloaded()) {
                trackIdSet.add(track.getId());
            }
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(DOWNLOADED_TRACKS, trackIdSet);
        editor.apply();
    }

    /**
     * Only ever sets flags to true. Flags already true in memory are never cleared, and saved ids
     * absent from the catalogue are ignored. Call this before saveOwned or setDownloaded, or those
     * saves will drop ids not yet restored.
     */
    public static void loadOwnedAndDownloadedTracks(Context context) {

        //loads tracks from prefs
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The empty default set means a first run with nothing stored loops zero times. The
        // returned set is only read here, never changed.
        Set<String> trackIdSet  = settings.getStringSet(OWNED_TRACKS, new HashSet<String>());
        for (String id: trackIdSet) {
            if (trackHashMap.get(id) != null) {
                trackHashMap.get(id).setOwned(true);
            }
        }

        trackIdSet = settings.getStringSet(DOWNLOADED_TRACKS, new HashSet<String>());
        for (String id: trackIdSet) {
            if (trackHashMap.get(id) != null) {
                trackHashMap.get(id).setDownloaded(true);
            }
        }

    }

    /**
     * A null list is ignored. Each SKU whose productId matches a track id gives that track its
     * formatted priceText, and SKUs for other products are skipped.
     */
    public static void setSkuDetails(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList != null) {
            for (final SkuDetails sku : skuDetailsList) {
                if (trackHashMap.get(sku.productId) != null) {
                    trackHashMap.get(sku.productId).setPrice(sku.priceText);
                }
            }
        }
    }
}
