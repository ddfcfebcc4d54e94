/*
 * Uses one MediaPlayer per track. startTrack releases the old player and prepares a new one
 * asynchronously, and the prepared, completion and error listeners ignore callbacks from any
 * player that is no longer current. The service state is copied into the attached Playlist and
 * broadcast on every change. A PLAY for a playlist the service doesn't hold is kept in
 * pendingPlaylistId until the playlist manager's static calls deliver it, moved to the main thread
 * through the static instance. Next and previous follow the playlist's own order, or in SHUFFLE
 * mode its shuffleOrder, with shuffleIndex as a position hint. Audio focus is requested on each
 * start and dropped on stop, and the started service stops itself once nothing plays and nothing
 * waits.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind to it (the binder is a
 * ServiceBinderWrapper), hand it a playlist, and send it PLAY / PAUSE / STOP / PREVIOUS / NEXT
 * intents. It reports through local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR. All work runs on the main thread.
 */
public class AudioService extends Service {
    private static final String TAG = "AudioService";

    /**
     * Prefix for every action, extra and broadcast name below.
     */
    private static final String PKG =
            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline";

    public static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    public static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    public static final String ACTION_STOP = PKG + ".audio.action.STOP";
    public static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PKG + ".audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PKG + ".extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PKG + ".extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PKG + ".extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PKG + ".extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PKG + ".broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PKG + ".broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PKG + ".broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    // The cache registry whose downloaded copies are played instead of the remote file.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // Only one kind of player exists; its type goes with every state broadcast.
    private static final int PLAYER_TYPE = 0;

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Position in the playlist's shuffleOrder of the track playing in SHUFFLE mode. Clients reset
     * it to 0 when they hand over a playlist; it is then taken as a hint only, and the position
     * is found again from the playlist's current index.
     */
    public int shuffleIndex = 0;

    // The running service, for the playlist manager's static calls. Main thread only.
    private static AudioService instance;

    /**
     * The playlist being played. Its current index is the selection, and it carries the shuffle
     * and repeat settings.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * True only between onPrepared and the next release; position and duration queries are made
     * only while it holds.
     */
    private boolean prepared = false;
    private boolean streaming = false;

    private AudioManager audioManager;
    private boolean autoResume = false;
    /**
     * Set only when a passing focus loss paused playback, so a later GAIN resumes only what that
     * loss paused, not a user's pause.
     */
    private boolean pausedByFocusLoss = false;

