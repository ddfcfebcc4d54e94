/*
 * Checks what the end of a track does under each repeat and shuffle mode, how a recreated screen
 * takes up the service's paused track, and how player errors reach the screen. Every test opens
 * the screen with an empty intent and drives time with advance, so one TRACK_END step ends a 30000
 * ms track.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/** What playback rests on: the end of a track, the shuffled run, reconnection, errors. */
public class PlaybackRulesTest extends PlaybackFixture {
    /**
     * The 30000 ms track length plus 100 ms, so a single advance always passes the end and lets
     * completion run.
     */
    private static final int TRACK_END = 30100;

    @Before
    public void openScreen() throws Exception {
        open(new Intent());
    }

    private String title(int index) {
        return screenPlaylist().getItem(index).title;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
        // With repeat off, the end of row 2 starts row 3, and the end of row 3, the last row,
        // stops the player.
        tapRow(2);
        advance(TRACK_END);
        assertEquals("Playing Downtown Radio", playing());
        advance(TRACK_END);
        assertEquals("Stopped Downtown Radio", playing());

        // With repeat all, the end of the last row wraps around to the first.
        menu(R.id.repeat_mode_all);
        tap(R.id.play);
        advance(TRACK_END);
        assertEquals("Playing Downtown Morning", playing());

        // Repeat single restarts the same track from its start, so the position is back under 1 s.
        menu(R.id.repeat_mode_single);
        advance(TRACK_END);
        assertEquals("Playing Downtown Morning", playing());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void aShuffledRunPlaysTheScreensOrderThenStops() throws Exception {
        menu(R.id.shuffle_mode_on);
        // The screen's shuffle order must be the one the service follows: each end moves one step
        // along it, and with repeat off the last end stops.
        List<Integer> order = screenPlaylist().shuffleOrder;
        tapRow(order.get(0));
        for (int next = 1; next < order.size(); next++) {
            advance(TRACK_END);
            assertEquals("Playing " + title(order.get(next)), playing());
        }
        advance(TRACK_END);
        assertEquals("Stopped " + title(order.get(order.size() - 1)), playing());
    }

    @Test
    public void aRecreatedScreenTakesUpThePausedTrack() throws Exception {
        tapRow(1);
        tap(R.id.pause);
        recreate();
        // assertSame: the new screen shows the service's own playlist object, not an equal one.
        assertSame(service.getPlaylist(), screenPlaylist());
        assertEquals("City Lights", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals("Paused", rowStatus(1));
        tap(R.id.play);
        assertEquals("Playing City Lights", playing());
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void playerErrorsReachTheScreen() throws Exception {
        // Setting row 2's data source throws, so playback never starts and the screen shows the
        // failure.
        ShadowMediaPlayer.addException(source(2), new IOException());
        tapRow(2);
        assertEquals("Stopped Night Drive", playing());
        assertEquals("Unable to play Night Drive", text(R.id.track_title));

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(30000, 0);
        // Row 3 starts normally and then reports a server-died error 5000 ms in.
        failing.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(source(3), failing);
        tapRow(3);
        assertEquals("Playing Downtown Radio", playing());
        advance(5000);
        assertEquals("Stopped Downtown Radio", playing());
        assertEquals("Unable to play Downtown Radio", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    private DataSource source(int index) {
        return DataSource.toDataSource(screenPlaylist().getItemUri(index));
    }
}
