/*
 * Runs playlist load, expand and save requests as an IntentService, so each request is handled in
 * turn on one worker thread. Loading reads a stored playlist and can reject it by age. Expanding
 * rebuilds the current playlist from string-array resources and can then save it. The result is
 * kept in a static field that expand, save and other code share. Each step is written to
 * SharedPreferences, so other components can query progress through the static status helpers, and
 * each outcome is sent as a local broadcast. A cancel intent is intercepted in onStartCommand on
 * the main thread, which sets flags that the worker thread checks.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Playlist.PlaylistBuilder;
import com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Playlist.PlaylistBuilder.ExpanderState;
import com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Playlist.PlaylistStore;
import com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio443685_PlaylistManager extends IntentService
{
  /**
   * Written by setStatus on the worker thread and read by onDestroy on the main thread. It
   * supplies the status name carried by error and not-loaded broadcasts.
   */
  private     volatile    PlaylistStatus status            =  PlaylistStatus.UNKNOWN;
  static      Playlist                   getCurrentPlaylist(    )      { return currentPlaylist;                                 }
  /**
   * These helpers read the persisted status rather than the instance field, so callers can query
   * progress without holding a service instance.
   */
  static      boolean                    isExpanding               (ContextWrapper context)      { return (readStatus(context) == PlaylistStatus.EXPANDING);                              }
  static      boolean                    isLoadingOrExpanding      (ContextWrapper context)      { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);   }
  static      boolean                    isSavingOrExpanding       (ContextWrapper context)      { PlaylistStatus status = readStatus(context); return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    }
  /**
   * A new store or builder replaces these for each load, save or expand. They are volatile so that
   * a cancel handled on the main thread reaches the one the worker thread is currently using.
   */
  private     volatile    PlaylistStore              store;
  private     volatile    PlaylistBuilder            builder;
  private     LocalBroadcastManager      broadcastManager;
  /**
   * Set after a successful load or expand, and read by the expand and save actions. Being static,
   * it outlives a single service instance.
   */
  private     static Playlist            currentPlaylist;
  /**
   * Set only by a cancel intent in onStartCommand; a new service instance starts with it false.
   */
  private     volatile boolean           cancelled;

  public Audio443685_PlaylistManager( )
  {
    super( "Audio443685_PlaylistManager" );
  }
  /**
   * A max age of 0 turns off the age check in load, so a stored playlist is accepted however old
   * it is.
   */
  static Intent createLoadIntent( Context context, String filename )
  {
    final Intent intent = new Intent( ACTION_LOAD, null, context, Audio443685_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME         , filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L       );
    return intent;
  }
  @Override
  public void onCreate( )
  {
    super.onCreate( );
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }
  @Override
  public void onDestroy( )
  {
    // While the status is SAVING, the store being written is left untouched; otherwise a pending
    // or running store is marked cancelled.
    if ( status != PlaylistStatus.SAVING && store != null && ( store.state == StoreState.PENDING || store.state == StoreState.RUNNING ) )
    {
      store.state = StoreState.CANCELLED;
    }
    if ( builder != null && ( builder.state == ExpanderState.PENDING || builder.state == ExpanderState.RUNNING ) )
    {
      builder.cancel( );
    }
    super.onDestroy( );
  }
  @Override
  protected void onHandleIntent( Intent intent)
  {
    if ( intent != null )
    {
      final String action = intent.getAction( );
      if ( ACTION_LOAD.equals( action ) )
      {
        // The status is persisted before any work starts, so isLoadingOrExpanding reports true for
        // the whole load.
        setStatus( PlaylistStatus.LOADING );
        final String inFilename    = intent.getStringExtra( EXTRA_FILENAME         );
        // If the extra is absent, the limit defaults to one day.
        final long   maxAgeMillis  = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

        // A null name produces an error broadcast with no filename extra, because broadcastError
        // skips null values; an empty name is sent as the empty string.
        if ( inFilename == null || "".equals( inFilename ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( inFilename, null );
          return;
        }
        Playlist loadedPlaylist = load( inFilename, maxAgeMillis );
        // A later cancel can arrive after the read has already built a playlist. In that case the
        // playlist is discarded and currentPlaylist keeps its old value.
        if ( cancelled || (store != null && store.isCancelled( ) )  || (builder != null && builder.isCancelled( ) ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( inFilename, null );
        }
        else if ( loadedPlaylist != null )
        {
          if ( loadedPlaylist != null )
          {
            final Intent broadcastIntent = new Intent( );
            broadcastIntent.setAction  ( BROADCAST_PLAYLIST_LOADED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT      );
            // The static field is updated before the broadcast, so receivers that call
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra( EXTRA_FILENAME   , inFilename           );
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
            broadcastManager.sendBroadcast( broadcastIntent );
          }
        }
        else
        {
          // The status here is whatever load left behind: STALE, NOT_FOUND or ERROR_LOADING. If
          // the read stopped without an exception, it stays LOADING. For example, a file two days
          // old checked against a one-day limit is sent with STATUS "STALE".
          final Intent broadcastIntent = new Intent( );
          broadcastIntent.setAction  ( BROADCAST_PLAYLIST_NOT_LOADED );
          broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT        );
          broadcastIntent.putExtra( EXTRA_STATUS  , status.name( ) );
          broadcastIntent.putExtra( EXTRA_FILENAME, inFilename      );
          broadcastManager.sendBroadcast( broadcastIntent );
        }
      }
      else if ( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );
        // Expansion works on the playlist left by an earlier load or expand, or set through
        // setCurrentPlaylist.
        Playlist sourcePlaylist    = currentPlaylist;
        if ( sourcePlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        String sourceID             = sourcePlaylist.id;
        Playlist expandedPlaylist = null;
        // Each resource id falls back to 0 when its extra is absent. The four arrays are passed
        // together to addTracks.
        final int    filesResID             = intent.getIntExtra    ( EXTRA_FILES_RES_ID   , 0 );
        final int    titlesResID            = intent.getIntExtra    ( EXTRA_TITLES_RES_ID , 0 );
        final int    descriptionsResID      = intent.getIntExtra    ( EXTRA_DESCRIPTIONS_RES_ID        , 0 );
        final int    trackTypesResID        = intent.getIntExtra    ( EXTRA_TRACK_TYPES_RES_ID   , 0 );
        final String outFilename          = intent.getStringExtra ( EXTRA_FILENAME            );
        // A null filename passes this test. Save then rejects it and reports ERROR_SAVING.
        final boolean bSaveAfterExpanding =       !"".equals( outFilename )
          && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
        if ( cancelled )
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError( null, sourcePlaylist.id );
        }
        else
        {
          final Resources resources = getResources( );
          if ( resources != null )
          {
            builder  = new PlaylistBuilder( sourcePlaylist.id, sourcePlaylist.name );
            if ( builder != null )
            {
              final String[] files        = resources.getStringArray( filesResID           );
              final String[] titles       = resources.getStringArray( titlesResID          );
              final String[] descriptions = resources.getStringArray( descriptionsResID                  );
              final String[] trackTypes   = resources.getStringArray( trackTypesResID     );
              // These lines copy the source's playback settings and activity class, so the
              // expanded playlist behaves like the one it replaces.
              builder.source     = sourcePlaylist.source;
              builder.shuffleMode = sourcePlaylist.shuffleMode;
              builder.repeatMode  = sourcePlaylist.repeatMode;
              builder.activityClassName = sourcePlaylist.activityClassName;
              expandedPlaylist = builder.addTracks( files, titles, descriptions, trackTypes ).build( );
            }
          }
        }
        // A cancelled builder returns early here, skipping the expanded broadcast and any save.
        if ( builder != null && builder.isCancelled( ) ) { setStatus( PlaylistStatus.CANCELLED_EXPANDING ); broadcastError( null, sourceID ); return; }
        // This also runs after the cancelled branch above, which leaves expandedPlaylist null.
        // That path therefore ends with status ERROR_EXPANDING and a second error broadcast.
        if (expandedPlaylist == null              )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, sourceID );
        }
        else
        {
          setStatus( PlaylistStatus.EXPANDED );
          // AudioService is told about the playlist before currentPlaylist is replaced and before
          // receivers hear of it.
          AudioService.onPlaylistExpanded( expandedPlaylist );


          if ( expandedPlaylist != null )
          {
            final Intent broadcastIntent = new Intent( );
            broadcastIntent.setAction  ( BROADCAST_PLAYLIST_EXPANDED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT            );
            currentPlaylist = expandedPlaylist;

            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
            broadcastManager.sendBroadcast( broadcastIntent );
          }
          if ( bSaveAfterExpanding )
          {
            // The playlist is passed directly rather than read back from the static field.
            save( expandedPlaylist, outFilename );
          }
        }
      }
      else if ( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        // If nothing has been loaded or expanded, this is null and save reports ERROR_SAVING.
        final Playlist sourcePlaylist    = currentPlaylist;
        final String outFilename = intent.getStringExtra( EXTRA_FILENAME );
        save( sourcePlaylist, outFilename );
      }
      else if ( ACTION_CANCEL.equals( action ) )
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  @Override
  public int  onStartCommand( Intent intent, int flags, int startId  )
  {
    // onStartCommand runs on the main thread as soon as an intent arrives, before the intent waits
    // in the queue. Cancelling here reaches the work already in progress. The cancel intent still
    // goes to super and later reaches onHandleIntent, where it does nothing.
    if ( intent != null && ACTION_CANCEL.equals( intent.getAction( ) ) )
    {
      cancelled = true;
      if ( store != null )
      {
        store.state = StoreState.CANCELLED;
      }
      if ( builder != null )
      {
        builder.cancel( );
      }
      stopSelf( );
    }
    return super.onStartCommand( intent, flags, startId );
  }
  private Playlist load( String inFilename, long maxAgeMillis )
  {
    Playlist loadedPlaylist  = null;
    // stays null when the read was cancelled or failed, which leaves the status unchanged
    PlaylistStatus savedStatus         = null;
    // Each load creates a fresh store, so a cancel only affects this read.
    store             = new PlaylistStore( );
    if ( store != null )
    {
      try
      {
        // The time is taken before reading, so the time spent reading does not count toward the
        // playlist's age.
        final long currentMillis  = System.currentTimeMillis( );
        store         .read            ( this, inFilename );
        if ( !( store.isCancelled( ) || store.state == StoreState.FAILED           ) )
        {
          final long ageMillis    = currentMillis - store.timestampMillis;
          // A max age of zero or less turns the check off. A negative age, meaning a timestamp in
          // the future, counts as stale. Example: with the default limit of 86,400,000 ms, a
          // timestamp 90,000,000 ms old is stale and load returns null.
          if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            loadedPlaylist = new Playlist( store, this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService receives the playlist before onHandleIntent checks for cancellation, so
            // it may hear of a load that is then reported as cancelled.
            AudioService.onPlaylistLoaded( loadedPlaylist );
          }
        }
      }
      catch( FileNotFoundException fileNotFound )
      {
        // This catch must stay ahead of the IOException catch, because FileNotFoundException is a
        // subclass of IOException and would otherwise be caught as a generic error.
        savedStatus = PlaylistStatus.NOT_FOUND;
      }
      catch ( IOException e )
      {
        e.printStackTrace( );
        savedStatus = PlaylistStatus.ERROR_LOADING;
      }

      if ( savedStatus != null )
      {
        setStatus( savedStatus );
      }
    }
    return loadedPlaylist;
  }
  private void save( Playlist playlistToSave, String outFilename )
  {
    boolean saved = true;
    if (playlistToSave == null || outFilename == null || "".equals( outFilename ))
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( outFilename, null );
    }
    else
    {
      setStatus( PlaylistStatus.SAVING );
      // Building a new store for the write replaces the field, so a cancel or onDestroy acts on
      // this store from now on.
      store = new PlaylistStore( playlistToSave );
      if (store == null)
      {
        return;
      }
      try
      {
        // The store's state records the write's progress: RUNNING, then DONE on success or FAILED
        // on an error.
        store.state    = StoreState.RUNNING;
        DataOutputStream out      = null;
        try
        {
          // MODE_PRIVATE writes into the app's private files directory and replaces any existing
          // file with that name.
          out = new DataOutputStream( new BufferedOutputStream( openFileOutput( outFilename, Context.MODE_PRIVATE ) ) );
          store.write     ( out );
          store.state = StoreState.DONE;
        }
        catch( IOException writeException )
        {
          store.state = StoreState.FAILED;
          // The exception is rethrown so the outer catch marks the save as failed after the stream
          // is closed.
          throw writeException;
        }
        finally
        {
          // An IOException from flush or close reaches the outer catch even after the state is
          // DONE. The save is then reported as failed; the file is closed even when flush fails.
          if ( out != null )
          {
            try { out.flush( ); }
            finally { out.close( ); }
          }
        }
      }
      catch( IOException e )
      {
        saved = false;
        e     .printStackTrace(     );
      }
      // Both failure paths set the status before broadcasting, because the error broadcast carries
      // the current status name.
      if( !saved )
      {
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( outFilename, null );
      }
      else {
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, outFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
  }
  /**
   * This returns UNKNOWN when no status has been stored yet. The stored value is always written by
   * setStatus as an enum name, so valueOf can map it back.
   */
  static PlaylistStatus readStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences cache = context.getSharedPreferences( CACHE_NAME, Context.MODE_PRIVATE );
    if ( cache != null )
    {
      if ( cache.contains( STATUS_PREF ) )
      {
        status = PlaylistStatus.valueOf( cache.getString(  STATUS_PREF, PlaylistStatus.UNKNOWN.name(  ) ) );
      }
    }
    return status;
  }
  /**
   * The in-memory field and the persisted copy are updated together. commit writes synchronously,
   * so readStatus in other components sees the new value as soon as this returns.
   */
  private void setStatus( PlaylistStatus newStatus )
  {
    status = newStatus;
    SharedPreferences cache = getSharedPreferences( CACHE_NAME, Context.MODE_PRIVATE );
    if ( cache != null )
    {
      SharedPreferences.Editor e = cache.edit( );
      if ( e != null )
      {
        e.putString( STATUS_PREF, newStatus.name( ) );
        e.commit(    );
      }
    }
  }
  /**
   * This reads the status field, so every caller sets the status first. Null filename or playlist
   * id values are left out of the intent rather than sent as null.
   */
  private void broadcastError( String filename, String playlistID )
  {
    final Intent broadcastIntent = new Intent( );
    broadcastIntent.setAction  ( BROADCAST_ERROR );
    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT      );
    broadcastIntent.putExtra( EXTRA_STATUS, status.name( ) );
    if ( filename   != null ) broadcastIntent.putExtra( EXTRA_FILENAME   , filename   );
    if ( playlistID != null ) broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
    broadcastManager.sendBroadcast( broadcastIntent );
  }
  public static String getActionPrefix( )
  {
    return ACTION_PREFIX;
  }
  /**
   * Other code can replace the playlist that the expand and save actions work on.
   */
  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }
  /**
   * This is the name of the preferences file that holds the persisted status under STATUS_PREF.
   */
  private static final String CACHE_NAME = "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685.PlaylistManager";
  static final String STATUS_PREF = "STATUS";
  public static final String ACTION_PREFIX = "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.Audio443685" + ".PlaylistManager.";
  public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD"   ;
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE"   ;
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
  public static final String ACTION_BROADCAST          = ACTION_PREFIX + "broadcast";
  public static final String BROADCAST_PLAYLIST_LOADED     = ACTION_BROADCAST + ".PLAYLIST_LOADED"    ;
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED      = ACTION_BROADCAST + ".PLAYLIST_SAVED"     ;
  public static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_BROADCAST + ".PLAYLIST_EXPANDED"  ;
  public static final String BROADCAST_ERROR               = ACTION_BROADCAST + ".ERROR"              ;
  /**
   * Extra keys use a different prefix from the action names, so senders and receivers must both
   * take them from these constants.
   */
  public static final String EXTRA_PREFIX           = "com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME           = EXTRA_PREFIX + "FILENAME"        ;
  public static final String EXTRA_FILES_RES_ID   = EXTRA_PREFIX + "FILES_RES_ID"  ;
  public static final String EXTRA_TITLES_RES_ID   = EXTRA_PREFIX + "TITLES_RES_ID" ;
  public static final String EXTRA_DESCRIPTIONS_RES_ID        = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"       ;
  public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "PLAYLIST_ID"       ;
  public static final String EXTRA_STATUS             = EXTRA_PREFIX + "STATUS"            ;
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "MAX_AGE_MILLISECS" ;
}
