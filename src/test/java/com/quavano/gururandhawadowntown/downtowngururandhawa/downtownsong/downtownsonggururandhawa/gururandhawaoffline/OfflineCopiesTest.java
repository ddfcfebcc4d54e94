/*
 * Checks the offline-copy items in the remote track's row menu and the cache registry behind them,
 * against a local media server started from stub settings. Before each test, external storage
 * reads as mounted, the in-memory registry is cleared and an old per-screen cache file holding OLD
 * is written. The screen is then launched with fresh AudioService and AudioCacheService instances,
 * and the test waits until four rows show, the service uses audio_cache.dat and the old file is
 * gone. Menu choices are made by building a row's context menu and selecting the item of one
 * group, and settle then runs the host until a condition holds. A new process is imitated by
 * destroying the activity, clearing the registry and launching again.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import standin.media.MediaServer;

/** Offline copies from the row menu of the remote track, and the cache rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCopiesTest {
    /**
     * Index of the only row whose context menu holds the offline items; rows 0, 1 and 3 must not
     * show them.
     */
    private static final int REMOTE_ROW = 2;
    /**
     * The key under which the cache tracks the remote track and its downloaded copy.
     */
    private static final String URI = "http://localhost:8765/media/remote1.ogg";
    private static final String REGISTRY = "audio_cache.dat";
    /**
     * Name of the per-screen cache file; open() waits until it no longer exists, which marks its
     * entries as merged into REGISTRY.
     */
    private static final String OWN = "Audio443685_cache.dat";
    /**
     * A key held only by the old own file, so finding it in the registry proves the merge
     * happened.
     */
    private static final String OLD = "http://localhost:8765/media/old.ogg";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaServer> servers = new ArrayList<>();
    private AndroidHost host;
    private ActivityController<Audio443685> screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap(REGISTRY, null); // a new process: no registry in memory
        servers.add(MediaServer.start(new File("stubs/mediaserver.properties")));
        // The file is written before open(), so the first launch finds something to merge.
        writeOwn(OLD);
        open();
    }

    /** The screen's own cache file, from before it shared audio_cache.dat. */
    private void writeOwn(String key) throws Exception {
        // A fresh map with one STOPPED entry, saved in the app's private files under the given
        // name.
        AudioCacheMap own = new AudioCacheMap(null);
        own.setState(key, CacheItem.State.STOPPED);
        own.writeFile(app, OWN);
    }

    @After
    public void tearDown() {
        // screen stays null only if launch() never ran; the activity is taken through pause, stop
        // and destroy before the media servers are stopped.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (MediaServer server : servers) {
            server.stop();
        }
    }

    /** Starts the screen with new service instances; waits for its cache registry. */
    private void open() throws Exception {
        launch();
        // All three must hold together: four rows mean the playlist is shown, currentFile shows
        // the service switched to the shared registry, and the missing OWN file shows its merge
        // has finished.
        settle(() -> list().getChildCount() == 4 && REGISTRY.equals(cache.currentFile)
                && AudioCacheService.isNotFound(app, OWN));
    }

    private void launch() {
        String pkg = app.getPackageName();
        host = new AndroidHost().registerMedia(30000, 0);
        host.bindable(AudioService.class, pkg + ".audio.action.START", pkg + ".audio.action.PLAY");
        // Keeps the bound cache service so that tests read its state directly; every launch
        // replaces it with a new instance.
        cache = host.bindable(AudioCacheService.class, null);
        screen = Robolectric.buildActivity(Audio443685.class, new Intent(app, Audio443685.class))
                .setup();
    }

    private void settle(Callable<Boolean> condition) throws Exception {
        // Fails the test if the condition is still false once 8000 ms have run.
        assertTrue(host.settleUntil(condition, 8000));
    }

    private RecyclerView list() {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** The groups of a row's context menu, as a long press builds it. */
    private List<Integer> rowMenu(int row, int pick) {
        // Builds the row's context menu the way a long press would and collects every item's group
        // id in menu order; each item whose group equals pick is also selected, and the screen
        // must report it handled. Passing -1 only lists the groups.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        list().getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
            if (item.getGroupId() == pick) {
                assertTrue(screen.get().onContextItemSelected(item));
            }
        }
        return groups;
    }

    private void pick(int group) {
        // Fails unless the remote row's menu offers the group, so a missing item cannot pass
        // without notice.
        assertTrue(rowMenu(REMOTE_ROW, group).contains(group));
    }

    private void downloaded() throws Exception {
        // The && checks containsFile first, so getItem is read only once the URI is in the cache.
        settle(() -> cache.containsFile(URI)
                && cache.getItem(URI).state == CacheItem.State.DOWNLOADED);
    }

    private Notification progressNotification() {
        // The download notification posted under R.id.audio_download_notification, or null once it
        // has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private File copy() {
        // Where the cache keeps, or would keep, the copy of URI; the file may not exist.
        return new File(cache.getPath(URI));
    }

    @Test
    public void rowMenuOffersOfflineCopiesForTheRemoteTrackOnly() {
        // The groups the tests below use: 11 comes before a download followed by playback, 12
        // before a download, 13 before a cancel and 19 before a delete.
        List<Integer> offline = Arrays.asList(11, 12, 13, 19);
        assertTrue(rowMenu(REMOTE_ROW, -1).containsAll(offline));
        for (int row : new int[] {0, 1, 3}) {
            List<Integer> groups = rowMenu(row, -1);
            // Only offline groups remain after retainAll, so any that are left mean this row
            // offers an offline item.
            groups.retainAll(offline);
            assertTrue("row " + row + ": " + groups, groups.isEmpty());
        }
    }

    @Test
    public void downloadShowsProgressThenDeleteRemovesTheCopy() throws Exception {
        // An array element, so that the anonymous receiver can overwrite it; it holds the
        // notification as the last progress broadcast left it, because the notification itself is
        // cancelled once the download ends.
        final Notification[] shown = new Notification[1]; // as each progress report leaves it
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = progressNotification();
            }
        };
        // The filter lists CATEGORY_DEFAULT so that it also matches a broadcast that names that
        // category.
        IntentFilter filter = new IntentFilter(AudioCacheService.DOWNLOADER_BROADCAST_PREFIX + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, filter);

        pick(12);
        downloaded();
        File expected = new File("stubs/media/remote1.ogg");
        // The copy must sit directly in the cache map's directory and have exactly as many bytes
        // as the stub file.
        assertEquals(new File(cache.cacheMap.getDirectory()), copy().getParentFile());
        assertEquals(expected.length(), copy().length());
        assertEquals("remote1.ogg", shown[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The progress maximum equals the stub file's length, so progress is counted in bytes.
        assertEquals(expected.length(), shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification must be gone once the download has ended.
        settle(() -> progressNotification() == null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(watcher);

        pick(19);
        // Delete must remove both the file on disk and the registry entry.
        settle(() -> !copy().exists() && !cache.containsFile(URI));
    }

    @Test
    public void registrySavedWhenDownloadsEndLoadedNextTimeWithOwnFileMergedOnce() throws Exception {
        // OLD came only from the own file, so its STOPPED state here proves the first launch
        // merged it.
        assertEquals(CacheItem.State.STOPPED, cache.getItem(OLD).state);
        assertFalse(app.getFileStreamPath(OWN).exists());

        pick(12);
        downloaded();
        // The registry is written once the downloads end, so the test waits for the file before
        // reading it.
        settle(() -> app.getFileStreamPath(REGISTRY).exists());
        AudioCacheMap saved = AudioCacheMap.readFile(app, REGISTRY);
        assertTrue(saved.containsFile(URI));
        assertTrue(saved.isTracked(OLD));

        screen.pause().stop().destroy();
        AudioCacheService.registerMap(REGISTRY, null);
        // A new own file with a different key: if the merge ran again, OLD2 would turn up in the
        // registry.
        writeOwn(OLD + "2");
        open(); // a new process
        settle(() -> cache.containsFile(URI) && cache.isTracked(OLD));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(URI).state);
        // No condition marks a second merge, so the host runs 500 ms to give one the chance to
        // show before the check.
        host.settle(500);
        assertFalse(cache.isTracked(OLD + "2")); // merged once only
        // The registry already exists, so this own file is left in place rather than merged and
        // removed.
        assertTrue(app.getFileStreamPath(OWN).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheCopyAndRestartRewinds() throws Exception {
        // The player bound by the host; getCurrentPosition follows the shadow looper's clock.
        AudioService player = host.service(AudioService.class);
        pick(11);
        downloaded();
        settle(player::isPlaying);
        assertEquals(URI, player.getCurrentItem().uri);
        // Not streaming means the player reads the downloaded copy rather than the URI.
        assertFalse(player.isStreaming());

        // Moves the main looper's clock forward 3 s so the position passes 3000 ms; setProgress
        // stores that position so the restart below has non-zero progress to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        cache.setProgress(URI, player.getCurrentPosition());
        assertTrue(player.getCurrentPosition() >= 3000);
        // After group 18 is picked, both the player's position (under 1000 ms) and the stored
        // progress (0) must be back at the start.
        pick(18);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, cache.getItem(URI).progress);
    }

    @Test
    public void downloadAndPlayOfACopyAlreadyTherePlaysIt() throws Exception {
        final List<DataSource> played = new ArrayList<>();
        // Records every data source handed to a MediaPlayer and still gives each 30000 ms; a list
        // holding only the copy's path proves the remote URI was never opened.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(30000, 0);
        });
        pick(12);
        downloaded();
        pick(11);
        settle(host.service(AudioService.class)::isPlaying);
        assertEquals(Arrays.asList(DataSource.toDataSource(copy().getPath())), played);
    }

    @Test
    public void cancelDropsTheQueuedDownload() throws Exception {
        pick(12);
        // Cancel is picked at once, before any settling, so the download is dropped while still
        // queued.
        pick(13);
        settle(() -> cache.getItem(URI).state == CacheItem.State.CANCELLED
                && progressNotification() == null);
        assertFalse(copy().exists());
        // Neither the final file nor its partial file with TEMP_SUFFIX may be left.
        assertFalse(new File(copy() + FileDownloader.TEMP_SUFFIX).exists());
    }

    private void network(boolean connected) {
        // Sets the shadow's active network to a connected Wi-Fi NetworkInfo, or to null so the
        // device reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void offlineRefusesADownloadAndLeavesNoneActive() throws Exception {
        network(false);
        pick(12);
        // Nothing should happen here, so there is no condition to wait for, and the host just runs
        // 300 ms.
        host.settle(300);
        // While offline, the request is refused before it is tracked and before any progress
        // notification is shown.
        assertFalse(cache.isTracked(URI));
        assertNull(progressNotification());

        final List<String> errors = new ArrayList<>();
        BroadcastReceiver watcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
            }
        };
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(watcher, filter);
        network(true);
        pick(12); // queued, then the network goes before the downloader runs
        network(false);
        settle(() -> cache.getItem(URI).state == CacheItem.State.ERROR);
        // Exactly one error broadcast must arrive, and its EXTRA_FILE extra holds the offline
        // message string.
        assertEquals(Arrays.asList(app.getString(R.string.download_error_offline)), errors);

        network(true);
        pick(12);
        // With the network back, a retry must still succeed, so the earlier ERROR entry does not
        // block a new download.
        downloaded();
        // The saved registry and the missing notification show that no download is still counted
        // as active.
        settle(() -> app.getFileStreamPath(REGISTRY).exists() && progressNotification() == null);
    }

    @Test
    public void fileDeletedBehindTheCacheIsReconciledOnTheNextConnection() throws Exception {
        pick(12);
        downloaded();
        // Deletes the copy without telling the cache; the recreated screen connects again, and the
        // service must then drop the stale entry.
        assertTrue(copy().delete());
        screen.recreate();
        settle(() -> !cache.containsFile(URI));
    }

    /**
     * Drains the shadow's queue of started-service intents and returns them in the order they were
     * started.
     */
    private List<Intent> takeStartedServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void registryLoadedAfterThePlaylistIsReconciled() throws Exception {
        pick(12);
        downloaded();
        settle(() -> app.getFileStreamPath(REGISTRY).exists()
                && AudioCacheMap.readFile(app, REGISTRY).containsFile(URI));
        assertTrue(copy().delete());
        screen.pause().stop().destroy();
        new AndroidHost(); // the old process ends: what it had not started yet never runs
        // Throws away whatever the old process had queued, so none of it runs in the new one.
        takeStartedServices();
        AudioCacheService.registerMap(REGISTRY, null);
        launch(); // a new process whose registry loader starts only once the rows show
        Intent loader = null;
        // The AudioCacheLoader start is held back and every other queued service is started, so
        // the rows can show before the registry loads.
        for (Intent each : takeStartedServices()) {
            if (each.getComponent() != null && AudioCacheLoader.class.getName()
                    .equals(each.getComponent().getClassName())) {
                loader = each;
            } else {
                app.startService(each);
            }
        }
        settle(() -> list().getChildCount() == 4);
        // Before the loader runs, the cache knows nothing of URI.
        assertFalse(cache.isTracked(URI));
        app.startService(loader);
        // Once loaded, URI is tracked again but not cached, because its file was deleted before
        // the restart.
        settle(() -> cache.isTracked(URI) && !cache.getItem(URI).cached);
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // Serves one HTML page from a temporary folder; the port is set to 0 in the settings and
        // the real one is read back through port().
        File folder = temp.newFolder();
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes("UTF-8"));
        Properties settings = new Properties();
        settings.setProperty("port", "0");
        settings.setProperty("folder", folder.getPath());
        MediaServer html = MediaServer.start(settings);
        servers.add(html);
        String url = "http://localhost:" + html.port() + "/media/page.html";

        // download() accepts the URL, so the refusal must come from the answer itself: the item
        // ends in ERROR with no file and no registry entry.
        assertTrue(cache.download(url));
        settle(() -> cache.getItem(url).state == CacheItem.State.ERROR);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(cache.containsFile(url));
    }

    @Test
    public void resultForAnotherCacheFileGoesToTheUpdater() throws Exception {
        pick(12);
        cache.setCurrentFile("other.dat", false); // the registry switched while downloading
        settle(() -> app.getFileStreamPath(REGISTRY).exists() && progressNotification() == null);
        // The finished download must land in the REGISTRY map that findMap returns and in its
        // file, not in the map now current.
        assertTrue(AudioCacheMap.readFile(app, REGISTRY).containsFile(URI));
        assertTrue(AudioCacheService.findMap(REGISTRY).containsFile(URI));
        assertFalse(cache.isTracked(URI));
    }
}
