/*
 * Drives an audio player screen that lists a playlist, binds to AudioService for playback and
 * AudioCacheService for offline copies, and talks to the playlist manager by intents and local
 * broadcasts. The playlist is built from four resource arrays or, when expandable, requested from
 * the manager, whose LOADED and EXPANDED broadcasts replace the playlist field and re-point the
 * service through syncServicePlaylist. Player broadcasts drive buttons, seek bar, title and time,
 * and CacheSyncTask reconciles the cache registry with stored files. onStart binds and registers
 * receivers, onStop reverses it, and context menu group ids route to info dialogs, downloads,
 * playback and ringtone setting.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as its own click, row-click and row-context-menu listener: refreshPlaylistAdapter passes
 * this activity three times to the PlaylistAdapter constructor, and onCreate registers it on each
 * control button it finds. So onClick, onItemClick and onItemContextMenu below receive all user
 * input from the control bar and the list.
 */
public class Audio443685 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemListener,
            PlaylistAdapter.ContextListener {

    /**
     * Position of this class in the activity_000_classes array, found once in onCreate. It stays
     * -1 when no entry matches, and it feeds ActivityNames.getName for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Copy of the last text given to setTrackTitle. It survives recreation through the
     * "StatusText" key, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText = null;

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; only
     * their being distinct matters. The first shows the fetched details, the second is the
     * indeterminate progress shown while they are fetched.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Replaced from PodcastPreferences on every onStart; the initial STREAM value only holds until
     * the first start.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * The playlist shown in the list. It may be null until a load or expansion finishes, and it
     * may be swapped for the audio service's own object when onServiceConnected finds both
     * describe the same playlist, so the two then share one current index and player state.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily: the setters find them on first use, and onStop nulls seekBar and
     * trackTitleView so later calls look them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Set once in onCreate; several handlers call playlistView.getAdapter() directly, so the
     * audio_main layout must contain the recycler view.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in onServiceConnected and kept after a disconnect; only onDestroy
     * clears it, so a non-null value does not mean the connection is live.
     */
    private AudioService audioService;
    /**
     * Taken from the binder when the cache service connects; the context menu handlers fall back
     * to starting AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Starting tint values until applyThemeColors replaces them; tintColor marks active controls
     * and dimTintColor marks shuffle and repeat indicators that are off.
     */
    private int tintColor = 0xdfffffff;
    private int dimTintColor = 0xdfffffff;

    /**
     * serviceBound is set only by the connection callback. bindRequested stops a second
     * bindService call between the request and the connection. onStop unbinds when either is set
     * and clears both.
     */
    private boolean serviceBound = false;
    /**
     * True from the cache connection callback until onServiceDisconnected or onStop;
     * refreshPlaylistAdapter uses it to decide whether a newly arrived playlist can be reconciled
     * with the cache at once.
     */
    private boolean cacheServiceBound = false;
    private boolean bindRequested = false;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity because it is static; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Root view of the track info dialog, inflated each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be on screen. showTrackInfo sets it; the
     * dialog's OK and cancel handlers and TrackInfoErrorTask clear it, and it is saved as
     * "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched. It is non-null only between a context menu
     * request and showTrackInfo, and it is saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch started in onPrepareDialog, one of MetadataFetchTask, AssetLoadTask or
     * StreamMetadataTask. It is cancelled when the progress dialog is cancelled or in onDestroy,
     * and nulled by showTrackInfo when results arrive.
     */
    PlaylistLoadTask loadTask;
    /**
     * A live-stream URI that differsFromLastBadHtml compares against; a live track whose URI
     * equals it gets the basic dialog with no fetch. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's content. showTrackInfo zeroes it for fresh results, and
     * onSaveInstanceState captures it so onPrepareDialog can scroll back after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog's sections; onPrepareDialog hides any section whose string is null
     * or empty. Each is saved and restored under its own bundle key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // If the playlist can be expanded, set to true.
    private boolean playlistExpandable;

    // Ringtone type and track waiting for a permission to be granted.
    private int pendingType = -1;
    /**
     * Both fields hold -1 when nothing is pending, and every path that ends the ringtone flow
     * resets them together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Consumed by onServiceConnected and refreshPlaylistAdapter: when true and no explicit
     * autoplay index exists, track 0 is started once a playlist and the service are both
     * available. onCreate resets it to false.
     */
    private boolean autoStartPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance when state is kept across a configuration
     * change, and cleared again in each onPause.
     */
    private boolean retainingInstance;
    /**
     * Records a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it survives recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * the action was removed because the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh action when it
     * is set and removes it otherwise.
     */
    private boolean needRefreshAction;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Each receiver is non-null exactly while registered with localBroadcast: onStart creates and
     * registers those that are null, and onStop unregisters and nulls them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * The last cache sync started; onStop cancels it. startCacheSync overwrites this reference on
     * each call.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheTaskHolder cacheTaskHolder;

    /**
     * Feature switches for the context and options menus; each is read both when the menu is built
     * and when one of its items is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Background color that onToolbarSwatchReady applies to the music control bar.
     */
    private int toolbarColor;
    /**
     * Visibility the blink runnable applies to the elapsed time on its next run; each run applies
     * it and then flips it.
     */
    private boolean titleVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from fetch callbacks do their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, from the launch intent's "AutoPlayTrack" extra, or -1 for
     * none. Whichever of onServiceConnected and refreshPlaylistAdapter first finds both a playlist
     * and the service uses it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Connection for the audio service bound in onStart and playTrack; on connect it reconciles
     * the activity's playlist with the service's and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinderWrapper holding a reference to the service instance;
            // the null checks below guard against get() yielding nothing.
            audioService = (AudioService) ((ServiceBinderWrapper) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so it compares the service's playlist with
            // the activity's current one to choose between live controls and the idle, no-track
            // display.
            updateMediaControls();

            // A paused player sends no new state broadcast on reconnection, so the elapsed time
            // starts blinking here, as the Paused broadcast handler would have done.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // If we got a playlist back from the audio service use it, otherwise pass it
                // a playlist object.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist that is null or has no items counts as none and is replaced
                // by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // object so the list shows the service's current index and state. When they
                    // differ, nothing changes here and the service keeps playing its other
                    // playlist.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off to the service in this class resets shuffleIndex to 0 and
                        // turns auto-resume off before any play request.
                        audioService.shuffleIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The audio service has no playlist. Point it to ours.
                    audioService.setPlaylist(playlist);
                    audioService.shuffleIndex = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit autoplay index wins over autoStartPending, and both are cleared
                // after one use. This runs only when a playlist already exists; otherwise
                // refreshPlaylistAdapter does it when the playlist arrives.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Update the indicators for this player now in case the service was playing
            // another playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes: audioService keeps its old reference and bindRequested stays
            // set, so onStart will not bind again but onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService bound in onStart. On connect it makes "audio_cache.dat" the
     * registry file, merges the activity's own cache file into it when one exists, and reconciles
     * the list with the files on storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinderWrapper) binder).serviceReference.get();
            cacheServiceBound = true;

            // Three cases: no registry loaded yet switches straight to this file; a loaded
            // registry with another named file is saved under its name before the switch; a loaded
            // registry with no name switches with the second argument true. A registry already on
            // this file is left alone.
            String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0) {
                // Have we already been loaded?
                if (audioCacheService.cacheMap != null) {
                    // We were loaded. See if the filename is the same.
                    if (!cacheFilename.equals(audioCacheService.currentFile)) {
                        // The filenames are different. Does the current registry have a name?
                        if (audioCacheService.currentFile != null &&
                                audioCacheService.currentFile.length() > 0) {
                            // Save and close the current registry first.
                            audioCacheService.startSave(audioCacheService.currentFile);

                            audioCacheService.setCurrentFile(cacheFilename, false);
                        } else {
                            audioCacheService.setCurrentFile(cacheFilename, true);
                        }
                    }
                } else {
                    audioCacheService.setCurrentFile(cacheFilename, false);
                }
            }

            // The activity's own file is merged only when AudioCacheService.isNotFound reports it
            // present and it is not the registry already in use; the loader runs as a separate
            // service started from the cache service's context.
            cacheFilename = "Audio443685_cache.dat";

            // Merge and delete the activity's own cache file.
            if (cacheFilename.length() > 0 &&
                    !AudioCacheService.isNotFound(audioCacheService, cacheFilename) &&
                    !cacheFilename.equals(audioCacheService.currentFile)) {
                Intent loadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadIntent.putExtra(
                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.FILENAME",
                        cacheFilename);
                loadIntent.putExtra(
                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.MERGE_AND_DELETE",
                        true);
                audioCacheService.startService(loadIntent);
            }

            // Reconcile the list's cache states with the files on the device.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cleared with the flag so nothing keeps a task holder from a service that has gone
            // away.
            cacheTaskHolder = null;
        }
    };

    /**
     * Blinks the elapsed time while paused; startTitleBlink and stopTitleBlink schedule and remove
     * this runnable through the blinker's handler and delay, and each run toggles the time view.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily by setCurrentTime, so a blink before the first time
            // update does nothing.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later while the service reports playing; it stops rescheduling once playback stops or onStop
     * has nulled seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                // A position of -1 means the service has none; the bar gets that value and the
                // time shows "0:00" instead of a formatted -1.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives player broadcasts from the audio service. Everything is ignored unless the service
     * is playing this activity's playlist, so a service busy with another playlist does not
     * disturb this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    String playerStateName = intent.getStringExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.STATE");
                    // The STATE extra must carry the name of a PlayerState constant; Enum.valueOf
                    // throws for a null or unknown name.
                    switch (AudioService.PlayerState.valueOf(playerStateName)) {
                        // A new track is loading: the title takes the service's now-playing text,
                        // the pause button shows, blinking stops and progress restarts at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateMediaControls();
                            updateControls(true);
                            stopTitleBlink();
                            break;
                        // Paused keeps the position but shows play and blinks the elapsed time
                        // until a Playing, Preparing or Stopped broadcast arrives.
                        case Paused:
                            updateControls(false);
                            startTitleBlink();
                            break;
                        // The title is blanked only when it shows something other than no_track,
                        // so an idle screen keeps its no-track text. Example: a statusText of
                        // "Song B" becomes "", while one equal to no_track stays.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopTitleBlink();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list so the row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int trackPosition = intent.getIntExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.SEEK_POSITION",
                                0);
                        seekBar.setProgress(trackPosition);
                        setCurrentTime(TimeFormatter.format(trackPosition));
                    }
                } else if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String newTitle = intent.getStringExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes no_track. A non-empty one is blanked while the player
                    // is stopped and the title is not no_track, matching the Stopped case above.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                    setTrackTitle(newTitle);
                } else if (!"com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.TRACK_CHANGED"
                        .equals(action)
                        && "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.ERROR"
                        .equals(action)) {
                    // The combined test holds only for the ERROR action; TRACK_CHANGED and any
                    // other action fall through with no change. A null message leaves the title as
                    // it is.
                    String errorMessage = intent.getStringExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current object while keeping the user's shuffle and repeat modes; NOT_LOADED asks
     * for an expansion; an ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateAudioService = false;
            if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // had no playlist or the old one; only then is the service switched to the new
                // object below.
                updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences before the swap, so the loaded object takes the
                // user's current settings instead of whatever was stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results over through its static current playlist, not through
                // the intent; a null result leaves everything unchanged.
                Playlist loadedPlaylist = Audio443685_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Point our playlist to the new object.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track into the new object,
                    // or returns early if the service holds a different playlist.
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the new playlist file.
                    savePlaylistFile();
                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.shuffleIndex = 0;
                    }

                    // Called after the swap, so the controls compare the new object with the
                    // service's playlist.
                    updateMediaControls();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the manager is asked to build the playlist from the
                // resource arrays; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as the loaded case except there is no save here, because
                // expandPlaylist asks the manager to save after expanding, and the refresh
                // animation stops whether or not a playlist came back.
                updateAudioService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The Playlist Manager holds the expanded playlist. Get it from there.
                Playlist expandedPlaylist = Audio443685_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the playlist view.
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.shuffleIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra carries a PlaylistStatus constant name, and valueOf throws for
                // an unknown one. Only ERROR_EXPANDING has an effect here.
                String statusName = intent.getStringExtra(
                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation.
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Points the audio service to a new playlist object, keeping the service's current track
    // selected in the new playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist, else nothing happens. When the service already
        // has a playlist, the new object's current index and player state are set from the service
        // before the hand-off below; with no service playlist the new object is handed over as it
        // is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist activityPlaylist = playlist;
                boolean samePlaylist = true;
                // Callers assign the new object to this.playlist before calling, so this
                // comparison is really between the service's playlist and the new one. When every
                // listed field and the current index match, the service already holds an
                // equivalent playlist and no track index needs to be carried across.
                if (activityPlaylist != servicePlaylist) {
                    if (activityPlaylist == null
                            || !EqualityUtils.areEqual(servicePlaylist.name, activityPlaylist.name)
                            || !EqualityUtils.areEqual(servicePlaylist.id, activityPlaylist.id)
                            || !EqualityUtils.areEqual(servicePlaylist.source, activityPlaylist.source)
                            || !EqualityUtils.areEqual(servicePlaylist.folder, activityPlaylist.folder)
                            || !EqualityUtils.areEqual(servicePlaylist.shuffleMode, activityPlaylist.shuffleMode)
                            || !EqualityUtils.areEqual(servicePlaylist.lastAdvanceReason, activityPlaylist.lastAdvanceReason)
                            || !EqualityUtils.areEqual(servicePlaylist.repeatMode, activityPlaylist.repeatMode)
                            || !EqualityUtils.areEqual(servicePlaylist.expanderState, activityPlaylist.expanderState)
                            || !EqualityUtils.areEqual(servicePlaylist.items, activityPlaylist.items)
                            || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, activityPlaylist.shuffleOrder)
                            || servicePlaylist.getCurrentIndex() != activityPlaylist.getCurrentIndex()) {
                        samePlaylist = false;
                    }
                }

                // A different playlist held by the service is left alone: the method returns
                // before setPlaylist, so that playback continues undisturbed.
                if (!samePlaylist) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Get the current track index in the service's playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Try to find the service's track in the new playlist, first by item,
                        // then by its URI.
                        AudioItem serviceItem = audioService.getCurrentItem();
                        // Starts at -1, so a track found by neither search leaves the new
                        // playlist's own index in place.
                        trackIndex = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }

                            if (trackIndex == -1) {
                                String serviceUri = serviceItem.uri;
                                if (newPlaylist.items != null && serviceUri != null) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (serviceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so only a found track moves
                    // the new playlist's index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copies the service's state so the new object reports playing or paused the same
                // way as the one it replaces.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Point the service to the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.shuffleIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from resources. An empty AUTOMATIC playlist
     * with the current modes goes into the manager's static slot for it to fill, the intent names
     * the four resource arrays and the JSON file, and saving after expansion is requested. The
     * result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio443685_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(null, getString(R.string.Audio443685_activity_title));
        // The same id literal as the non-expandable playlist built in onCreate.
        builder.id = "Audio443685/playlist_869200_681005_443685";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist receiverPlaylist = builder.build();
        Audio443685_PlaylistManager.setCurrentPlaylist(receiverPlaylist);
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio443685_track_files);
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio443685_track_titles);
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio443685_track_descriptions);
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio443685_track_types);
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.FILENAME",
                "Audio443685_playlist.json");
        expandIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Starts a track from the list. The current index is set even when nothing is sent, so the
     * highlight moves; the item is read from the adapter's playlist, normally the same object.
     * Without an item or a service reference no play request goes out.
     */
    private void playTrack(int playlistIndex) {
        if (playlist != null) {
            // Update the playlist track index to that of the selected track.
            playlist.setCurrentIndex(playlistIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem selectedItem = (playlistAdapter != null && playlistAdapter.playlist != null)
                ? playlistAdapter.playlist.getItem(playlistIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.shuffleIndex = 0;
            audioService.setAutoResume(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.TRACK_INDEX",
                    playlistIndex);
            startService(playIntent);
            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // After a disconnect audioService is still set while serviceBound is false; binding
            // again with the play intent restores the connection, and bindRequested stops onStart
            // from binding a second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }

    /**
     * maxCacheAge is in milliseconds. onCreate and onRestart pass DAY_IN_MILLIS, which is one day.
     * onCreate passes 0 when a track info dialog is being restored.
     */
    private void requestPlaylistLoad(long maxCacheAge) {
        // The manager replies with PLAYLIST_LOADED when the JSON file is read or
        // PLAYLIST_NOT_LOADED when it is not, both handled by PlaylistManagerReceiver.
        final Intent loadIntent = new Intent(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.action.LOAD",
                null, this, Audio443685_PlaylistManager.class);
        loadIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.FILENAME",
                "Audio443685_playlist.json");
        loadIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAge);
        startService(loadIntent);
    }

    /**
     * Supplies audio_main for the base class's content view hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires buttons, sets up the list, restores saved
     * state and then gets a playlist in one of three ways. If the manager is already loading or
     * expanding, its broadcast will deliver the result; if the playlist is expandable, a load is
     * requested; otherwise it is built here from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field of the same name: the field keeps the saved dialog flag,
        // while the local also turns true when a fetch was under way, and both are tested when
        // choosing the cache age below.
        boolean showingTrackInfo;

        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers every receiver through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio443685_activity_title);

        // Supply the audio controls to fill the bottom bar.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated control bar keeps the id from its own
            // layout instead of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlBarView = stub.inflate();
            if (controlBarView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; play and pause are cached in fields because
        // updateControls toggles them.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Compares the full class name with the package plus each array entry. Example: an entry
        // "Audio443685" matches when this class sits directly in the application package; the
        // first match wins and no match leaves -1.
        if (activityIndex == -1) {
            String[] activityClasses =
                    getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = getClass().getName();
            String activityPackage = getPackageName() + ".";
            int foundActivityIndex = -1;
            for (int i = 0, count = activityClasses.length; i < count; i++) {
                if (activityClassName.equals(activityPackage + activityClasses[i])) {
                    foundActivityIndex = i;
                    break;
                }
            }
            activityIndex = foundActivityIndex;
        }

        if (savedInstanceState != null) {
            // We have some state that was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a fetch was under way, so the local flag turns true and
            // a cache age of 0 is chosen below; the field stays at the saved value.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text in statusText again; a null saved text leaves the view
            // as the layout set it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // Read on every creation, so a recreated activity tries the autoplay index again.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
        }

        autoStartPending = false;

        // When the manager is already working for this activity, for example after recreation
        // during a load, no second request is sent; its broadcast reaches the receiver that
        // onStart registers.
        boolean isManagingPlaylist = Audio443685_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagingPlaylist) {
            // The Playlist Manager is not managing this activity.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The playlist is normally requested with a maximum cache age of one day. A
                // maximum age of 0 is sent when a track info dialog is being restored.
                requestPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The playlist is composed of the track list arrays.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(null, getString(R.string.Audio443685_activity_title));
                builder.id = "Audio443685/playlist_869200_681005_443685";
                // A non-expandable playlist is complete as soon as it is built: four parallel
                // resource arrays supply each track's file, title, description and type, and the
                // adapter is created at once.
                builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.NOT_EXPANDABLE;
                Resources activityResources = getResources();
                String[] trackFiles =
                        activityResources.getStringArray(R.array.Audio443685_track_files);
                String[] trackTitles =
                        activityResources.getStringArray(R.array.Audio443685_track_titles);
                String[] trackDescriptions =
                        activityResources.getStringArray(R.array.Audio443685_track_descriptions);
                String[] trackTypes =
                        activityResources.getStringArray(R.array.Audio443685_track_types);
                builder.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With saved state the expandable flags come from the bundle; only a fresh start has
            // to ask Playlist again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Is the Audio Playlist Manager in the middle of expanding the playlist?
            if (Audio443685_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets progressPending;
                // onCreateOptionsMenu starts the animation once the refresh item is found.
                startRefreshAnimation();
            }
        }

        // The volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Repeated in onDelayedAdLoad for ads that load later.
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the display's current rotation.
        WindowManager windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme; onToolbarSwatchReady calls this again
        // with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Applies the text color to the media controls. A color of -1 takes the color from the
    // toolbar theme.
    private void applyThemeColors(int newColor) {
        // With -1 and no toolbar theme attribute (resource id 0), tintColor keeps its previous
        // value.
        if (newColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemeColors(this, toolbarThemeResId));
                tintColor = newColor;
            }
        } else {
            tintColor = newColor;
        }

        // The dim color starts equal to the tint and is replaced by the theme's dimmed version
        // when a toolbar theme exists. Play, pause, prev, next, title and times get the full tint;
        // shuffle and repeat start dimmed until their indicator methods decide.
        dimTintColor = tintColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimTintColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.getThemeColors(this, toolbarThemeResId), tintColor);
        }

        // Critical buttons
        ImageView critImageView = findViewById(R.id.play);
        if (critImageView != null) {
            critImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        critImageView = findViewById(R.id.pause);
        if (critImageView != null) {
            critImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView trackTimer = findViewById(R.id.time_current);
        if (trackTimer != null) {
            trackTimer.setTextColor(tintColor);
        }

        // Less critical buttons
        critImageView = findViewById(R.id.prev);
        if (critImageView != null) {
            critImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        critImageView = findViewById(R.id.next);
        if (critImageView != null) {
            critImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Additional audio controls
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
        }
        trackTimer = findViewById(R.id.time_total);
        if (trackTimer != null) {
            trackTimer.setTextColor(tintColor);
        }
    }

    /**
     * The cache registry has loaded: the list's cache states are reconciled with it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each LOADED broadcast starts a new reconciliation with the freshly loaded registry.
            startCacheSync();
        }
    }

    /**
     * A new task each time, since an AsyncTask runs only once; activity is set before execute
     * because doInBackground reads everything through it.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each track's cache state with the registry and the files on storage on a
     * background thread, also marking the track the service is playing, streaming or paused. It
     * returns Boolean true when any state changed, and onPostExecute then redraws the list on the
     * main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio443685 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage counts as present when mounted read-write or read-only; otherwise every
                // cached or downloaded file is treated as missing.
                boolean externalStorage = false;
                String externalStorageState = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState)) {
                    externalStorage = true;
                }
                // The caching policy only gates starting queued downloads; the file checks run
                // regardless.
                boolean allowCaching = CachePolicy.isCachingAllowed();

                // With a service the loop also records which track is playing; without one only
                // file existence is reconciled.
                if (activity.audioService != null) {
                    // When the service is playing another playlist, activeItem comes from
                    // AudioItem.empty() and trackInContext is false, so no row is treated as
                    // active.
                    boolean trackInContext =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem activeItem;
                    if (trackInContext) {
                        activeItem = activity.audioService.getCurrentItem();
                    } else {
                        activeItem = AudioItem.empty();
                    }

                    final int count = activity.playlist.size();

                    // Stops early once cancelled; null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String onlineName = audioItem.uri;

                        boolean isActiveTrack = false;

                        // Both URIs are normalised and compared ignoring case, so two spellings
                        // that differ only in letter case match. A null URI on either side leaves
                        // isActiveTrack false.
                        if (activeItem != null && audioItem.uri != null && activeItem.uri != null) {
                            String audioUrl = AudioItem.normalizeUri(audioItem.uri);
                            isActiveTrack = (audioUrl.equalsIgnoreCase(AudioItem.normalizeUri(activeItem.uri)));
                        }
                        // Untracked items skip straight to the active-track update below.
                        if (activity.audioCacheService.isTracked(onlineName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(onlineName);
                            // A cached item whose file is gone is unmarked. A DOWNLOADED item is
                            // marked cached when its file exists and reset to NONE when not;
                            // either DOWNLOADED outcome sets updated.
                            if (cacheItem.cached) {
                                // The item is cached on the device. If it isn't there, remove it
                                // from the registry.
                                boolean completedFile =
                                        externalStorage && isCachedFile(cacheItem.fileName);

                                if (!completedFile) {
                                    activity.audioCacheService.markDownloaded(onlineName, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                // We have a downloaded file. Does it exist on the device?
                                boolean completedFile = externalStorage &&
                                        isCachedFile(cacheItem.fileName);

                                if (completedFile) {
                                    activity.audioCacheService.markDownloaded(onlineName, true);
                                } else {
                                    // The downloaded audio file does not exist.
                                    activity.audioCacheService.setState(onlineName, CacheItem.State.NONE);
                                }
                                updated = true;
                            }

                            // Get the current state of the cache item.
                            CacheItem.State cacheItemState = cacheItem.state;

                            // Queued items start downloading only when policy allows and the track
                            // is cacheable and not live; starting a download does not set updated.
                            if (allowCaching && cacheItemState == CacheItem.State.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if (cacheItemState == CacheItem.State.PLAYING ||
                                    cacheItemState == CacheItem.State.STREAMING) {
                                if (!trackInContext || !isActiveTrack) {
                                    activity.audioCacheService.setState(onlineName, CacheItem.State.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING by isStreaming
                        // while playing, PAUSED while paused; other player states leave it
                        // unchanged. This runs for tracked and untracked items alike.
                        if (trackInContext && isActiveTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(onlineName,
                                            CacheItem.State.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(onlineName,
                                            CacheItem.State.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(onlineName,
                                        CacheItem.State.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, a cached item whose file exists and any item in a state
                    // other than DOWNLOADED continue without setting updated; every other tracked
                    // item changes and sets it. Example: a DOWNLOADED item whose file is missing
                    // is set to NONE and updated becomes true.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String onlineName = audioItem.uri;

                        if (activity.audioCacheService.isTracked(onlineName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(onlineName);
                            if (cacheItem.cached) {
                                // The item is cached on the device. If it isn't there, remove it
                                // from the registry.
                                boolean completedFile =
                                        externalStorage && isCachedFile(cacheItem.fileName);

                                if (completedFile) {
                                    continue;
                                }
                                activity.audioCacheService.markDownloaded(onlineName, false);
                            } else {
                                if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                    continue;
                                }
                                // We have a downloaded file. Does it exist on the device?
                                boolean completedFile = externalStorage &&
                                        isCachedFile(cacheItem.fileName);

                                if (completedFile) {
                                    activity.audioCacheService.markDownloaded(onlineName, true);
                                } else {
                                    // The downloaded audio file does not exist.
                                    activity.audioCacheService.setState(onlineName, CacheItem.State.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Runs on the main thread; a cancelled task or an unchanged result redraws nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            if (!isCancelled()) {
                if (updated && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The registry holds a file name that getCachePath turns into a full path; a null or empty
         * name, or a missing cache service, counts as absent.
         */
        private boolean isCachedFile(String path) {
            boolean exists = false;

            if (activity.audioCacheService != null && path != null && path.length() > 0) {
                File file = new File(activity.audioCacheService.getCachePath(path));
                exists = file.exists();
            }

            return (exists);
        }
    }

    /**
     * Posted from onPrepareDialog when the progress dialog is prepared with no track to fetch; it
     * removes that dialog and clears the info flag. It holds the activity explicitly because it is
     * a static nested class.
     */
    static final class TrackInfoErrorTask implements Runnable {
        private Audio443685 activity;

        TrackInfoErrorTask(Audio443685 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(Audio443685.DIALOG_GETTING_TRACK_INFO);
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Posted when an asset track's file descriptor cannot be opened; it shows the info dialog with
     * the empty result, so only the title and description appear.
     */
    static final class AssetTrackInfoFallback implements Runnable {
        AudioItem item;
        private Audio443685 activity;

        AssetTrackInfoFallback(Audio443685 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, DownloadResult.empty());
        }
    }

    /**
     * Receives the outcome of the asset and stream tasks for non-live tracks; only
     * onDownloadFinished acts, casting the result to DownloadResult and passing it to
     * showTrackInfo with the item it was created for.
     */
    static final class TrackInfoCallback implements
            OnDownloadCallback {
        private Audio443685 activity;
        private AudioItem item;

        TrackInfoCallback(Audio443685 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadStarting(Object result) {
        }

        @Override
        public final void onDownloadFinished(Object result) {
            activity.showTrackInfo(item,
                    (DownloadResult)result);
        }

        @Override
        public final void onDownloadProgress(Object result) {
        }

        @Override
        public void onDownloadCanceled(Object result) {
        }
    }

    /**
     * Callback for the live-stream metadata task; as with TrackInfoCallback, only a finished
     * download acts, passing its DownloadResult and item to showTrackInfo.
     */
    static final class AudioDownloadCallback implements
            OnDownloadCallback {
        private Audio443685 activity;
        private AudioItem item;

        AudioDownloadCallback(Audio443685 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloadStarting(Object result) {
        }

        @Override
        public final void onDownloadFinished(Object result) {
            activity.showTrackInfo(item,
                    (DownloadResult)result);
        }

        @Override
        public final void onDownloadProgress(Object result) {
        }

        @Override
        public void onDownloadCanceled(Object result) {
        }
    }

    /**
     * Ends a fetch: loadTask and trackInfoItem are cleared at once so recreation does not start it
     * again, then the work is posted to the main-thread handler because fetch callbacks may arrive
     * on another thread. The posted code removes the progress dialog, fills the info fields and
     * shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        loadTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The empty result is compared by reference, so only the shared empty object
                    // or null selects the plain dialog without listener details.
                    if (result != null && result != DownloadResult.empty()) {
                        String statusCRLF = System.getProperty("line.separator");
                        // A non-empty song title goes under the track title after a blank line.
                        // Example: item "Station A" with song "Song B" gives "Station A", two line
                        // separators, then "Song B".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title +
                                        statusCRLF + statusCRLF + result.getSongTitle() :
                                item.title;
                        // Five lines: online or offline by whether streamStatus is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate, each through
                        // its own format string.
                        trackInfoShoutcast = getString(
                                result.streamStatus != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                statusCRLF +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                statusCRLF +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                statusCRLF +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                statusCRLF +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These three are always blank here, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog: the first showDialog calls onCreateDialog, and every
                    // showing calls onPrepareDialog to fill in the fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null URI different from the last failed one, so a null URI gets the
     * plain dialog with no fetch.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Both buttons share one click listener that switches on the button id; the cancel listener
     * covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates a new trackInfoView each time it is
     * created, and OK or cancel clears showingTrackInfo. The progress dialog's cancel stops the
     * running fetch and removes the dialog so the next request builds a fresh one; with no task
     * running, its cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title);
                return alertBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Filling happens here, on every showing. For the info dialog each section after the title has
     * a heading, a rule and a text view that show only when its string is non-empty. For the
     * progress dialog this is where the fetch actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // With no content to show, nothing is filled and only the base class's preparation
                // has run.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing title falls back to track_has_no_title.
                        title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the description
                            // has a height to scroll through.
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses one of three fetches for the stored item: live streams use
                // MetadataFetchTask unless the URI is the last bad one, asset tracks open a file
                // descriptor for AssetLoadTask, and anything else uses StreamMetadataTask with the
                // URI. Each route ends in showTrackInfo.
                AudioItem infoItem = this.trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLive()) {
                        // Do we have a URL that has failed recently?
                        if (differsFromLastBadHtml(infoItem.uri)) {
                            this.trackInfoItem = infoItem;
                            AudioDownloadCallback webCallback =
                                    new AudioDownloadCallback(this, infoItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(webCallback);
                            loadTask = fetchTask;
                            fetchTask.execute(infoItem.uri);
                            return;
                        }
                        // The URL has failed recently.
                        showTrackInfo(infoItem, DownloadResult.empty());
                        return;
                    }

                    this.trackInfoItem = infoItem;
                    TrackInfoCallback infoCallback = new TrackInfoCallback(this, infoItem);

                    if (infoItem.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(infoCallback);
                        loadTask = assetTask;
                        try {
                            String assetPath = infoItem.uri;
                            // Asset paths are relative to the playlist's folder when it is
                            // non-empty. Example: folder "audio" and URI "t1.mp3" open
                            // "audio/t1.mp3"; an empty or null folder opens "t1.mp3".
                            String folder = playlist.folder;
                            String fullPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + assetPath : assetPath;
                            assetTask.execute(getAssets().openFd(fullPath));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetTrackInfoFallback(this, infoItem));
                            }
                            return;
                        }
                    }

                    StreamMetadataTask streamTask = new StreamMetadataTask(infoCallback);
                    loadTask = streamTask;
                    streamTask.execute(infoItem.uri);
                    return;
                }
                // With no stored item the dialog has nothing to do, so its removal is posted to
                // run after the current preparation finishes.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen. The grant is read from canWriteSettings, not from resultCode; if granted and a
     * request is pending, the storage permission step follows, otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setAsWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL checks "off" and any
     * other shuffle mode "on"; repeat checks single for ONE_TRACK, all for ALL_TRACKS and off for
     * anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu shuffleModeMenu = mi.getSubMenu();
            if (shuffleModeMenu != null) {
                mi = shuffleModeMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu repeatModeMenu = mi.getSubMenu();
            if (repeatModeMenu != null) {
                int idToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = repeatModeMenu.findItem(idToCheck);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar with an icon, or removed when shareIconEnabled is
     * false. The refresh item is kept and remembered only for expandable playlists, and an
     * animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuCreated = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the share menu item as desired.
        MenuItem shareItem;
        if (shareIconEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Is the refresh action needed?
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        menuCreated = super.onCreateOptionsMenu(inflater, menu, menuCreated);
        return (menuCreated);
    }

    /**
     * A swatch of -1 means none, so the control bar keeps its background; the text color is passed
     * on as is, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            // Use the toolbar color for the background of the music controls.
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextRgb);
    }

    /**
     * Shuffle items, and repeat items when there is no playlist, are also passed to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        boolean unhandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Store the current playlist position before kicking off the refresh.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String trackInfo = "";
                // Share text comes from the service when it is prepared: the now-playing text
                // unless empty or no_track, plus the track URI when the item allows sharing it.
                // Otherwise it comes from the playlist's current item, and an empty result falls
                // back to the activity's name. Example: now playing "Song B" with a shareable URI
                // gives the listening_to text for "Song B", a space, then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.shouldShareUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = getNowPlayingText(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to,
                            ActivityNames.getName(this, activityIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                break;
            case R.id.goto_current_track:
                // Scrolls to the playlist's current index, or explains with a toast when there is
                // none.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                unhandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                unhandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are handled here only when a playlist exists; otherwise the base
                // class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    unhandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    unhandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    unhandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                }
                break;
            default:
                unhandled = true;
                break;
        }
        // Only items marked unhandled reach the base class; all others report true.
        if (unhandled) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The menu item id is the adapter position, and the group id selects the action: 6 for track
     * info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share. The
     * ringtone entry appears only on devices with a phone radio. Offline copies (11 to 13 and 19)
     * are offered for cacheable tracks that are not live, play, pause, stop and restart (14, 16
     * to 18) for every track.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int adapterPosition) {
        // An index outside the playlist leaves the menu empty. A null item at a valid index gets a
        // generic header but still offers the ringtone, notification, alarm and share entries.
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
                if (item.isCacheable() && !item.type.isLive()) {
                    menu.add(11, adapterPosition, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, adapterPosition, 0, R.string.audio_context_menu_download);
                    menu.add(13, adapterPosition, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, adapterPosition, 0, R.string.audio_context_menu_delete_download);
                }
                menu.add(14, adapterPosition, 0, R.string.audio_context_menu_play);
                menu.add(16, adapterPosition, 0, R.string.audio_context_menu_pause);
                menu.add(17, adapterPosition, 0, R.string.audio_context_menu_stop);
                menu.add(18, adapterPosition, 0, R.string.audio_context_menu_restart);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onItemContextMenu, and -1 goes to the
        // base class. Track info stores the item and shows the progress dialog, whose preparation
        // starts the fetch.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        if (group == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(itemIndex);
                if (infoItem != null) {
                    trackInfoItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (group) {
            // Ringtone, notification and alarm share one path: with write-settings access the
            // storage permission step follows, otherwise the user is sent to grant it first. The
            // group number travels on as pendingType and later as the permission request code.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // Create the sharing intent.
                    Intent shareIntent = null;
                    // Share text for a row comes from getNowPlayingText, with the activity's name
                    // as fallback; a missing item or playlist is reported with a toast and the
                    // method then reaches the final return true.
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String trackInfo = getNowPlayingText(shareItem);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to,
                                        ActivityNames.getName(this, activityIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download and play: a PLAY intent for AudioService carries the row index, player type
            // 0, playlist id, manager action prefix, optional title and a pending load intent so
            // the service can rebuild the playlist. It is wrapped in a pending intent with a fresh
            // request code, since getService with flags 0 would otherwise return an existing match
            // unchanged with its old extras. The download then goes through the bound cache
            // service or a DOWNLOAD intent with AUTOPLAY true.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemIndex);
                    if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        String title = cacheItem.title;

                        Intent intent = new Intent(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.TRACK_INDEX",
                                itemIndex);
                        intent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            intent.putExtra(
                                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio443685_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.TITLE",
                                    title);
                        }
                        Intent loadIntent = Audio443685_PlaylistManager.createLoadIntent(this,
                                "Audio443685_playlist.json");
                        intent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent startIntent = new Intent(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.FROM_URI",
                                        cacheItem.uri);
                                startIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.AUTOPLAY",
                                        true);
                                startIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(startIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    // Plain download: through the bound cache service when present, else by
                    // starting it with a DOWNLOAD intent and AUTOPLAY false.
                    AudioItem webCacheItem = playlist.getItem(itemIndex);
                    if (webCacheItem != null && webCacheItem.isCacheable() && !webCacheItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(webCacheItem.uri);
                            return true;
                        }
                        Intent startIntent = new Intent(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.FROM_URI",
                                webCacheItem.uri);
                        startIntent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.AUTOPLAY",
                                false);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemIndex);
                    if (cancelItem != null) {
                        String cancelUri = cancelItem.uri;
                        // Cancelling needs a loaded registry and a URI in QUEUED or DOWNLOADING
                        // state; the CANCEL intent to FileDownloader carries the URI, the current
                        // time and the registry file name. Any other state reaches the final
                        // return true without action.
                        if (audioCacheService.cacheMap != null && cancelUri != null && cancelUri.length() > 0) {
                            CacheItem.State cacheTaskState = audioCacheService.cacheMap.getState(cancelUri);
                            if (cacheTaskState == CacheItem.State.QUEUED
                                    || cacheTaskState == CacheItem.State.DOWNLOADING) {
                                Intent cancelIntent = new Intent(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.FROM_URI",
                                        cancelUri);
                                cancelIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra(
                                        "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Plays the row through the same path as a click.
                playTrack(itemIndex);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; any other row reaches the final return true.
            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.shuffleIndex = 0;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemIndex)) {
                    audioService.shuffleIndex = 0;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Restart from the beginning.
                if (audioService != null && playlist != null) {
                    boolean completedOperation = false;
                    // For the service's current row the player seeks to 0 and the saved cache
                    // progress is zeroed; for any other row only the saved progress is zeroed,
                    // which needs the cache service. Either way the list redraws.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.shuffleIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }
                        completedOperation = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        completedOperation = true;
                    }
                    if (completedOperation) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete the downloaded track.
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemIndex);
                    if (deleteItem != null) {
                        // Deletion goes through the bound cache service when present, else through
                        // a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.delete(deleteItem.uri);
                            return true;
                        }
                        Intent startIntent = new Intent(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        startIntent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.FROM_URI",
                                deleteItem.uri);
                        startService(startIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that break out of the switch still report the item as consumed.
        return true;
    }

    /**
     * Second permission step, storage write. Type and index are stored first so the callbacks can
     * resume. Without permission the system prompt is requested directly, or after a rationale
     * dialog, with type 1, 2 or 3 as request code for onRequestPermissionsResult. With permission
     * the type maps to RingtoneManager's ringtone, notification or alarm constant and pending
     * state is cleared.
     */
    private void setAsWithPermission(int ringtoneType, final int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions =
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                // The request code is pendingType, set to ringtoneType at the top
                                // of this method.
                                ActivityCompat.requestPermissions(
                                        Audio443685.this, permissions,
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {
                String[] permissions =
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

                ActivityCompat.requestPermissions(this, permissions,
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: explains and, on OK, opens the system screen for this package to
     * grant write-settings access, with request code 50 so onActivityResult continues from there.
     * Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settingsIntent.setData(Uri.parse(
                                        "package:com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Asks the ringtone service to use a track as a ringtone (1), notification sound (2) or
    // alarm sound (4).
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Storage must be mounted read-write; read-only storage gets the no-storage message. Live
        // tracks, and ringtones on devices without a phone radio, are refused with a toast;
        // otherwise SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.AUDIO_ITEM",
                            item);
                    ringtoneIntent.putExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra(
                            "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm is checked first; ringtone and notification map to their strings, and any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Codes 1 to 3 are the ones setAsWithPermission sends, so each maps back to its
     * RingtoneManager type and resumes with the stored track when the first result is a grant.
     * Other codes go to the base class. Pending state is cleared in every case, including a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds the audio service, unless bound or already requested, with a START action and player
     * type 0; binds the cache service when not bound; registers the local receivers that are
     * missing; then paints the controls. The services may not be connected yet, so
     * updateMediaControls may show the idle state until onServiceConnected paints again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYER_TYPE",
                    0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.broadcast.ERROR");
            // Plain broadcasts with no category still match, since an intent without categories
            // passes any filter's category test.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updateMediaControls();
    }

    // Starts the refresh progress animation, or remembers to start it when the refresh
    // action appears in the action bar.
    private void startRefreshAnimation() {
        // Expanding the refresh item shows its action view in place of the icon, and the pending
        // flag is cleared once that happens.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * The flag is cleared even without an item so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index, in this activity's private preferences with a synchronous commit. Example:
     * with row 7 first fully visible, listIndex 7 is stored and refreshPlaylistAdapter scrolls
     * back to it. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        int trackIndex = 0;
        if (layoutManager != null) {
            trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == RecyclerView.NO_POSITION) {
                trackIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", trackIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is captured only while the info
     * dialog shows; otherwise the bundle has none and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (trackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        out.putString("LastBad7Html", lastBadHtml);

        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View titleScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (titleScrollView != null) {
                trackInfoScrollY = titleScrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being kept across a configuration change; the next onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion, SAVED a load with a one-day maximum cache age, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio443685_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Undoes onStart: saves the playlist unless the manager is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio443685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // unbound too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart binds the cache service whenever it is not bound, so it is bound or requested
        // here even before its connection or after a disconnect.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Release resources to the garbage collector.
        trackTitleView = null;
        // With seekBar null, positionUpdater stops rescheduling on its next run.
        seekBar = null;
        // Also clears progressPending along with collapsing the action.
        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Compares the activity's playlist with the service's current one through isSameAs; false when
     * either is missing.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }

        return (playing);
    }

    // True unless the device reports that it has no phone radio.
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Build.VERSION_CODES.M write-settings access needs no runtime grant, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // Builds the "listening to" text for a track, including its details and, if it should be
    // shared, its URI.
    private String getNowPlayingText(AudioItem item) {
        // Example: title "Song B", artist "A" and album "L" give "Song B (A, L)"; album "L" alone
        // gives "Song B (L)"; with shouldShareUri the URI follows after a space. An empty title
        // gives the URI alone, and the result is always wrapped in listening_to, even when empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.shouldShareUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * SHUFFLE keeps the current image with full tint; SEQUENTIAL and any other mode reset the
     * shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Update the playlist mode indicator.
        ImageButton shuffleIndicator =
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end with full tint, while
     * OFF and any other mode get the plain repeat icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Update the repeat mode indicator.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Finds the view on first use and ignores the call while the layout has none.
     */
    private void setCurrentTime(String sTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(sTime);
        }
    }

    private void setTotalTime(String sTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(sTime);
        }
    }

    /**
     * statusText changes even when no view exists, so saved state keeps the latest title.
     */
    private void setTrackTitle(String sTitle) {
        statusText = sTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(sTitle);
        }
    }

    /**
     * Also looks the seek bar up again if onStop had dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets shuffle on the activity's playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist, which copies the activity's order when the sizes match or the service has no
     * items, and shuffles itself otherwise. Example: an order of 10 against 10 service items is
     * copied; 10 against 12 makes the service shuffle. The mode is stored under PLAYLIST_MODE and
     * any message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {

        // Update the activity's playlist.
        Playlist activityPlaylist = playlist;
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }

        // Update the audio service's playlist.
        Playlist audioServicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the activity's shuffle order if it has one.
                boolean copiedShuffleSequence = false;
                if (activityPlaylist != null) {
                    if (activityPlaylist.shuffleOrder != null) {
                        if (audioServicePlaylist.items == null ||
                                (audioServicePlaylist.items.size() == 0) ||
                                (activityPlaylist.shuffleOrder.size() ==
                                        audioServicePlaylist.items.size())) {
                            audioServicePlaylist.shuffleOrder = new ArrayList<Integer>(
                                    activityPlaylist.shuffleOrder);
                            copiedShuffleSequence = true;
                        }
                    }
                }

                if (!copiedShuffleSequence) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Remember the current shuffle mode.
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the service and playlist, updates the indicator and stores it under
     * REPEAT_MODE, which is what getRepeatMode reads next.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Remember the current repeat mode.
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the shared Toast with empty text on first use and then sets the message, so repeated
     * calls reuse one toast.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that keeps the shuffle and repeat modes, separate from the
     * activity's own getPreferences file used by savePlaybackState.
     */
    private SharedPreferences getPlayerPrefs() {
        SharedPreferences preferences = this.getSharedPreferences(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.AudioActivity",
                Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * Preferences decide first, with SEQUENTIAL as default; the fallbacks to the playlist, then
     * the service, run only when no preferences object is returned. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Mirrors getShuffleMode for the REPEAT_MODE key, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPrefs();
        if (preferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or swaps in the
     * current playlist; then scrolls to the saved row, runs pending autoplay, and reconciles the
     * cache when the cache service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll the list view to the saved position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int trackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so a paused track of this playlist is not restarted. Example: AutoPlayTrack 2 with
            // the service stopped plays row 2; with it paused on this playlist nothing plays.
            // Either way the request is used up.
            if (autoPlayTrackIndex >= 0) {
                boolean trackInContext = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackInContext)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                // See if we are already playing a track.
                boolean trackInContext = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !trackInContext)) {
                    playTrack(0);
                }
                autoStartPending = false;
            }
        }

        // A playlist that arrives after the cache service connected is reconciled now.
        if (playlist != null && cacheServiceBound && audioCacheService != null) {
            startCacheSync();
        }
    }

    /**
     * Pause shows only when playing and the service plays this playlist; play and pause are always
     * shown opposite each other.
     */
    private void updateControls(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, and the intent names only the file;
     * the manager answers with PLAYLIST_SAVED or an ERROR.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager.action.SAVE",
                null, this, Audio443685_PlaylistManager.class);
        saveIntent.putExtra(
                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.FILENAME",
                "Audio443685_playlist.json");
        Audio443685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The blinking flag stops a second post from stacking while one is pending.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.blinking) {
                titleBlinker.handler.postDelayed(titleBlinker.blinkRunnable,
                        titleBlinker.delayMillis);
                titleBlinker.blinking = true;
            }
        }
    }

    /**
     * Acts only once the time view has been found: it removes the pending blink, resets the flag
     * and leaves the time visible.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.handler.removeCallbacks(titleBlinker.blinkRunnable);
            titleBlinker.blinking = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar and repaints from the service. When the service plays this playlist
     * the bar is enabled, ranged to the duration once prepared and positioned, and the position
     * updater starts while playing; a seek listener forwards user drags to the service if the
     * playlist is still the service's. Otherwise the controls show the idle no-track state and the
     * list redraws.
     */
    private void updateMediaControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status exists or it
                    // shows no_track, so an error message set by the receiver is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Lowercases "Audio", so it returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio443685_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Prev and next go to the service only while it plays this playlist;
     * otherwise they just move the playlist's current index and redraw, without starting audio.
     * Shuffle toggles by the stored mode, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            // Determine which button was clicked and perform that function.
            switch (v.getId()) {
                case R.id.play:
                    // Start playing.
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts at its current index,
                        // or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.shuffleIndex = 0;
                        Intent playIntent =
                                new Intent(
                                        audioService.getPlayAction(), null,
                                        this, audioService.getClass());
                        playIntent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(
                                "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    // Pause the track.
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    // Stop the track.
                    if (audioService != null) {
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // Start the previous track.
                    if (isPlayingPlaylist()) {
                        Intent prevIntent =
                                new Intent(
                                        audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Start the next track.
                    if (isPlayingPlaylist()) {
                        Intent nextIntent =
                                new Intent(
                                        audioService.getNextAction(), null,
                                        this, audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
    }
}
