/*
 * Shared setup for the playback tests. Before each test, AudioService and AudioCacheService are
 * made bindable on a fresh AndroidHost with 30000 ms media, and the AudioService instance is kept
 * so tests can read the player directly. Subclasses then call open with a launch intent; it builds
 * the activity, waits up to 5 s for the four rows and settles for 100 ms. Every tap, menu choice
 * and clock advance also settles afterwards, so assertions see the screen after the app has
 * reacted. The view helpers read from the current screen, which recreate replaces.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The screen over the real AudioService; every data source plays 30 s. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaybackFixture {
    /**
     * The service's START and PLAY actions are named under this package.
     */
    static final String PKG = PlaybackFixture.class.getPackage().getName();
    AndroidHost host;
    AudioService service;
    ActivityController<Audio443685> controller;
    Audio443685 screen;

    @Before
    public void startHost() {
        host = new AndroidHost().registerMedia(30000, 0);
        service = host.bindable(AudioService.class, PKG + ".audio.action.START",
                PKG + ".audio.action.PLAY");
        host.bindable(AudioCacheService.class, null);
    }

    /** Launches the screen and waits for its four rows. */
    void open(Intent launch) throws Exception {
        // setup() takes the activity through create, start and resume before the wait for rows.
        controller = Robolectric.buildActivity(Audio443685.class, launch).setup();
        awaitRows();
    }

    /** Rotates the screen: a new one takes over. */
    void recreate() throws Exception {
        controller.recreate();
        awaitRows();
    }

    private void awaitRows() throws Exception {
        screen = controller.get();
        // screen is reassigned first, because list() reads from it; after a recreate, the old
        // activity's views would no longer be the ones shown.
        assertTrue(host.settleUntil(() -> list().getChildCount() == 4, 5000));
        settle();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    Playlist screenPlaylist() {
        return ((PlaylistAdapter) list().getAdapter()).playlist;
    }

    void settle() throws Exception {
        host.settle(100);
    }

    /** Lets the media clock run. */
    void advance(long millis) throws Exception {
        // Runs the main looper's clock forward and fires the callbacks that fall due, such as a
        // track's end and the screen's timed updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    void tap(int viewId) throws Exception {
        screen.findViewById(viewId).performClick();
        settle();
    }

    void tapRow(int row) throws Exception {
        list().getChildAt(row).performClick();
        settle();
    }

    Menu optionsMenu() {
        // The menu is prepared before it is returned, so its checked items reflect the current
        // shuffle and repeat modes.
        Menu menu = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void menu(int itemId) throws Exception {
        screen.onOptionsItemSelected(optionsMenu().findItem(itemId));
        settle();
    }

    /** Picks the row menu's item of that group, the menu a long press would show. */
    void rowMenu(int row, int group) throws Exception {
        // TrackInfoTest.rowItem supplies the item of that group from the row's context menu.
        screen.onContextItemSelected(TrackInfoTest.rowItem(screen, row, group));
        settle();
    }

    String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    boolean shown(int viewId) {
        return screen.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    String rowStatus(int row) {
        TextView status = (TextView) list().getChildAt(row).findViewById(R.id.row_status);
        // A hidden status reads as an empty string, so an idle row gives "".
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    String playing() {
        AudioItem item = service.getCurrentItem();
        // Reads as the state followed by the title, for example "Playing City Lights", or "Stopped
        // null" when there is no current item.
        return service.getPlayerState() + " " + (item != null ? item.title : null);
    }
}
