package com.cydevia.lagucoldplay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service
{
    public enum PlayerState
    {
        Stopped, Preparing, Playing, Paused
    }

    int resumePosition ;

    private Playlist playlist ;
    private PlayerState state = PlayerState.Stopped ;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this) ;
    }

    public String getPlayAction() { return "com.cydevia.lagucoldplay.audio.action.PLAY" ; }
    public String getPauseAction() { return "com.cydevia.lagucoldplay.audio.action.PAUSE" ; }
    public String getStopAction() { return "com.cydevia.lagucoldplay.audio.action.STOP" ; }
    public String getPrevAction() { return "com.cydevia.lagucoldplay.audio.action.PREV" ; }
    public String getNextAction() { return "com.cydevia.lagucoldplay.audio.action.NEXT" ; }

    static void onPlaylistLoaded(Playlist loadedPlaylist)
    {
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist)
    {
    }

    public boolean hasTrack() { return false ; }
    public String getTrackTitle() { return "" ; }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null ; }
    public Playlist getPlaylist() { return playlist ; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist ; }
    public boolean isLoading() { return state == PlayerState.Stopped || state == PlayerState.Preparing ; }
    public boolean isPaused() { return state == PlayerState.Paused ; }
    public boolean isPlaying() { return state == PlayerState.Playing ; }
    public boolean isStreaming() { return false ; }
    public PlayerState getState() { return state ; }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF ; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL ; }
    public void setRepeatMode(Playlist.RepeatMode repeatMode) { if (playlist != null) playlist.repeatMode = repeatMode ; }
    public void setAutoResume(boolean autoResume) { }
    public void seekTo(int position) { }
    public int getDuration() { return -1 ; }
    public int getPosition() { return -1 ; }
}
