/*
 * Runs the Audio443685 activity as a user launches it. AudioService and AudioCacheService are made
 * bindable through AndroidHost, and every playlist-manager broadcast is recorded with
 * PlaylistManagerTest.record. start clears the record, sets up the activity and waits for
 * PLAYLIST_SAVED, because the rows settle only after the manager's load, or expand and save.
 * Helpers read row titles, view texts and toolbar items. The tests cover first start against
 * restart, jumping to the current track, the refresh spinner, and how AspectRatioImageView
 * measures against its reference view.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The screen as a user meets it, with the real services through AndroidHost. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * Registered on the application context in setUp, so it collects broadcasts across both
     * activities a test may start.
     */
    private final List<String> events = new ArrayList<>();
    private BroadcastReceiver recorder;
    private AndroidHost host;
    private ActivityController<Audio443685> controller;
    private Audio443685 activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost().registerMedia(30000, 0);
        host.bindable(AudioService.class, pkg + ".audio.action.START", pkg + ".audio.action.PLAY");
        host.bindable(AudioCacheService.class, null);
        // Recording starts before any activity exists, so the first start's NOT_FOUND broadcast is
        // not missed.
        recorder = PlaylistManagerTest.record(app, events);
    }

    @After
    public void tearDown() {
        // Null when a test never started the screen, as in the image-measuring test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Launches the screen and waits until the manager has saved its playlist. */
    private void start() throws Exception {
        events.clear();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio443685.class);
        // setup() takes the activity through create, start, resume and visible, which starts the
        // manager work the test then waits on.
        controller = Robolectric.buildActivity(Audio443685.class, launch).setup();
        activity = controller.get();
        // Fails if no save is broadcast within the 5000 limit.
        assertTrue(host.settleUntil(() -> events.contains("PLAYLIST_SAVED"), 5000));
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only laid-out children, so this lists the rows on screen, not the
        // whole adapter; the Track 19 test depends on that.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private List<String> titles() {
        return asList(app.getResources().getStringArray(R.array.Audio443685_track_titles));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void firstStartExpandsAndSavesTheNextLoads() throws Exception {
        start();
        View screen = activity.getWindow().getDecorView();
        // With no saved file, the first start must load, fail with NOT_FOUND, expand from
        // resources and then save, in that order.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                events);
        assertTrue(new File(app.getFilesDir(), "Audio443685_playlist.json").isFile());
        assertEquals(app.getString(R.string.Audio443685_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(titles(), rows());
        // Nothing has played yet, so the player area shows the no-track text and a zero time.
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));

        // Tearing down stops the activity, which starts a save; events is cleared first so the
        // wait below sees only that save.
        controller.pause().stop().destroy();
        events.clear();
        // onStop saves the playlist: let that save end before the next start.
        assertTrue(host.settleUntil(() -> events.contains("PLAYLIST_SAVED"), 5000));
        start();
        // The second start finds the saved file, so its first broadcast is a load rather than
        // NOT_FOUND.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertEquals(titles(), rows());
    }

    @Test
    public void gotoCurrentTrackToastsWithoutOneElseScrollsToIt() throws Exception {
        // Twenty rows of the same asset, so the last row cannot be on screen at the start.
        String[] files = new String[20];
        String[] names = new String[20];
        for (int i = 0; i < 20; i++) {
            files[i] = "track1.ogg";
            names[i] = "Track " + i;
        }
        // Uses the playlist id and file name the screen loads from, so start shows these twenty
        // rows instead of expanding.
        Playlist saved = new Playlist.PlaylistBuilder("Audio443685/playlist_869200_681005_443685",
                "Twenty").addTracks(files, names, null, null).build();
        try (DataOutputStream out = new DataOutputStream(
                app.openFileOutput("Audio443685_playlist.json", 0))) {
            new Playlist.PlaylistStore(saved).write(out);
        }
        start();
        // No track has been picked yet, so the screen toasts instead of scrolling.
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Cleared so that shownToastCount below counts only toasts after this point.
        ShadowToast.reset();
        // Picking the last row makes it current without bringing it into view.
        activity.onItemClick(19);
        host.settle(100);
        assertFalse(rows().contains("Track 19"));
        activity.onOptionsItemSelected(menuItem(R.id.goto_current_track));
        // The scroll is posted, so the looper must run before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows().contains("Track 19"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refreshExpandsAndSavesAndStopsTheSpinner() throws Exception {
        start();
        MenuItem refresh = menuItem(R.id.refresh);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // Kept to prove below that the refresh hands the adapter a new playlist object.
        Playlist before = adapter.playlist;
        events.clear();
        activity.onOptionsItemSelected(refresh);
        // The spinner is the refresh item's expanded action view.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.settleUntil(() -> events.contains("PLAYLIST_SAVED"), 5000));
        // A refresh expands from resources and saves without loading first.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, adapter.playlist);
        assertEquals(titles(), rows());

        activity.onOptionsItemSelected(refresh);
        // An error broadcast must also collapse the spinner, or it would spin forever after a
        // failed expand.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio443685_PlaylistManager.BROADCAST_ERROR).putExtra(
                        Audio443685_PlaylistManager.EXTRA_STATUS, "ERROR_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawableCappedByTheReference() {
        // Both sides adjust, the width is capped at 0.5 of the view with id recycler, and the cap
        // applies only while that view is an ancestor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectAdjust, "width|height")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectReferenceView, "@id/recycler").build();
        AspectRatioImageView image = new AspectRatioImageView(app, attrs);
        ShapeDrawable picture = new ShapeDrawable();
        // A 200 by 100 drawable, so the height is always half the width.
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        image.setImageDrawable(picture);
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(app);
        inner.addView(image);
        reference.addView(inner);
        // A live activity gives the views a window to be measured in.
        Activity window = Robolectric.buildActivity(Activity.class).setup().get();
        window.setContentView(reference, new LayoutParams(400, 400));
        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        reference.measure(exactly400, exactly400);
        // 400 wide without the cap; half the reference's 400 gives 200, the height following.
        assertEquals(asList(200, 100), asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
        reference.setId(View.NO_ID); // no ancestor is the reference now: no cap
        // Clears the cached measurement so that the next measure reflects the removed reference.
        image.requestLayout();
        reference.measure(exactly400, exactly400);
        // Uncapped, the image takes the full 400 width, and the 2:1 drawable gives it 200 height.
        assertEquals(asList(400, 200), asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
        // An unspecified height, as in a scrolling list, limits nothing: the width decides.
        image.measure(exactly400, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(asList(400, 200), asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
    }
}