    // A PLAY request waiting for the playlist manager to bring its playlist.
    private String pendingPlaylistId;
    /**
     * -1 means no particular track; play() then uses the playlist's current index, or 0.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A callback from a player that startTrack has already replaced is stale and ignored.
            if (mp != player) {
                return;
            }
            prepared = true;
            // A pause that came while preparing keeps the track paused.
            if (playerState == PlayerState.Preparing) {
                startPlayer();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }
            // TRACK_ENDED lets ONE_TRACK repeat the track, and at the end of the list playback
            // stops unless ALL_TRACKS is set.
            int nextIndex = advance(Playlist.AdvanceReason.TRACK_ENDED);
            if (nextIndex >= 0) {
                startTrack(nextIndex);
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp != player) {
                // true is returned for a stale player too, so it fires no completion either.
                return true;
            }
            Log.w(TAG, "MediaPlayer error " + what + "/" + extra);
            failPlayback();
            // Handled: no completion follows.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // pause() clears pausedByFocusLoss, so a user pause made during the loss keeps
                    // playback paused when focus returns.
                    if (pausedByFocusLoss && autoResume && playerState == PlayerState.Paused) {
                        resume();
                    }
                    pausedByFocusLoss = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (playerState == PlayerState.Playing
                            || playerState == PlayerState.Preparing) {
                        pause();
                        // Set after pause(), which clears the flag itself.
                        pausedByFocusLoss = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A lasting loss: pause() leaves pausedByFocusLoss false, so a later gain
                    // never resumes playback.
                    pause();
                    abandonAudioFocus();
                    break;
                default:
                    break;
            }
        }
    };

    // The playlist manager calls these on its worker thread.
    public static void onPlaylistLoaded(Playlist loadedPlaylist) {
        deliverPlaylist(loadedPlaylist);
    }

    public static void onPlaylistExpanded(Playlist expandedPlaylist) {
        deliverPlaylist(expandedPlaylist);
    }

    private static void deliverPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        // Posted to the main looper because all player state is touched on the main thread only.
        // instance is read when the post runs, so a service destroyed in between receives nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.onPlaylistArrived(newPlaylist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for deliverPlaylist; onDestroy clears it only if it still points at this
        // service.
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        // The player is released and focus dropped first; the playlist is marked Stopped without a
        // broadcast.
        releasePlayer();
        abandonAudioFocus();
        pendingPlaylistId = null;
        playerState = PlayerState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new wrapper that holds this service.
        return new ServiceBinderWrapper<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart, takes the idle branch below.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Clearing the wait first lets stopSelfIfIdle end the service.
            pendingPlaylistId = null;
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skip(false);
        } else if (ACTION_NEXT.equals(action)) {
            skip(true);
        } else {
            // START, an unknown action or a restart: nothing to play, so don't stay started.
            stopSelfIfIdle();
        }
        // Not sticky, so the system doesn't restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // The playlist takes over the player's state; one given up is marked stopped.
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        if (playlist != null) {
            playlist.playerState = PlayerState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = playerState;
        }
    }

    // Whether playback resumes by itself when a passing loss of audio focus ends.
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    // The title of the item in the player, or "" when there is none.
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return "";
    }

    // The item last handed to the player (it stays after a stop); null before the first.
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getCurrentPosition() {
        // Both getters return -1 before preparation or after release, and also when MediaPlayer
        // throws IllegalStateException because it is in a state that doesn't allow the query.
        if (player != null && prepared) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public int getDuration() {
        if (player != null && prepared) {
            try {
                return player.getDuration();
            } catch (IllegalStateException e) {
                return -1;
            }
        }
        return -1;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    // Playing from the network: not a bundled asset and not a downloaded copy.
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public void seekTo(int positionMillis) {
        // Ignored until prepared. A successful seek is broadcast with the requested position, not
        // the position actually reached.
        if (player == null || !prepared) {
            return;
        }
        try {
            player.seekTo(positionMillis);
        } catch (IllegalStateException e) {
            Log.w(TAG, "seekTo failed", e);
            return;
        }
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, positionMillis);
        broadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Does nothing without a playlist; the mode lives in the playlist, so a new playlist
            // brings its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, or no mode set, SEQUENTIAL and OFF are assumed.
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * A PLAY naming a playlist the service doesn't hold waits for it: the load intent it carries
     * asks the playlist manager for the saved playlist, and onPlaylistArrived plays the track.
     */
    @SuppressWarnings("deprecation")
    private void handlePlay(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // For example, a PLAY with id "b" while playlist "a" is held waits, while one with id "a",
        // or with no id, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // A cancelled intent leaves the request waiting, since pendingPlaylistId stays
                    // set until a STOP or another PLAY clears it.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Playlist load intent cancelled", e);
                }
            }
            return;
        }

        pendingPlaylistId = null;
        play(trackIndex);
    }

    private void onPlaylistArrived(Playlist newPlaylist) {
        // Only the awaited id is taken. Other deliveries, and any delivery when nothing waits, are
        // dropped.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(newPlaylist.id)) {
            return;
        }
        // A playlist without that track (e.g. one not expanded yet) leaves the request waiting.
        if (newPlaylist.size() == 0
                || (pendingTrackIndex >= 0 && !newPlaylist.isValidIndex(pendingTrackIndex))) {
            return;
        }
        int trackIndex = pendingTrackIndex;
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        setPlaylist(newPlaylist);
        // Reset because the old hint means nothing for the new order; getShufflePosition finds the
        // position again from the current index.
        shuffleIndex = 0;
        play(trackIndex);
    }

    // Plays a track of the playlist; the paused track it names resumes instead.
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // An invalid index such as -1 falls back to the current index, then to 0.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex())
                    ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // The same item is already in the player: a paused one resumes, and a playing or preparing
        // one carries on. A stopped one, whose player is gone, restarts below.
        if (player != null && item != null && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (playerState == PlayerState.Paused) {
                resume();
                return;
            }
            if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
                return;
            }
        }
        startTrack(trackIndex);
    }

    // Loads a track into a new player and prepares it; it starts once prepared.
    @SuppressWarnings("deprecation")
    private void startTrack(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(trackIndex);

        // The old player is released before the new one is made, so at most one exists, and the mp
        // != player checks drop any late callbacks from it.
        releasePlayer();
        pausedByFocusLoss = false;
        currentItem = item;
        streaming = false;

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);

        // The state becomes Preparing before the source opens, so a failure below still moves it
        // to Stopped through failPlayback.
        setState(PlayerState.Preparing);

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(textIntent);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        try {
            setDataSource(mediaPlayer, item);
            // Asynchronous: onPrepared arrives later on the main thread and starts playback only
            // if the state is still Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "Unable to open " + item.uri, e);
            failPlayback();
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException
            Log.w(TAG, "Unable to open " + item.uri, e);
            failPlayback();
        }
    }

    // An asset from the playlist's folder, a downloaded copy, or the remote URI.
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            // For example, folder "music" and uri "a.mp3" open the asset music/a.mp3; with no
            // folder the uri is the asset path.
            String path = (folder != null && folder.length() > 0)
                    ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
            } finally {
                // The caller owns the descriptor and may close it once setDataSource returns.
                afd.close();
            }
            streaming = false;
        } else {
            // A downloaded copy is used ahead of the network, and only then does the track count
            // as not streaming.
            String localPath = findDownloadedCopy(item.uri);
            if (localPath != null) {
                mediaPlayer.setDataSource(localPath);
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
        }
    }

    // The path of a downloaded copy of the URI that exists on the device, or null.
    private static String findDownloadedCopy(String uri) {
        if (uri == null) {
            return null;
        }
        // Only the map registered as audio_cache.dat is checked; with none registered, every
        // remote track streams.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);
        if (map != null && map.containsFile(uri)) {
            String path = map.getPath(uri);
            // The file must still exist, since the map can outlive a deleted download.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void startPlayer() {
        if (player == null || !prepared) {
            return;
        }
        // Focus is requested before every start, resumes included.
        requestAudioFocus();
        try {
            player.start();
        } catch (IllegalStateException e) {
            Log.w(TAG, "start failed", e);
            failPlayback();
            return;
        }
        // A fresh start means the pause is no longer owed to focus loss, so a later GAIN won't
        // call resume again.
        pausedByFocusLoss = false;
        setState(PlayerState.Playing);
    }

    private void resume() {
        if (player == null) {
            // With no player, as after a stop, the current track restarts from the beginning.
            if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (prepared) {
            startPlayer();
        } else {
            // Still preparing: it starts once prepared.
            setState(PlayerState.Preparing);
        }
    }

    private void pause() {
        // Cleared first so any pause, by the user or by focus loss, cancels a pending auto-resume;
        // the focus listener sets it again after calling this.
        pausedByFocusLoss = false;
        if (playerState == PlayerState.Playing && player != null) {
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Log.w(TAG, "pause failed", e);
            }
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    // Releases the player; the playlist keeps its current index.
    private void stopPlayback() {
        releasePlayer();
        abandonAudioFocus();
        pausedByFocusLoss = false;
        setState(PlayerState.Stopped);
        // This may end the started service, but a bound client keeps it alive.
        stopSelfIfIdle();
    }

    // Stops and reports the error, naming the track.
    private void failPlayback() {
        AudioItem item = currentItem;
        stopPlayback();
        String name = "";
        if (item != null) {
            name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE,
                getString(R.string.error_unable_to_play_track, name != null ? name : ""));
        broadcast(intent);
    }

    private void skip(boolean forward) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int trackIndex = forward ? advance(Playlist.AdvanceReason.MANUAL) : retreat();
        // Skipping while stopped only moves the selection; a later PLAY without an index then
        // plays that track.
        if (trackIndex >= 0 && playerState == PlayerState.Stopped) {
            // Nothing plays: only the selection moves.
            playlist.setCurrentIndex(trackIndex);
        } else if (trackIndex >= 0) {
            startTrack(trackIndex);
        }
    }

    /**
     * The track after the current one, or -1 to stop. A track that ended repeats under ONE_TRACK;
     * after the last one the run wraps when the move is manual or under ALL_TRACKS.
     */
    private int advance(Playlist.AdvanceReason reason) {
        if (playlist == null || playlist.size() == 0) {
            return -1;
        }
        // ONE_TRACK repeats only when a track ends by itself; a manual next still moves on.
        if (reason == Playlist.AdvanceReason.TRACK_ENDED
                && getRepeatMode() == Playlist.RepeatMode.ONE_TRACK
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.lastAdvanceReason = reason;
            return playlist.getCurrentIndex();
        }
        List<Integer> order = getShuffleOrder();
        if (order == null) {
            // Sequential mode is left to the playlist's own next().
            return playlist.next(reason);
        }
        playlist.lastAdvanceReason = reason;
        // For example, with order [2,0,1] and current track 0, the position is 1, so the next
        // position is 2, which is track 1. From track 1 the next position would be 3: it wraps to
        // 0 (track 2) or the method returns -1. A current track missing from the order gives -1 +
        // 1, position 0.
        int position = getShufflePosition(order) + 1;
        if (position >= order.size()) {
            if (reason == Playlist.AdvanceReason.MANUAL
                    || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                return -1;
            }
        }
        return shuffledTrack(order, position);
    }

    // The track before the current one, wrapping to the last.
    private int retreat() {
        List<Integer> order = getShuffleOrder();
        if (order == null) {
            return playlist.previous();
        }
        playlist.lastAdvanceReason = Playlist.AdvanceReason.MANUAL;
        int position = getShufflePosition(order) - 1;
        // Always wraps: at position 0 in a three-track order it goes to position 2, and a current
        // track missing from the order also lands on the last position.
        if (position < 0) {
            position = order.size() - 1;
        }
        return shuffledTrack(order, position);
    }

    // The shuffle order in SHUFFLE mode (made afresh when missing or stale), else null.
    private List<Integer> getShuffleOrder() {
        if (playlist == null || getShuffleMode() != Playlist.ShuffleMode.SHUFFLE) {
            return null;
        }
        // A size mismatch means the playlist changed since the order was made, so a new order is
        // made and the hint reset.
        if (playlist.shuffleOrder == null || playlist.shuffleOrder.size() != playlist.size()) {
            playlist.shuffle();
            shuffleIndex = 0;
        }
        List<Integer> order = playlist.shuffleOrder;
        return (order != null && order.size() > 0) ? order : null;
    }

    // Where the current track is in the order (-1 when not there); shuffleIndex is tried first.
    private int getShufflePosition(List<Integer> order) {
        int currentIndex = playlist.getCurrentIndex();
        if (shuffleIndex >= 0 && shuffleIndex < order.size()) {
            Integer atHint = order.get(shuffleIndex);
            if (atHint != null && atHint.intValue() == currentIndex) {
                return shuffleIndex;
            }
        }
        // indexOf compares Integer values; -1 here makes advance start at position 0.
        return order.indexOf(Integer.valueOf(currentIndex));
    }

    private int shuffledTrack(List<Integer> order, int position) {
        Integer trackIndex = order.get(position);
        // An entry pointing outside the playlist ends the move with -1 and leaves shuffleIndex as
        // it was.
        if (trackIndex == null || !playlist.isValidIndex(trackIndex.intValue())) {
            return -1;
        }
        shuffleIndex = position;
        return trackIndex.intValue();
    }

    private void releasePlayer() {
        MediaPlayer mediaPlayer = player;
        // The fields are cleared before release, so no code sees a released player as current,
        // even if release throws.
        player = null;
        prepared = false;
        streaming = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (RuntimeException e) {
                Log.w(TAG, "release failed", e);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void requestAudioFocus() {
        if (audioManager != null) {
            // Uses the stream-based request that the platform marks deprecated, hence the
            // suppression.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
    }

    // Records the state in the service and its playlist and broadcasts it.
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every call is broadcast, even one that repeats the current state.
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        broadcast(intent);
    }

    // No category, so any filter for the action matches (one with DEFAULT too).
    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Nothing playing and nothing waiting: the started part of the service may end.
    private void stopSelfIfIdle() {
        // A PLAY waiting for its playlist keeps the service started, so the delivery has a running
        // instance to reach.
        if (playerState == PlayerState.Stopped && pendingPlaylistId == null) {
            stopSelf();
        }
    }
}
