package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves and expands the shared playlist one intent at a time on the IntentService worker
 * thread. Each step's status is also written to shared preferences, so other components can query
 * it through readStatus without binding to the service.
 */
public class Audio500007_PlaylistManager extends IntentService
{
	public static final String EXTRA_FILENAME = "com.cydevia.lagucoldplay.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagucoldplay.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagucoldplay.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.cydevia.lagucoldplay.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagucoldplay.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagucoldplay.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagucoldplay.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.cydevia.lagucoldplay.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagucoldplay.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String ACTION_PREFIX = "com.cydevia.lagucoldplay.Audio500007.PlaylistManager.";
	/**
	 * This works during static initialisation only because ACTION_PREFIX is a compile-time
	 * constant. If it became a computed value declared below these fields, getActionPrefix() would
	 * return null here.
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	public static final String BROADCAST_NS_SEP = ".";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast" + BROADCAST_NS_SEP + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast" + BROADCAST_NS_SEP + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast" + BROADCAST_NS_SEP + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast" + BROADCAST_NS_SEP + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast" + BROADCAST_NS_SEP + "PLAYLIST_EXPANDED";

	public static final String SHARED_PREFERENCES = "com.cydevia.lagucoldplay.Audio500007.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	// The default maximum playlist age: one day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while the worker reads them.
	 */
	private volatile Playlist.PlaylistFile		loader = null;
	private volatile Playlist.PlaylistBuilder	expander = null;
	private volatile boolean 					cancelled = false;

	private volatile PlaylistStatus 			status = PlaylistStatus.UNKNOWN;
	/**
	 * This is static so the playlist outlives each service instance, which is destroyed once its
	 * queue drains.
	 */
	private static Playlist 					currentPlaylist = null;

	private LocalBroadcastManager				broadcastManager;

	public Audio500007_PlaylistManager()
	{
		super( "Audio500007_PlaylistManager" );
	}

