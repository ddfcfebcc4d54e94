/*
 * Drives the screen's controls against the real AudioService. Each test checks the service state
 * through playing() and what the screen shows: the title, both times, the seek bar, the play and
 * pause buttons, the row status, toasts and the shared text. Each test opens the screen itself, so
 * the launch-extra test can pass its own intent; the fixture settles after every action.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Playback from the screen: play, pause, stop, previous/next, seek, shuffle, repeat, share,
 * auto-play and the row menu's play, pause and stop.
 */
public class PlaybackTest extends PlaybackFixture {

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open(new Intent());
        tapRow(1);
        assertEquals("Playing City Lights", playing());
        assertEquals("City Lights", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Playing", rowStatus(1));
        // Only the playing row shows a status.
        assertEquals("", rowStatus(0));
    }

    @Test
    public void pauseBlinksTheTimeThenPlayResumesAndStopEnds() throws Exception {
        open(new Intent());
        tapRow(0);
        tap(R.id.pause);
        assertEquals("Paused Downtown Morning", playing());
        assertTrue(shown(R.id.play));
        assertEquals("Paused", rowStatus(0));
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        advance(500);
        assertFalse(shown(R.id.time_current));
        advance(500);
        assertTrue(shown(R.id.time_current));

        tap(R.id.play);
        assertEquals("Playing Downtown Morning", playing());
        advance(500);
        assertTrue(shown(R.id.time_current));
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertEquals("Stopped Downtown Morning", playing());
        assertTrue(shown(R.id.play));
        assertEquals("", rowStatus(0));
        // Stop resets the shown time to 0:00 and clears the row's status.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveTheSelectionOrThePlayer() throws Exception {
        open(new Intent());
        // With nothing playing, next only moves the selection: two taps select row 1 without
        // starting it, so the player has no current item until play starts City Lights.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals("Stopped null", playing());
        tap(R.id.play);
        assertEquals("Playing City Lights", playing());
        tap(R.id.next);
        assertEquals("Playing Night Drive", playing());
        // Three taps on previous from row 2 go to row 1, then row 0, then wrap around to row 3.
        tap(R.id.prev);
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals("Playing Downtown Radio", playing());
        assertEquals("Downtown Radio", text(R.id.track_title));
    }

    @Test
    public void theSeekBarSeeksAndTheTimeFollowsEverySecond() throws Exception {
        open(new Intent());
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener the way a user drag would (fromUser true) with 15000 ms; the service
        // seeks there, and the time reads 0:15.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        settle();
        assertEquals(15000, service.getCurrentPosition());
        assertEquals("0:15", text(R.id.time_current));
        advance(1000);
        int second = seekBar.getProgress();
        assertTrue(second > 15000);
        assertEquals(TimeFormatter.format(second), text(R.id.time_current));
        advance(1000);
        // Each one-second tick moves the bar by about 1000 ms; the 50 ms tolerance covers the
        // clock's steps.
        assertEquals(second + 1000, seekBar.getProgress(), 50);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleIsSetByButtonAndMenuSavedAndShared() throws Exception {
        open(new Intent());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The service must use the same shuffle order the screen shows.
        assertEquals(screenPlaylist().shuffleOrder, service.getPlaylist().shuffleOrder);

        // After a recreate, the menu must still show the saved shuffle mode as checked.
        recreate();
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void repeatCyclesByButtonAndIsSetByMenu() throws Exception {
        open(new Intent());
        // Starting from OFF, each tap on the repeat button moves to ONE_TRACK, then ALL_TRACKS,
        // then back to OFF, with a toast each time.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatPlaysTheCurrentTrackOrTheScreen() throws Exception {
        open(new Intent());
        menu(R.id.share);
        // With nothing selected, the screen's own title is shared.
        assertEquals("Listening to Downtown Songs", sharedText());
        tap(R.id.next);
        menu(R.id.share);
        // A selected but stopped track is shared by its title alone; a playing track adds its URI,
        // and the row menu's group 4 shares that row's track with its address.
        assertEquals("Listening to Downtown Morning", sharedText());
        tapRow(2);
        menu(R.id.share);
        assertEquals("Listening to Night Drive http://localhost:8765/media/remote1.ogg", sharedText());
        rowMenu(3, 4);
        assertEquals("Listening to Downtown Radio http://localhost:8765/live", sharedText());
    }

    private String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theLaunchExtraPlaysItsTrackOnceConnected() throws Exception {
        // The AutoPlayTrack extra starts row 2 as soon as the screen has connected.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Playing Night Drive", playing());
        assertEquals("Night Drive", text(R.id.track_title));
    }

    @Test
    public void theRowMenuPlaysPausesAndStopsItsTrack() throws Exception {
        open(new Intent());
        // Group 14 plays, 16 pauses and 17 stops the row's track; pausing row 0 leaves row 1
        // playing, and playing row 1 again resumes from its position (at least 5000 ms) instead of
        // restarting.
        rowMenu(1, 14);
        assertEquals("Playing City Lights", playing());
        advance(5000);
        rowMenu(0, 16);
        assertEquals("Playing City Lights", playing());
        rowMenu(1, 16);
        assertEquals("Paused City Lights", playing());
        rowMenu(1, 14);
        assertEquals("Playing City Lights", playing());
        assertTrue(service.getCurrentPosition() >= 5000);
        rowMenu(1, 17);
        assertEquals("Stopped City Lights", playing());
        assertEquals("", rowStatus(1));
    }
}
