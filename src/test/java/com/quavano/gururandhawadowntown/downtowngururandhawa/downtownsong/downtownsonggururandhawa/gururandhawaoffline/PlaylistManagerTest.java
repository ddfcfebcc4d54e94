/*
 * Drives Audio443685_PlaylistManager by calling onHandleIntent directly and checks what it
 * reports. setUp builds the service and registers a receiver on its LocalBroadcastManager. The
 * receiver turns each manager broadcast into a short "ACTION STATUS" string. handle clears that
 * list, runs one intent on the test thread, then idles the main looper so the queued local
 * broadcasts arrive before the list is read. Each test therefore sees only the events of its own
 * intent, and compares them with the status the manager keeps, read back through readStatus.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685_PlaylistManager.*;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The manager's rules the screen rests on, driven with its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Filled by the receiver from record and cleared by handle before every intent, so it holds
     * one intent's broadcasts at a time.
     */
    private final List<String> events = new ArrayList<>();
    private BroadcastReceiver recorder;
    private Audio443685_PlaylistManager manager;

    /** Records each manager broadcast as "ACTION STATUS" (STATUS when the broadcast has one). */
    static BroadcastReceiver record(Context context, final List<String> events) {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; any other broadcast the manager sends never
        // reaches the list.
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries no categories still matches a filter that lists one, so this line
        // does not narrow what is recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(EXTRA_STATUS);
                String action = intent.getAction();
                // Keeps only the text after the last dot: an action ending in
                // ".PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes "PLAYLIST_NOT_LOADED
                // NOT_FOUND". An action with no dot is kept whole, because lastIndexOf gives -1
                // and substring then starts at 0.
                events.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        };
        // Registered on the given context's instance; tearDown must unregister it through the same
        // manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    @Before
    public void setUp() {
        // create() runs onCreate only; the tests then call onHandleIntent themselves, so the work
        // runs synchronously on the test thread.
        manager = Robolectric.buildService(Audio443685_PlaylistManager.class).create().get();
        recorder = record(manager, events);
    }

    @After
    public void tearDown() {
        // Without this the receiver would outlive the test and keep writing into a list that is no
        // longer checked.
        LocalBroadcastManager.getInstance(manager).unregisterReceiver(recorder);
    }

    private List<String> handle(String action, String filename) {
        events.clear();
        manager.onHandleIntent(new Intent(action).putExtra(EXTRA_FILENAME, filename));
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // events until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    private void write(String filename, String text) throws Exception {
        // Writes into the service's private files, where the load is expected to find the file by
        // the name passed in EXTRA_FILENAME.
        try (FileOutputStream out = manager.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // A well-formed playlist whose timestamp the test expects the manager to report as STALE.
        write("old.json", "{\"id\":\"p\",\"items\":[],\"timestamp\":1000}");
        write("bad.json", "not a playlist");
        // Each pair is a file name and its expected status; none.json is never written, so it must
        // come back NOT_FOUND.
        for (String[] c : new String[][] {{"old.json", "STALE"}, {"none.json", "NOT_FOUND"},
                {"bad.json", "ERROR_LOADING"}}) {
            assertEquals(singletonList("PLAYLIST_NOT_LOADED " + c[1]), handle(ACTION_LOAD, c[0]));
            // The persisted status must match the broadcast one; valueOf maps the string back to
            // the enum.
            assertEquals(PlaylistStatus.valueOf(c[1]), readStatus(manager));
        }
    }

    @Test
    public void anExpandedPlaylistReachesTheServiceWaitingToPlayIt() throws Exception {
        AudioService service =
                new AndroidHost().registerMedia(30000, 0).service(AudioService.class);
        // A play request for a playlist the service does not hold yet waits for it.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "p")
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // The current playlist has the id the waiting play request named, but no tracks until the
        // expand fills it.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "P").build());
        manager.onHandleIntent(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio443685_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio443685_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio443685_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio443685_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        // The service asked for track index 1, so its now-playing text must be the second title
        // once the expanded playlist reaches it.
        assertEquals(manager.getResources().getStringArray(R.array.Audio443685_track_titles)[1],
                service.getNowPlayingText());
    }

    @Test
    public void saveWithoutPlaylistIsAnError() {
        // With no current playlist, a save has nothing to write.
        setCurrentPlaylist(null);
        // The failure comes as BROADCAST_ERROR with status ERROR_SAVING, not as a not-loaded
        // broadcast.
        assertEquals(singletonList("ERROR ERROR_SAVING"), handle(ACTION_SAVE, "saved.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(manager));
    }
}