	static Intent createLoadIntent( Context context, String sFileName )
	{
		Intent oIntent = new Intent( ACTION_LOAD, null, context, Audio500007_PlaylistManager.class );
		oIntent.putExtra( EXTRA_FILENAME, sFileName );
		// A maximum age of 0 means the stored playlist never expires.
		oIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return oIntent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get a broadcast manager for sending local broadcasts.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public int onStartCommand( Intent intent, int nFlags, int nStartId )
	{
        // Cancel is handled here on the main thread because queued intents wait behind the one the
        // worker is running. The intent is still passed to super, and onHandleIntent ignores it
        // when it is dequeued.
        if ( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			if ( loader != null )
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLING;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand( intent, nFlags, nStartId );
	}

	/**
	 * Cancels any load or expansion still in progress. A save in progress is left to finish.
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any loads in progress.
		if ( ( status != PlaylistStatus.SAVING ) && ( loader != null )
				&& ( ( loader.state == Playlist.PlaylistFile.FileState.PENDING ) || ( loader.state == Playlist.PlaylistFile.FileState.RUNNING ) ) )
		{
			// A save is not cancelled because savePlaylist reuses loader. While the status is
			// SAVING, loader's state belongs to the save.
			loader.state = Playlist.PlaylistFile.FileState.CANCELLING;
		}

		// Cancel any expands in progress.
		if ( ( expander != null ) && ( ( expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING ) || ( expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING ) ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Retrieve a playlist from internal storage.
	 * 
	 * @param sFileName
	 *            , the name of the Playlist file.
	 * @param nMaxAgeMillisecs
	 *            , how long this playlist is valid for; 0 or less means no limit.
	 * @return a Playlist or null if there was a problem with the parameters passed or reading
	 *         from disk.
	 */
	private Playlist loadPlaylist( String sFileName, long nMaxAgeMillisecs )
	{
		Playlist oLoadedPlaylist = null;

		if ( ( loader = new Playlist.PlaylistFile() ) != null )
		{
			try
			{
				// Load the playlist file.
				long nMillisecs = System.currentTimeMillis();
				loader.load( this, sFileName );

				// Only use the loaded data if loading was not cancelled.
				if ( !loader.isCancelled() && !( loader.state == Playlist.PlaylistFile.FileState.CANCELLED ) )
				{
					// A negative age means the saved time is later than now. The check below
					// treats that as stale too.
					long nAgeInMillisecs = nMillisecs - loader.savedAtMillis;

					if ( nMaxAgeMillisecs > 0 )
					{
						// Playlist maximum age is defined so check how long the playlist has
						// been stored.
						if ( ( nAgeInMillisecs < 0 ) || ( nAgeInMillisecs > nMaxAgeMillisecs ) )
						{
							// Too old, so just return null.
							setStatus( PlaylistStatus.STALE );
							// This returns null with status STALE. The NOT_LOADED broadcast then
							// carries that status so receivers can tell STALE from NOT_FOUND or
							// ERROR_LOADING.
							return oLoadedPlaylist;
						}
					}

					// File hasn't expired, so could be usable.
					oLoadedPlaylist = new Playlist( loader, this );

					// All done.
					setStatus( PlaylistStatus.FRESH );

					// AudioService is told about the playlist before onHandleIntent assigns
					// currentPlaylist.
					AudioService.onPlaylistLoaded( oLoadedPlaylist );
				}
			}
			catch ( FileNotFoundException e )
			{
				// Error loading, must return null.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				// Error loading, must return null.
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return oLoadedPlaylist;
	}

	/**
	 * This returns UNKNOWN when no status has ever been written.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Assume status is saved in our shared preferences.
		SharedPreferences oSPrefsLocal = context.getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
		if ( oSPrefsLocal != null )
		{
			if ( oSPrefsLocal.contains( PREF_STATUS ) )
			{
				// If we do have a STATUS flag, read it and return.
				status = PlaylistStatus.valueOf( oSPrefsLocal.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
			}
		}

		return status;
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			final String sFileName = intent.getStringExtra( EXTRA_FILENAME );
			final long nMaxAgeInMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

			if ( ( sFileName == null ) || "".equals( sFileName ) )
			{
				// A valid filename is mandatory, return immediately if not set.
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( sFileName, null );
				return;
			}

			Playlist oLoadedPlaylist = loadPlaylist( sFileName, nMaxAgeInMillisecs );

			// Cancellation is checked before the null result, so a cancelled load is reported as
			// CANCELLED_LOADING through BROADCAST_ERROR rather than as NOT_LOADED.
			if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
			{
				// This instance was cancelled, report it as an error.
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( sFileName, null );
				return;
			}
			if ( oLoadedPlaylist == null )
			{
				// Notify any interested parties that no Playlist could be loaded.
				Intent broadcast = new Intent();
				broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra( EXTRA_STATUS, status.name() );
				broadcast.putExtra( EXTRA_FILENAME, sFileName );
				broadcastManager.sendBroadcast( broadcast );
			}
			else
			{
				// Must notify any interested parties that we now have a new Playlist for them.
				if ( oLoadedPlaylist != null )
				{
					Intent broadcast = new Intent();
					broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );

					// Save this as the current Playlist.
					currentPlaylist = oLoadedPlaylist;

					broadcast.putExtra( EXTRA_FILENAME, sFileName );
					broadcast.putExtra( EXTRA_PLAYLIST_ID, oLoadedPlaylist.id );
					broadcastManager.sendBroadcast( broadcast );
				}
			}
		}

		else if ( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			// savePlaylist reports ERROR_SAVING itself if there is no current playlist or no file
			// name.
			savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
		}

		else if ( ACTION_CANCEL.equals( action ) )
		{
			return;
		}

		else if ( ACTION_EXPAND.equals( action ) )
		{
			// Expand the current playlist with the tracks listed in the given resource arrays.
			setStatus( PlaylistStatus.EXPANDING );
			Playlist oExpandedPlaylist = null;
			Playlist oAudioPlaylist = currentPlaylist;

			if ( oAudioPlaylist == null )
			{
				// There is no playlist to expand.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}
			String sPlaylistId = oAudioPlaylist.id;
			int nFilesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			int nTitlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			int nDescriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			int nTrackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			String sFileName = intent.getStringExtra( EXTRA_FILENAME );
			// Only an empty name disables saving here. A null name still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean bSavePlaylist = ( "".equals( sFileName ) == false ) ?
					intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false;

			// The flag may already be set by a cancel intent that arrived while an earlier intent
			// was running.
			if ( cancelled )
			{
				// This instance was cancelled before we got to processing this intent,
				// report it as an error.
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, sPlaylistId );
				return;
			}
			else
			{
				if ( ( oAudioPlaylist != null ) && ( getResources() != null ) )
				{
					// We need to create a matching PlaylistBuilder to handle the
					// expansion.
					expander = new Playlist.PlaylistBuilder( oAudioPlaylist.id, oAudioPlaylist.title );

					if ( expander != null )
					{
						String[] aAudioTrackFileNames = getResources().getStringArray( nFilesResId );
						String[] aAudioTrackTitles = getResources().getStringArray( nTitlesResId );
						String[] aAudioTrackDescriptions = getResources().getStringArray( nDescriptionsResId );
						String[] aAudioTrackTypes = getResources().getStringArray( nTrackTypesResId );

						expander.description = oAudioPlaylist.description;
						expander.album = oAudioPlaylist.album;
						expander.artist = oAudioPlaylist.artist;
						expander.imageName = oAudioPlaylist.imageName;

						// Add the tracks and create the expanded Playlist.
						oExpandedPlaylist = expander.addTracks( aAudioTrackFileNames, aAudioTrackTitles,
								aAudioTrackDescriptions, aAudioTrackTypes ).build();
					}
				}
			}

			// The builder can be cancelled from the main thread while addTracks or build runs, so
			// this is checked after building.
			if ( ( expander != null ) && expander.isCancelled() )
			{
				// This instance was cancelled, report it as an error.
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, sPlaylistId );
			}
			else
			{
				if ( oExpandedPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );

					AudioService.onPlaylistExpanded( oExpandedPlaylist );

					if ( oExpandedPlaylist != null )
					{
						// Must notify any interested parties that we now have a new Playlist.
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );

						// Save this as the current Playlist.
						currentPlaylist = oExpandedPlaylist;

						broadcast.putExtra( EXTRA_PLAYLIST_ID, oExpandedPlaylist.id );
						broadcastManager.sendBroadcast( broadcast );
					}
					if ( bSavePlaylist )
					{
						// Save the newly expanded playlist.
						savePlaylist( oExpandedPlaylist, sFileName );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, sPlaylistId );
				}
			}
		}
	}

	private void savePlaylist( Playlist oPlaylist, String sFileName )
	{
		if ( ( oPlaylist != null ) && ( sFileName != null ) && ( "".equals( sFileName ) == false ) )
		{
			setStatus( PlaylistStatus.SAVING );

			// Try and persist this Playlist instance to internal storage.
			loader = new Playlist.PlaylistFile( oPlaylist );
			if ( loader != null )
			{
				try
				{
					loader.save( this, sFileName );

					setStatus( PlaylistStatus.SAVED );

					// Notify any listeners that we've now saved a Playlist.
					broadcastSaved( sFileName );

					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		// This is reached for a null playlist, a null or empty name, or an IOException while
		// writing.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( sFileName, null );
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist( Playlist oPlaylist )
	{
		currentPlaylist = oPlaylist;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * SAVING does not count as busy here, unlike in isSavingOrExpanding.
	 */
	static boolean isBusy( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );

		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}

	/**
	 * The in-memory field feeds the EXTRA_STATUS of broadcasts. The preference feeds readStatus in
	 * other components.
	 */
	private void setStatus( PlaylistStatus nStatus )
	{
		status = nStatus;
		saveStatus( PREF_STATUS, nStatus );
	}

	private void saveStatus( String sPrefName, PlaylistStatus nStatus )
	{
		// Save the current playlist status.
		SharedPreferences oSPrefsLocal = getSharedPreferences( SHARED_PREFERENCES, Context.MODE_PRIVATE );
		if ( oSPrefsLocal != null )
		{
			SharedPreferences.Editor oEditor = oSPrefsLocal.edit();
			if ( oEditor != null )
			{
				oEditor.putString( sPrefName, nStatus.name() );
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				oEditor.commit();
			}
		}
	}

	/**
	 * For a successful save operation send message to listening activity.
	 * 
	 * @param sFileName
	 */
	private void broadcastSaved( String sFileName )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, sFileName );

		broadcastManager.sendBroadcast( broadcast );
	}

	/**
	 * Broadcast error message for listening activity.
	 * 
	 * @param sFileName
	 * @param sPlaylistId
	 */
	private void broadcastError( String sFileName, String sPlaylistId )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        // The status sent is whatever was set last, so callers must call setStatus before
        // broadcastError.
        broadcast.putExtra( EXTRA_STATUS, status.name() );
		if ( sFileName != null )
		{
			broadcast.putExtra( EXTRA_FILENAME, sFileName );
		}
		if ( sPlaylistId != null )
		{
			broadcast.putExtra( EXTRA_PLAYLIST_ID, sPlaylistId );
		}

		broadcastManager.sendBroadcast( broadcast );
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
