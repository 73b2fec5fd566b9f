/*
 * Plays one playlist at a time with a MediaPlayer. It is driven by PLAY, PAUSE, STOP, NEXT and
 * PREV intents and reports state, track changes, titles, seeks and errors as local broadcasts. A
 * PLAY for a playlist it doesn't hold is parked until the playlist manager's static callbacks
 * deliver that playlist, through the static instance and on the main thread. startTrack picks a
 * cached file, a bundled asset or a network stream and prepares it asynchronously; onPrepared then
 * seeks to a resume point. The bound cache service keeps each item's status and position, so
 * pause, stop and completion record where playback left off.
 */
package com.cydevia.lagucoldplay;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cydevia.lagucoldplay.CacheItem.ItemStatus;
import com.cydevia.lagucoldplay.Playlist.AdvanceReason;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, and tells the screen what it does through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Preparing lasts from startTrack until onPrepared. Paused keeps the player, so play can
     * resume without preparing again.
     */
    public enum PlayerState
    {
        Stopped, Preparing, Playing, Paused
    }

    private static final String EXTRA = "com.cydevia.lagucoldplay.extra." ;
    private static final String BROADCAST = "com.cydevia.lagucoldplay.broadcast." ;

    /**
     * The running service, which the playlist manager's static callbacks reach.
     */
    private static AudioService instance ;

    /**
     * A position above 0 is where the next track starts; it is used once.
     */
    int resumePosition ;

    /**
     * setState and setPlaylist both copy the state into this playlist's playerState.
     */
    private Playlist playlist ;
    private PlayerState state = PlayerState.Stopped ;
    /**
     * Holds a player from startTrack until releasePlayer. Callers touch it only when hasTrack is
     * true, which relies on state being Playing or Paused only while the player exists.
     */
    private MediaPlayer player ;
    /**
     * The item the player holds.
     */
    private AudioItem playerItem ;
    /**
     * True when the track is read from its uri rather than a cached file or an asset; it selects
     * STREAMING over PLAYING as the item status.
     */
    private boolean streaming ;
    /**
     * When true, onPrepared starts a track at the position the cache service saved for it.
     */
    private boolean autoResume = true ;
    /**
     * A PLAY for a playlist the service doesn't hold waits here until that playlist is loaded.
     */
    private String pendingPlaylistId ;
    /**
     * The value -1 means the playlist's current index, or 0 if none, once the playlist arrives.
     */
    private int pendingTrackIndex = -1 ;

    private LocalBroadcastManager broadcastManager ;
    private final Handler handler = new Handler(Looper.getMainLooper()) ;
    /**
     * Null until the binding connects; every use checks for null first.
     */
    private AudioCacheService cacheService ;
    private boolean cacheBound ;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Until this runs, tracks play without a cached file or a saved position.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get() ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null ;
        }
    } ;

    @Override
    public void onCreate()
    {
        super.onCreate() ;
        // Lets the static playlist callbacks reach the running service.
        instance = this ;
        broadcastManager = LocalBroadcastManager.getInstance(this) ;
        // BIND_AUTO_CREATE creates the cache service if it isn't running. The result is kept so
        // onDestroy unbinds only after a successful bind.
        cacheBound = bindService(new Intent("com.cydevia.lagucoldplay.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE) ;
    }

    @Override
    public void onDestroy()
    {
        // Stopping first records the current position while the cache service is still bound.
        stop() ;
        if (cacheBound) unbindService(cacheConnection) ;
        // Cleared only if it still points here, so the reference to a newer instance survives.
        if (instance == this) instance = null ;
        super.onDestroy() ;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this) ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = (intent != null) ? intent.getAction() : null ;
        if (getPlayAction().equals(action))
        {
            int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1) ;
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID") ;
            // A PLAY naming a different playlist waits for it. A PLAY with no id plays within the
            // playlist already held.
            if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.ownerClassName)))
            {
                // Show the track's title and play it once its playlist has been loaded
                pendingPlaylistId = playlistId ;
                pendingTrackIndex = trackIndex ;
                sendNowPlayingText(intent.getStringExtra(EXTRA + "TITLE")) ;
                // If the extra is absent, nothing is sent, and the request waits until
                // onPlaylistLoaded or onPlaylistExpanded delivers a matching playlist.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT") ;
                try
                {
                    if (loadIntent != null) loadIntent.send() ;
                }
                catch (PendingIntent.CanceledException e)
                {
                    // The pending id stays set after the error.
                    sendError(intent.getStringExtra(EXTRA + "TITLE")) ;
                }
            }
            else play(trackIndex) ;
        }
        else
        if (getPauseAction().equals(action)) pause() ;
        else
        if (getStopAction().equals(action)) stop() ;
        else
        if (getNextAction().equals(action) && playlist != null)
        {
            // When the playlist can't advance, playback stops instead of continuing.
            if (playlist.advance(AdvanceReason.MANUAL)) startTrack() ;
            else stop() ;
        }
        else
        if (getPrevAction().equals(action) && playlist != null)
        {
            // When there is no previous track, PREV leaves playback as it is.
            if (playlist.moveToPrevious()) startTrack() ;
        }
        // START_NOT_STICKY: the system doesn't recreate the service after killing it unless new
        // start intents are waiting.
        return START_NOT_STICKY ;
    }

    public String getPlayAction() { return "com.cydevia.lagucoldplay.audio.action.PLAY" ; }
    public String getPauseAction() { return "com.cydevia.lagucoldplay.audio.action.PAUSE" ; }
    public String getStopAction() { return "com.cydevia.lagucoldplay.audio.action.STOP" ; }
    public String getPrevAction() { return "com.cydevia.lagucoldplay.audio.action.PREV" ; }
    public String getNextAction() { return "com.cydevia.lagucoldplay.audio.action.NEXT" ; }

    /**
     * Called on the playlist manager's worker thread.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist)
    {
        // Read into a local, so the posted task uses the service that was running at delivery
        // time.
        final AudioService service = instance ;
        // Posted to the main looper, so the pending check and the player work run on the main
        // thread, not on the worker thread.
        if (service != null && loadedPlaylist != null) service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.takePendingPlaylist(loadedPlaylist) ;
            }
        }) ;
    }

    /**
     * An expanded playlist is handled exactly like a newly loaded one.
     */
    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
        onPlaylistLoaded(expandedPlaylist) ;
    }

    private void takePendingPlaylist(Playlist loadedPlaylist)
    {
        // Unless a PLAY waits for this very playlist and its index is playable here, nothing
        // changes and the request stays pending for a later delivery.
        if (pendingPlaylistId == null || ! pendingPlaylistId.equals(loadedPlaylist.ownerClassName) || ! loadedPlaylist.canPlayIndex(pendingTrackIndex)) return ;
        pendingPlaylistId = null ;
        // Stopping records the old track's position before the playlist is replaced.
        stop() ;
        setPlaylist(loadedPlaylist) ;
        play(pendingTrackIndex) ;
    }

    // Plays an item of the playlist, or resumes it when the player is paused on it
    private void play(int trackIndex)
    {
        if (playlist == null) return ;
        // For example, a current index of -1 becomes track 0.
        if (trackIndex == -1) trackIndex = Math.max(playlist.getCurrentIndex(), 0) ;
        if (! playlist.canPlayIndex(trackIndex)) return ;
        playlist.setCurrentIndex(trackIndex) ;
        // Compares the item objects by reference. Playback resumes only when paused on the exact
        // item at that index; otherwise the track restarts from preparation.
        if (isPaused() && playerItem == playlist.getItem(trackIndex))
        {
            player.start() ;
            setState(PlayerState.Playing) ;
            setItemStatus(streaming ? ItemStatus.STREAMING : ItemStatus.PLAYING) ;
        }
        else startTrack() ;
    }

    private void startTrack()
    {
        // The previous player is released first, so two players never play at once.
        releasePlayer() ;
        AudioItem item = getCurrentItem() ;
        if (item == null)
        {
            setState(PlayerState.Stopped) ;
            return ;
        }
        playerItem = item ;
        setState(PlayerState.Preparing) ;
        // TRACK_CHANGED goes out before the title and preparation, so listeners reset before the
        // new text arrives.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED")) ;
        sendNowPlayingText(getTrackTitle()) ;

        player = new MediaPlayer() ;
        player.setOnPreparedListener(this) ;
        player.setOnCompletionListener(this) ;
        player.setOnErrorListener(this) ;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC) ;
        try
        {
            // A cached copy wins. If the cache service isn't bound yet, the item is treated as not
            // cached.
            String cachedPath = (cacheService != null && cacheService.isItemCached(item.uri)) ? cacheService.getItemPath(item.uri) : "" ;
            // Reset for each track, so a stream's flag doesn't carry over to a local file.
            streaming = false ;
            if (cachedPath.length() > 0) player.setDataSource(cachedPath) ;
            else
            if (item.isAsset())
            {
                String folder = playlist.folder ;
                // Assets sit under the playlist's folder; for example, folder "songs" and uri
                // "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri) ;
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()) ;
                // Once setDataSource returns, the player has its own copy of the descriptor, so
                // closing it here doesn't end playback.
                fd.close() ;
            }
            else
            {
                // Any uri with a scheme that isn't cached is given to the player as is and counted
                // as streaming.
                streaming = true ;
                player.setDataSource(item.uri) ;
            }
            // prepareAsync returns at once; onPrepared or onError carries on from there.
            player.prepareAsync() ;
        }
        catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
        {
            fail() ;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        int position = 0 ;
        // An explicit resumePosition wins over the saved position and is cleared, so it applies to
        // one track only.
        if (resumePosition > 0)
        {
            position = resumePosition ;
            resumePosition = 0 ;
        }
        else
        if (autoResume && cacheService != null) position = cacheService.getItem(playerItem.uri).value ;
        // Seeks only inside the track. For example, 30000 in a 25000 ms track, or 0, starts from
        // the beginning.
        if (position > 0 && position < mp.getDuration()) mp.seekTo(position) ;
        mp.start() ;
        setState(PlayerState.Playing) ;
        setItemStatus(streaming ? ItemStatus.STREAMING : ItemStatus.PLAYING) ;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // A finished track starts from the beginning next time
        if (cacheService != null) cacheService.setItemValueWithStatus(playerItem.uri, 0, ItemStatus.STOPPED) ;
        releasePlayer() ;
        // If the playlist can't advance after a finished track, the player ends Stopped.
        if (playlist != null && playlist.advance(AdvanceReason.TRACK_FINISHED)) startTrack() ;
        else setState(PlayerState.Stopped) ;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail() ;
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true ;
    }

    // The screen clears its title on Stopped, so the error follows the state
    private void fail()
    {
        String title = getTrackTitle() ;
        releasePlayer() ;
        setState(PlayerState.Stopped) ;
        sendError(title) ;
    }

    private void pause()
    {
        // Only a playing track pauses; Preparing, Paused and Stopped are ignored.
        if (! isPlaying()) return ;
        player.pause() ;
        setState(PlayerState.Paused) ;
        // The saved position is what onPrepared seeks to later when autoResume is on.
        if (cacheService != null) cacheService.setItemValueWithStatus(playerItem.uri, player.getCurrentPosition(), ItemStatus.PAUSED) ;
    }

    private void stop()
    {
        // Saved only when hasTrack is true, since a preparing player has no usable position.
        if (hasTrack() && cacheService != null) cacheService.setItemValueWithStatus(playerItem.uri, player.getCurrentPosition(), ItemStatus.STOPPED) ;
        releasePlayer() ;
        setState(PlayerState.Stopped) ;
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release() ;
            player = null ;
        }
    }

    private void setItemStatus(ItemStatus status)
    {
        // Keyed by the uri of the item the player holds. It is reached only after startTrack has
        // set playerItem.
        if (cacheService != null) cacheService.setItemStatus(playerItem.uri, status) ;
    }

    private void setState(PlayerState newState)
    {
        state = newState ;
        if (playlist != null) playlist.playerState = newState ;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED") ;
        intent.putExtra(EXTRA + "STATE", newState.name()) ;
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0) ;
        broadcast(intent) ;
    }

    private void sendNowPlayingText(String text)
    {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text)) ;
    }

    private void sendError(String title)
    {
        // The track title is formatted into the error_playing_track string.
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title))) ;
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    public boolean hasTrack() { return isPlaying() || isPaused() ; }
    public String getTrackTitle()
    {
        AudioItem item = getCurrentItem() ;
        if (item == null) return "" ;
        // Falls back to the uri when the title is empty, and returns "" when there is no current
        // item.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri ;
    }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null ; }
    public Playlist getPlaylist() { return playlist ; }
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist ;
        // A newly set playlist takes on the current player state.
        if (playlist != null) playlist.playerState = state ;
    }
    /**
     * Stopped counts as loading as well as Preparing.
     */
    public boolean isLoading() { return state == PlayerState.Stopped || state == PlayerState.Preparing ; }
    public boolean isPaused() { return state == PlayerState.Paused ; }
    public boolean isPlaying() { return state == PlayerState.Playing ; }
    public boolean isStreaming() { return streaming ; }
    public PlayerState getState() { return state ; }
    /**
     * Without a playlist, repeat is OFF and shuffle is SEQUENTIAL.
     */
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL ; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode ; }
    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume ; }
    public void seekTo(int position)
    {
        // Ignored unless a prepared track exists. Listeners get the requested position, not the
        // one the player settles on.
        if (! hasTrack()) return ;
        player.seekTo(position) ;
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)) ;
    }
    /**
     * Both getters return -1 when no track is playing or paused.
     */
    public int getDuration() { return hasTrack() ? player.getDuration() : -1 ; }
    public int getPosition() { return hasTrack() ? player.getCurrentPosition() : -1 ; }
}
