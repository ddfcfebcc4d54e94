/*
 * Exercises the Track info entry of a row's context menu (group 6). Picking it shows a
 * ProgressDialog while a background fetch reads the track's tags, or for the live stream row its
 * server status, and then replaces it with an info dialog. ShadowMediaMetadataRetriever is primed
 * per data source, so each test decides which tags exist or which source throws. launch and
 * rowItem are shared with RingtoneTest. info waits for the dialog that follows the progress one,
 * and sections encodes which of five optional sections show as a string of 0s and 1s.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.media.MediaServer;

/** The row menu's Track info, with the stand-in media server for the remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The dialog's title text separates its parts with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Row 2's source; tags and failures are registered under exactly this string.
     */
    private static final String REMOTE = "http://localhost:8765/media/remote1.ogg";
    private AndroidHost host;
    private ActivityController<Audio443685> controller;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost().registerMedia(30000, 0);
        controller = launch(host);
    }

    /** Launches the screen with the real services and waits for its rows. */
    static ActivityController<Audio443685> launch(AndroidHost host) throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        host.bindable(AudioService.class, pkg + ".audio.action.START", pkg + ".audio.action.PLAY");
        host.bindable(AudioCacheService.class, null);
        ActivityController<Audio443685> screen =
                Robolectric.buildActivity(Audio443685.class).setup();
        // The bundled playlist has four rows, and the tests address rows 0 to 3, so launch waits
        // until all are laid out.
        assertTrue(host.settleUntil(() -> list(screen.get()).getChildCount() == 4, 5000));
        return screen;
    }

    private static RecyclerView list(Audio443685 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses a row: the item of that group in its context menu, or null. */
    static MenuItem rowItem(Audio443685 screen, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu through its registered creator, as a long press would,
        // without opening any UI.
        list(screen).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, or null when the menu lacks it, which
            // RingtoneTest relies on.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks Track info for the row and returns the dialog shown once the fetch is done. */
    private Dialog info(int row) throws Exception {
        assertTrue(controller.get().onContextItemSelected(rowItem(controller.get(), row, 6)));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The info dialog replaces the progress one; waiting until the latest dialog differs marks
        // the end of the fetch.
        assertTrue(host.settleUntil(() -> ShadowDialog.getLatestDialog() != progress, 5000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Which sections show, in order: artist, album, year, shoutcast, description. */
    private static String sections(Dialog dialog) {
        int[][] ids = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        StringBuilder shown = new StringBuilder();
        for (int[] section : ids) {
            int visible = 0;
            for (int id : section) {
                // A section counts as shown only through its heading, separator line and text all
                // being visible.
                visible += dialog.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
            }
            // A half-visible section would be a layout error, so only all or none is allowed.
            assertTrue(visible == 0 || visible == 3);
            // For example, "00011" means only the shoutcast and description sections show.
            shown.append(visible == 3 ? '1' : '0');
        }
        return shown.toString();
    }

    @Test
    public void bundledTrackShowsItsTagsAndComesBackAfterRotation() throws Exception {
        // Maps each asset descriptor to "fd@" plus its offset, so the key built below from the
        // test's own openFd matches what the screen passes to the retriever.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        DataSource asset;
        try (AssetFileDescriptor track = controller.get().getAssets().openFd("track1.ogg")) {
            asset = DataSource.toDataSource("fd@" + track.getStartOffset());
        }
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "The Band");
        Dialog dialog = info(0);
        // The row title, a blank line, then "artist - title" built from the tags.
        assertEquals("Downtown Morning" + NL + NL + "The Band - Sunrise",
                text(dialog, R.id.title_text));
        // The dot in the pattern lets the shoutcast section go either way; artist, album and year
        // stay hidden because the tags appear in the title text.
        assertTrue(sections(dialog).matches("000.1"));
        assertEquals("A short bundled track.", text(dialog, R.id.description_text));

        // Robolectric's ShadowActivity keeps its dialogs apart from the framework's managed ones,
        // so it neither saves nor restores them: show the saved one again as Android does.
        int shown = shadowOf(controller.get()).getLastShownDialogId();
        // Recreating drops every dialog, so the last shown id is reshown by hand on the new
        // activity.
        controller.recreate();
        controller.get().showDialog(shown);
        Dialog restored = ShadowDialog.getLatestDialog();
        // A new dialog instance must show the same title and sections.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals(text(dialog, R.id.title_text), text(restored, R.id.title_text));
        assertEquals(sections(dialog), sections(restored));
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_ALBUM, "Roads");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, METADATA_KEY_YEAR, "2019");
        Dialog dialog = info(2);
        // Album and year follow the title each on its own line, joined by "\n" rather than NL.
        assertEquals("Night Drive" + NL + NL + "Roads\n2019", text(dialog, R.id.title_text));
        assertTrue(sections(dialog).matches("000.1"));
    }

    @Test
    public void showsLiveStreamStatusFromItsServer() throws Exception {
        MediaServer server = MediaServer.start(new File("stubs/mediaserver.properties"));
        Dialog dialog;
        try {
            dialog = info(3);
        } finally {
            // Stopped in finally so a failed fetch cannot leave the server running.
            server.stop();
        }
        assertEquals("Downtown Radio" + NL + NL + "live stream", text(dialog, R.id.title_text));
        // Five status lines built from the server's reply.
        assertEquals("Stream is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0"
                + NL + "Maximum listeners: 32" + NL + "Bitrate: 16 kbps",
                text(dialog, R.id.shoutcast_text));
        // A stream has no tags, so only its status and description sections show.
        assertEquals("00011", sections(dialog));
    }

    @Test
    public void failingSourceShowsTitleAndDescriptionOnly() throws Exception {
        // Reading row 2's source now throws, so the dialog must fall back to what the playlist
        // itself holds.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE),
                new IllegalArgumentException("unreadable"));
        Dialog dialog = info(2);
        // Without tags the title stands alone, with no blank line added.
        assertEquals("Night Drive", text(dialog, R.id.title_text));
        assertEquals("00001", sections(dialog));
        assertEquals("A track to stream or keep offline.", text(dialog, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogShowsNoInfo() throws Exception {
        // The fetch waits until the dialog is cancelled, then runs.
        List<Runnable> fetches = new ArrayList<>();
        // Queues the fetch instead of running it, so the cancel happens before the fetch starts.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        controller.get().onContextItemSelected(rowItem(controller.get(), 3, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle(100);
        fetches.forEach(Runnable::run);
        host.settle(500);
        // Once cancelled, the finished fetch must show nothing, so the progress dialog remains the
        // latest.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void parsesStatusLines() {
        // Traced: 3 is current listeners, 1 stream status, 5 peak, 32 maximum, 2 unique, 128
        // bitrate; everything after the sixth comma is the song title, commas kept and "&amp;"
        // decoded to "&".
        DownloadResult result = MetadataFetchTask.parse(
                "<html><body>3,1,5,32,2,128,Song, with &amp; comma</body></html>");
        assertEquals("3 1 5 32 2 128 Song, with & comma", result.currentListeners + " "
                + result.streamStatus + " " + result.peakListeners + " " + result.maxListeners + " "
                + result.uniqueListeners + " " + result.bitrate + " " + result.getSongTitle());
        // An empty string, an empty body, only six fields, or a non-number where a count belongs
        // all yield the very same empty() instance.
        for (String bad : new String[]{"", "<html></html>", "1,1,1,32,1,128", "a,1,1,32,1,128,x"}) {
            assertSame(bad, DownloadResult.empty(), MetadataFetchTask.parse(bad));
        }
    }
}
