/*
 * Holds a list of AudioItems with a current index, a repeat mode and a shuffled copy of the list
 * that serves as the play order while shuffle is on; advance and moveToPrevious walk that order
 * and map the result back to an index in items. PlaylistFile turns a playlist into JSON wrapped
 * with savedAtMillis and reads it back, and the file constructor rebuilds a Playlist from it.
 * Builder and PlaylistBuilder make playlists in memory. Every reshuffle draws from one static
 * Random that reset replaces, and the file and builder classes expose a volatile state that
 * another thread sets to cancel work in progress.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.support.v4.util.ObjectsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, its shuffle order and its repeat mode.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	public enum Source
	{
		AUTOMATIC
	}

	public enum AdvanceReason
	{
		MANUAL, TRACK_FINISHED
	}

	/**
	 * Shared by all playlists; reset swaps in a fresh instance.
	 */
	private static Random						random			= new Random();

	public String								id;
	public String								title;
	public String								description;
	public String								album;
	public String								artist;
	public String								imageName;
	public String								folder;
	public List<AudioItem>						items;
	public List<AudioItem>						shuffledItems;
	/**
	 * Kept alongside shuffleMode and saved separately, but getPlayOrder reads only shuffleMode;
	 * Builder sets both from the same value.
	 */
	public ShuffleMode							shuffleSetting	= ShuffleMode.SEQUENTIAL;
	public ShuffleMode							shuffleMode		= ShuffleMode.SEQUENTIAL;
	public RepeatMode							repeatMode		= RepeatMode.OFF;
	public Source								source			= Source.AUTOMATIC;
	public String								ownerClassName;
	public AudioService.PlayerState				playerState		= AudioService.PlayerState.Stopped;

	/**
	 * -1 means no current track. getCurrentIndex checks the range again, since items can change
	 * after the index was set.
	 */
	private int									currentIndex	= -1;

	Playlist()
	{
	}

	/**
	 * A playlist read back from its file.
	 */
	Playlist( PlaylistFile oFile, Context context )
	{
		JSONObject oJson = oFile.data;
		id = oJson.optString( "id", null );
		title = oJson.optString( "title", null );
		description = oJson.optString( "description", null );
		album = oJson.optString( "album", null );
		artist = oJson.optString( "artist", null );
		imageName = oJson.optString( "imageName", null );
		folder = oJson.optString( "folder", null );
		ownerClassName = oJson.optString( "ownerClassName", null );
		// A missing key gives the default, but a stored name that is not in the enum makes valueOf
		// throw IllegalArgumentException.
		shuffleSetting = ShuffleMode.valueOf( oJson.optString( "shuffleSetting", ShuffleMode.SEQUENTIAL.name() ) );
		shuffleMode = ShuffleMode.valueOf( oJson.optString( "shuffleMode", ShuffleMode.SEQUENTIAL.name() ) );
		repeatMode = RepeatMode.valueOf( oJson.optString( "repeatMode", RepeatMode.OFF.name() ) );
		items = new ArrayList<AudioItem>();
		JSONArray oItems = oJson.optJSONArray( "items" );
		// A missing items array leaves the playlist empty.
		for ( int i = 0; ( oItems != null ) && ( i < oItems.length() ); i++ )
		{
			// Each entry must be a JSON object; absent fields come back null and an absent type
			// means FILE.
			JSONObject oItem = oItems.optJSONObject( i );
			items.add( new AudioItem( oItem.optString( "uri", null ), oItem.optString( "title", null ),
					oItem.optString( "description", null ), oItem.optString( "album", null ), oItem.optString( "artist", null ),
					oItem.optString( "year", null ), AudioItem.ItemType.valueOf( oItem.optString( "type", "FILE" ) ) ) );
		}
		// This comes after items is filled, because setCurrentIndex checks against size; an
		// out-of-range stored index becomes -1. reshuffle then puts the current track first.
		setCurrentIndex( oJson.optInt( "currentIndex", -1 ) );
		reshuffle();
	}

	/**
	 * Whether the screen's saved playlist file, named after the screen's class, exists.
	 */
	public static boolean exists( Context context )
	{
		// For a context class named MainActivity this checks MainActivity_playlist.json in the
		// app's files directory.
		return context.getFileStreamPath( context.getClass().getSimpleName() + "_playlist.json" ).exists();
	}

	/**
	 * Starts a new shuffle order for the playlists that are shuffled from now on.
	 */
	public static void reset()
	{
		random = new Random();
	}

	public int size()
	{
		return ( items != null ) ? items.size() : 0;
	}

	public boolean isValidIndex( int nIndex )
	{
		return ( nIndex >= 0 ) && ( nIndex < size() );
	}

	public boolean canPlayIndex( int nIndex )
	{
		AudioItem oItem = getItem( nIndex );
		// An item with a null or empty uri counts as not playable.
		return ( oItem != null ) && ( oItem.uri != null ) && ( oItem.uri.length() > 0 );
	}

	public AudioItem getItem( int nIndex )
	{
		return isValidIndex( nIndex ) ? items.get( nIndex ) : null;
	}

	public String getItemUri( int nIndex )
	{
		AudioItem oItem = getItem( nIndex );
		return ( oItem != null ) ? oItem.uri : null;
	}

	public int getCurrentIndex()
	{
		return isValidIndex( currentIndex ) ? currentIndex : -1;
	}

	public void setCurrentIndex( int nIndex )
	{
		currentIndex = isValidIndex( nIndex ) ? nIndex : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( getCurrentIndex() );
	}

	/**
	 * The order that next and previous walk: the shuffled order while shuffle is on.
	 */
	private List<AudioItem> getPlayOrder()
	{
		// The size check catches a shuffled list left stale by changes to items since the last
		// reshuffle; in that case the plain order is used.
		if ( ( shuffleMode == ShuffleMode.SHUFFLE ) && ( shuffledItems != null ) && ( shuffledItems.size() == size() ) )
		{
			return shuffledItems;
		}
		return items;
	}

	/**
	 * Moves to the track that follows the current one. A finished track is played again under
	 * ONE_TRACK; after the last track the list starts over under ALL_TRACKS and ends otherwise.
	 * 
	 * @return true when there is a track to play, false when the playlist has ended.
	 */
	public boolean advance( AdvanceReason nReason )
	{
		if ( size() == 0 )
		{
			currentIndex = -1;
			return false;
		}
		int nCurrent = getCurrentIndex();
		// ONE_TRACK repeats only when a track finishes; a manual advance still moves on.
		if ( ( nReason == AdvanceReason.TRACK_FINISHED ) && ( repeatMode == RepeatMode.ONE_TRACK ) && ( nCurrent != -1 ) )
		{
			return true;
		}
		List<AudioItem> oOrder = getPlayOrder();
		// With no current track nPosition is -1, so the next step selects play-order position 0.
		// Example: items [A,B,C], shuffled [B,C,A], current A at index 2 gives position 2; 3 is
		// not below 3, so under ALL_TRACKS order[0]=B makes currentIndex 1.
		int nPosition = ( nCurrent != -1 ) ? oOrder.indexOf( items.get( nCurrent ) ) : -1;
		if ( nPosition + 1 < oOrder.size() )
		{
			currentIndex = items.indexOf( oOrder.get( nPosition + 1 ) );
			return true;
		}
		if ( repeatMode == RepeatMode.ALL_TRACKS )
		{
			currentIndex = items.indexOf( oOrder.get( 0 ) );
			return true;
		}
		// When the end is reached, currentIndex keeps the last track.
		return false;
	}

	/**
	 * Moves to the track before the current one. The first track stays current, unless the whole
	 * list repeats, when the last one follows.
	 */
	public boolean moveToPrevious()
	{
		if ( size() == 0 )
		{
			currentIndex = -1;
			return false;
		}
		List<AudioItem> oOrder = getPlayOrder();
		int nCurrent = getCurrentIndex();
		// With no current track the position is 0, so the first track is chosen, or the last one
		// under ALL_TRACKS.
		int nPosition = ( nCurrent != -1 ) ? oOrder.indexOf( items.get( nCurrent ) ) : 0;
		if ( nPosition > 0 )
		{
			nPosition--;
		}
		else if ( repeatMode == RepeatMode.ALL_TRACKS )
		{
			nPosition = oOrder.size() - 1;
		}
		// A non-empty list always yields a current track, so this method never returns false for
		// one.
		currentIndex = items.indexOf( oOrder.get( nPosition ) );
		return true;
	}

	/**
	 * A new shuffled order, which starts with the current track.
	 */
	public void reshuffle()
	{
		// Shuffling a copy leaves items in its original order.
		shuffledItems = ( items != null ) ? new ArrayList<AudioItem>( items ) : new ArrayList<AudioItem>();
		Collections.shuffle( shuffledItems, random );
		AudioItem oCurrent = getCurrentItem();
		if ( oCurrent != null )
		{
			// The current track is moved to the front, so a shuffled walk starts from it.
			shuffledItems.remove( oCurrent );
			shuffledItems.add( 0, oCurrent );
		}
	}

	/**
	 * The same playlist: the same id and owner.
	 */
	public boolean matches( Playlist oOther )
	{
		// ObjectsCompat.equals counts two nulls as equal, so two playlists with null id and owner
		// match.
		return ( oOther != null ) && ObjectsCompat.equals( id, oOther.id )
				&& ObjectsCompat.equals( ownerClassName, oOther.ownerClassName );
	}

	/**
	 * Builds a playlist in memory.
	 */
	public static class Builder
	{
		public enum BuildState
		{
			IDLE, CANCELLED, DONE
		}

		public String					id;
		public BuildState				state			= BuildState.IDLE;
		public ArrayList<AudioItem>		items;
		public long						timestamp;
		public Source					source			= Source.AUTOMATIC;
		public ShuffleMode				shuffleSetting	= ShuffleMode.SEQUENTIAL;
		public RepeatMode				repeatSetting	= RepeatMode.OFF;
		public String					ownerClassName;

		public Builder( Context context )
		{
		}

		public Playlist build()
		{
			Playlist oPlaylist = new Playlist();
			oPlaylist.id = id;
			// The builder's own list becomes the playlist's list, not a copy, so later changes to
			// one show in the other.
			oPlaylist.items = ( items != null ) ? items : new ArrayList<AudioItem>();
			oPlaylist.source = source;
			oPlaylist.shuffleSetting = shuffleSetting;
			// The live shuffle mode starts equal to the setting.
			oPlaylist.shuffleMode = shuffleSetting;
			oPlaylist.repeatMode = repeatSetting;
			oPlaylist.ownerClassName = ownerClassName;
			oPlaylist.reshuffle();
			return oPlaylist;
		}
	}

	/**
	 * A playlist's file in the app's files directory, written as JSON.
	 */
	public static class PlaylistFile
	{
		public enum FileState
		{
			PENDING, RUNNING, CANCELLING, CANCELLED, DONE
		}

		/**
		 * Volatile so that a cancel set on another thread is seen by load between reads.
		 */
		public volatile FileState	state	= FileState.PENDING;
		public long					savedAtMillis;
		JSONObject					data;

		public PlaylistFile()
		{
		}

		public PlaylistFile( Playlist oPlaylist )
		{
			data = new JSONObject();
			try
			{
				// org.json's put with a null value removes the key, so null fields are absent from
				// the file and read back as the optString default of null.
				data.put( "id", oPlaylist.id ).put( "title", oPlaylist.title ).put( "description", oPlaylist.description );
				data.put( "album", oPlaylist.album ).put( "artist", oPlaylist.artist ).put( "imageName", oPlaylist.imageName );
				data.put( "folder", oPlaylist.folder ).put( "ownerClassName", oPlaylist.ownerClassName );
				data.put( "shuffleSetting", oPlaylist.shuffleSetting.name() ).put( "shuffleMode", oPlaylist.shuffleMode.name() );
				// This is -1 when there is no current track, and it reads back as no current
				// track.
				data.put( "repeatMode", oPlaylist.repeatMode.name() ).put( "currentIndex", oPlaylist.getCurrentIndex() );
				JSONArray oItems = new JSONArray();
				for ( int i = 0; i < oPlaylist.size(); i++ )
				{
					AudioItem oItem = oPlaylist.getItem( i );
					oItems.put( new JSONObject().put( "uri", oItem.uri ).put( "title", oItem.title ).put( "description", oItem.description )
							.put( "album", oItem.album ).put( "artist", oItem.artist ).put( "year", oItem.year ).put( "type", oItem.type.name() ) );
				}
				data.put( "items", oItems );
			}
			catch ( JSONException e )
			{
				// Wrapped as unchecked so the constructor need not declare JSONException.
				throw new IllegalArgumentException( e );
			}
		}

		public boolean isCancelled()
		{
			return ( state == FileState.CANCELLING ) || ( state == FileState.CANCELLED );
		}

		/**
		 * Reads the file.
		 * 
		 * @throws java.io.FileNotFoundException
		 *             when there is no such file.
		 * @throws IOException
		 *             when it can't be read or parsed.
		 */
		public void load( Context context, String sFileName ) throws IOException
		{
			// A cancel before loading marks the file CANCELLED without opening it, leaving data
			// untouched.
			if ( isCancelled() )
			{
				state = FileState.CANCELLED;
				return;
			}
			state = FileState.RUNNING;
			// This is opened outside the try, so a FileNotFoundException leaves nothing to close.
			InputStream oInput = new FileInputStream( context.getFileStreamPath( sFileName ) );
			try
			{
				ByteArrayOutputStream oBytes = new ByteArrayOutputStream();
				byte[] aBuffer = new byte[8192];
				int nRead;
				while ( ( nRead = oInput.read( aBuffer ) ) != -1 )
				{
					// The cancel is checked after each read of up to 8 KB; on cancel the bytes
					// read so far are dropped, data keeps its old value and finally still closes
					// the stream.
					if ( state == FileState.CANCELLING )
					{
						state = FileState.CANCELLED;
						return;
					}
					oBytes.write( aBuffer, 0, nRead );
				}
				JSONObject oJson = new JSONObject( oBytes.toString( "UTF-8" ) );
				// A missing savedAtMillis or playlist key throws JSONException, which is rethrown
				// below as IOException.
				savedAtMillis = oJson.getLong( "savedAtMillis" );
				data = oJson.getJSONObject( "playlist" );
			}
			catch ( JSONException e )
			{
				throw new IOException( "Unreadable playlist file " + sFileName, e );
			}
			finally
			{
				oInput.close();
			}
			// A cancel that arrives after the last read still ends as CANCELLED even though data
			// was loaded.
			state = ( state == FileState.CANCELLING ) ? FileState.CANCELLED : FileState.DONE;
		}

		public void save( Context context, String sFileName ) throws IOException
		{
			state = FileState.RUNNING;
			savedAtMillis = System.currentTimeMillis();
			// MODE_PRIVATE replaces any existing file of that name.
			FileOutputStream oOutput = context.openFileOutput( sFileName, Context.MODE_PRIVATE );
			try
			{
				// Writes the {"savedAtMillis": ..., "playlist": data} wrapper that load expects.
				oOutput.write( new JSONObject().put( "savedAtMillis", savedAtMillis ).put( "playlist", data ).toString().getBytes( "UTF-8" ) );
			}
			catch ( JSONException e )
			{
				throw new IOException( e );
			}
			finally
			{
				oOutput.close();
			}
			// Only reached when the write succeeds; a thrown exception leaves the state RUNNING.
			state = FileState.DONE;
		}
	}

	/**
	 * Builds a playlist from the track arrays, on the playlist manager's worker thread.
	 */
	public static class PlaylistBuilder
	{
		public enum BuilderState
		{
			PENDING, RUNNING, CANCELLED, DONE
		}

		public volatile BuilderState	state	= BuilderState.PENDING;
		public String					description;
		public String					album;
		public String					artist;
		public String					imageName;

		private final String			id;
		private final String			title;
		private final ArrayList<AudioItem>	items	= new ArrayList<AudioItem>();
		private boolean					valid	= true;

		public PlaylistBuilder( String sId, String sTitle )
		{
			id = sId;
			title = sTitle;
		}

		/**
		 * Adds one track for each entry of the four arrays, which must have the same length.
		 */
		public PlaylistBuilder addTracks( String[] aFiles, String[] aTitles, String[] aDescriptions, String[] aTypes )
		{
			// A missing array or unequal lengths mark the builder invalid, so build returns null
			// even though tracks from earlier calls are kept.
			if ( ( aFiles == null ) || ( aTitles == null ) || ( aDescriptions == null ) || ( aTypes == null )
					|| ( aFiles.length != aTitles.length ) || ( aFiles.length != aDescriptions.length ) || ( aFiles.length != aTypes.length ) )
			{
				valid = false;
				return this;
			}
			if ( state == BuilderState.PENDING )
			{
				state = BuilderState.RUNNING;
			}
			// A cancel stops adding tracks between items; tracks already added remain.
			for ( int i = 0; ( i < aFiles.length ) && !isCancelled(); i++ )
			{
				AudioItem.Builder oItem = new AudioItem.Builder();
				oItem.uri = aFiles[i];
				oItem.title = aTitles[i];
				oItem.description = aDescriptions[i];
				// An unknown type name makes valueOf throw IllegalArgumentException.
				oItem.type = AudioItem.ItemType.valueOf( aTypes[i] );
				items.add( oItem.build() );
			}
			return this;
		}

		/**
		 * @return the playlist, or null when cancelled or given arrays of different lengths.
		 */
		public Playlist build()
		{
			if ( isCancelled() || !valid )
			{
				return null;
			}
			Playlist oPlaylist = new Playlist();
			oPlaylist.id = id;
			oPlaylist.title = title;
			oPlaylist.description = description;
			oPlaylist.album = album;
			oPlaylist.artist = artist;
			oPlaylist.imageName = imageName;
			// Copied so that later addTracks calls don't change a playlist already built.
			oPlaylist.items = new ArrayList<AudioItem>( items );
			// No current index is set here, so the shuffled order is fully random.
			oPlaylist.reshuffle();
			state = BuilderState.DONE;
			return oPlaylist;
		}

		public void cancel()
		{
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == BuilderState.CANCELLED;
		}
	}
}
