/*
 * Holds a playlist's tracks, its current position and its play modes, and keeps them across
 * restarts as JSON. PlaylistBuilder assembles a new playlist from parallel arrays, PlaylistStore
 * reads and writes one, and the public constructor copies what a store read into a fresh object.
 * Navigation moves the volatile current index with wrap rules that depend on why it moves and on
 * the repeat mode. The index and the player state are not saved to the file, so a restored
 * playlist starts with no current track and Stopped. The builder and the store each carry a state
 * that another thread may set to cancelled, and both check it between steps.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, play modes and the player's state. The activity and the
 * audio service share one object while they show the same playlist (same id).
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC, USER }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    // Asset folder of the bundled tracks; null means the assets root.
    public String folder;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Set by every next() call, even on an empty list; previous() leaves it alone.
     */
    public AdvanceReason lastAdvanceReason;
    public PlaylistBuilder.ExpanderState expanderState;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    // A permutation of item indices; null until shuffle().
    public List<Integer> shuffleOrder;
    /**
     * volatile so a write on one thread is seen by readers on others, such as the adapter when it
     * binds the current row.
     */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Not adjusted when items change; getCurrentItem goes through getItem, which rechecks the
     * bounds and gives null.
     */
    private volatile int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that store.read() parsed. A store that read nothing gives an empty
     * playlist. Everything comes from the file, so the context is not needed here.
     */
    public Playlist(PlaylistStore store, Context context) {
        // A null store, or one whose read produced nothing, leaves the defaults: no items,
        // sequential, repeat off.
        Playlist parsed = store != null ? store.playlist : null;
        if (parsed != null) {
            id = parsed.id;
            name = parsed.name;
            folder = parsed.folder;
            activityClassName = parsed.activityClassName;
            source = parsed.source;
            shuffleMode = parsed.shuffleMode;
            repeatMode = parsed.repeatMode;
            lastAdvanceReason = parsed.lastAdvanceReason;
            expanderState = parsed.expanderState;
            // The lists are copied, so later changes to the store's parsed playlist don't reach
            // this one; the AudioItem objects themselves are shared.
            items = new ArrayList<AudioItem>(parsed.items);
            shuffleOrder = parsed.shuffleOrder != null
                    ? new ArrayList<Integer>(parsed.shuffleOrder) : null;
        }
    }

    /** Same id; a null other is never the same. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    public int size() {
        // Reads the field once, since items is public and may be replaced or set to null.
        List<AudioItem> list = items;
        return list != null ? list.size() : 0;
    }

    /** Null off the list. */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index off the list clears the current track. */
    public void setCurrentIndex(int i) {
        // With 3 items, setCurrentIndex(5) and setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps -1 from matching when no track is current.
        return i >= 0 && i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order over all items. */
    public void shuffle() {
        // Each call draws a fresh permutation of 0..size-1 and replaces the old order; the current
        // index is not changed.
        int count = size();
        List<Integer> order = new ArrayList<Integer>(count);
        for (int i = 0; i < count; i++) {
            order.add(i);
        }
        Collections.shuffle(order, new Random());
        shuffleOrder = order;
    }

    /** Steps back, wrapping to the last track; returns the new index (-1 when empty). */
    public int previous() {
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return -1;
        }
        // From the first track, or with none current (-1), the index drops below 0 and wraps: with
        // 5 items, both 0 and -1 become 4.
        int index = currentIndex - 1;
        if (index < 0) {
            index = count - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Steps forward. After the last track it wraps to 0 for a manual step or when repeating all
     * tracks; otherwise it returns -1 and keeps the index.
     */
    public int next(AdvanceReason reason) {
        lastAdvanceReason = reason;
        int count = size();
        if (count == 0) {
            currentIndex = -1;
            return -1;
        }
        // With no current track this starts at 0.
        int index = currentIndex + 1;
        if (index >= count) {
            // With 3 items at index 2, MANUAL gives 0; TRACK_ENDED gives 0 only under ALL_TRACKS,
            // otherwise -1 while the index stays 2.
            if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
                index = 0;
            } else {
                return -1;
            }
        }
        currentIndex = index;
        return index;
    }

    /** Whether the screen's playlist goes through the manager (load, expand, save). */
    public static boolean isExpandable(Context c) {
        return c.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes a playlist. expanderState is what the built playlist carries: PENDING until tracks
     * are added, then DONE, unless set to NOT_EXPANDABLE. state is the builder's own run state,
     * which the manager watches and cancels.
     */
    public static class PlaylistBuilder {

        public enum ExpanderState { NOT_EXPANDABLE, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Stays PENDING until addTracks runs with a non-null array, even an empty one; a caller
         * that set NOT_EXPANDABLE keeps it.
         */
        public ExpanderState expanderState = ExpanderState.PENDING;
        /**
         * volatile so a cancel() from another thread is seen by the loop in addTracks and by
         * build.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Grows with each addTracks call; build() copies it, so building twice gives two
         * independent lists.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per file: files[i] is the uri; titles, descriptions and types (by
         * AudioItem.Type name) at the same index, where present.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (files != null) {
                // A cancel stops adding mid-array; tracks already added stay, and expanderState
                // still turns DONE.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // The uri goes through AudioItem.normalizeUri; a missing title, description or
                    // type is passed as null.
                    items.add(new AudioItem(AudioItem.normalizeUri(files[i]),
                            at(titles, i), at(descriptions, i),
                            AudioItem.Type.fromName(at(types, i))));
                }
                if (expanderState == ExpanderState.PENDING) {
                    expanderState = ExpanderState.DONE;
                }
            }
            return this;
        }

        private static String at(String[] values, int i) {
            // Arrays shorter than files give null for the extra indices: with 3 files and 2
            // titles, the third track has no title.
            return values != null && i < values.length ? values[i] : null;
        }

        /** The playlist; null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // state becomes RUNNING only here, and cancellation is checked again after the copy
            // and shuffle, so a cancel during them returns null and leaves CANCELLED in place.
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.expanderState = expanderState;
            // A copy, so tracks added to the builder later don't appear in this playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            // A SHUFFLE playlist gets its order at build time; a SEQUENTIAL one keeps shuffleOrder
            // null.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON: its fields, its items and the time it was written.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED set from another thread stops the read loop.
         */
        public volatile StoreState state = StoreState.PENDING;
        // When the file was written; 0 when unknown.
        public long timestampMillis;

        // What write() writes, or what read() parsed.
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the file from the app's files. Throws FileNotFoundException when it is absent
         * and IOException when it can't be read or parsed (state FAILED either way). A cancel
         * leaves state CANCELLED and nothing parsed.
         */
        public void read(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try {
                String text;
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check follows each read, so the chunk read when the cancel
                    // arrives is dropped and parsing is skipped below.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // A cancelled read returns without parsing, leaving playlist and timestampMillis
                // as they were.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                timestampMillis = json.optLong("timestamp", 0L);
                playlist = fromJson(json);
            } catch (IOException e) {
                // FileNotFoundException (absent) is rethrown as it is.
                failUnlessCancelled();
                throw e;
            } catch (JSONException | RuntimeException e) {
                failUnlessCancelled();
                throw new IOException("Unreadable playlist " + filename, e);
            }
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /**
         * Keeps CANCELLED visible to the watcher even when the read then fails; the exception is
         * still thrown.
         */
        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = StoreState.FAILED;
            }
        }

        /** Writes the playlist and the time now as UTF-8 JSON. */
        public void write(DataOutputStream out) throws IOException {
            // A store made with the no-argument constructor has nothing to write until read()
            // succeeds.
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            try {
                // timestampMillis is updated before the write, so it changes even if the write
                // then fails.
                timestampMillis = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestampMillis);
                // The stream is neither flushed nor closed here; the caller owns it.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Playlist not writable", e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // orNull writes absent values as JSON null, so every key is present in the file.
            json.put("id", orNull(p.id));
            json.put("name", orNull(p.name));
            json.put("folder", orNull(p.folder));
            json.put("activityClassName", orNull(p.activityClassName));
            json.put("source", orNull(p.source));
            json.put("shuffleMode", orNull(p.shuffleMode));
            json.put("repeatMode", orNull(p.repeatMode));
            json.put("lastAdvanceReason", orNull(p.lastAdvanceReason));
            json.put("expanderState", orNull(p.expanderState));
            // Written only when set; a null entry in the order is stored as -1.
            if (p.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : p.shuffleOrder) {
                    order.put(index != null ? index.intValue() : -1);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            if (p.items != null) {
                for (AudioItem item : p.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", orNull(item.uri));
                    entry.put("title", orNull(item.title));
                    entry.put("description", orNull(item.description));
                    entry.put("type", orNull(item.type));
                    entry.put("artist", orNull(item.artist));
                    entry.put("album", orNull(item.album));
                    entry.put("year", orNull(item.year));
                    items.put(entry);
                }
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.folder = text(json, "folder");
            p.activityClassName = text(json, "activityClassName");
            // Unknown or missing names fall back: source to AUTOMATIC, shuffleMode to SEQUENTIAL,
            // repeatMode to OFF, lastAdvanceReason and expanderState to null.
            p.source = named(PlaylistSource.class, text(json, "source"), PlaylistSource.AUTOMATIC);
            p.shuffleMode = named(ShuffleMode.class, text(json, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = named(RepeatMode.class, text(json, "repeatMode"), RepeatMode.OFF);
            p.lastAdvanceReason = named(AdvanceReason.class, text(json, "lastAdvanceReason"), null);
            p.expanderState = named(PlaylistBuilder.ExpanderState.class, text(json, "expanderState"), null);
            // shuffleOrder is optional; the entries are read as ints, so a -1 written for a null
            // comes back as -1, not null.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<Integer>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // items is required: a file without it throws JSONException, which read() turns into
            // an IOException.
            JSONArray items = json.getJSONArray("items");
            p.items = new ArrayList<AudioItem>(items.length());
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
                        text(entry, "description"), AudioItem.Type.fromName(text(entry, "type")));
                item.artist = text(entry, "artist");
                item.album = text(entry, "album");
                item.year = text(entry, "year");
                p.items.add(item);
            }
            return p;
        }

        private static Object orNull(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for both a missing key and JSON null; other values, numbers included,
            // come back as their string form.
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
            if (name != null) {
                try {
                    // Names are matched exactly as Enum.name() wrote them, case included; an
                    // unknown name gives the fallback.
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    // fall through
                }
            }
            return fallback;
        }
    }
}
