package com.cydevia.lagucoldplay;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

/**
 * One track of a playlist. It travels in intents and the saved instance state.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The names are the values of the track types array.
	 */
	public enum ItemType
	{
		FILE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new Builder().build();

	public final String		uri;
	public final String		title;
	public final String		description;
	public final String		album;
	public final String		artist;
	public final String		year;
	public final ItemType	type;

	AudioItem( String sUri, String sTitle, String sDescription, String sAlbum, String sArtist, String sYear, ItemType nType )
	{
		uri = sUri;
		title = sTitle;
		description = sDescription;
		album = sAlbum;
		artist = sArtist;
		year = sYear;
		type = ( nType != null ) ? nType : ItemType.FILE;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * The key the download cache files an item's uri under.
	 */
	public static String keyOf( String sUri )
	{
		return ( sUri != null ) ? sUri.trim() : "";
	}

	public static boolean isSameTrack( AudioItem oFirst, AudioItem oSecond )
	{
		return ( oFirst != null ) && ( oSecond != null ) && ( oFirst.uri != null ) && ( oSecond.uri != null )
				&& keyOf( oFirst.uri ).equalsIgnoreCase( keyOf( oSecond.uri ) );
	}

	/**
	 * A bundled file: a uri with no scheme, found under the playlist's folder in the assets.
	 */
	public boolean isAsset()
	{
		return ( uri != null ) && ( uri.length() > 0 ) && ( Uri.parse( uri ).getScheme() == null );
	}

	/**
	 * A file that can be downloaded over http or https.
	 */
	public boolean isDownloadable()
	{
		String sScheme = ( uri != null ) ? Uri.parse( uri ).getScheme() : null;
		return "http".equalsIgnoreCase( sScheme ) || "https".equalsIgnoreCase( sScheme );
	}

	/**
	 * A live stream is shared and shown with its address.
	 */
	public boolean showsUri()
	{
		return type.isLiveStream();
	}

	@Override
	public boolean equals( Object oOther )
	{
		if ( this == oOther )
		{
			return true;
		}
		if ( !( oOther instanceof AudioItem ) )
		{
			return false;
		}
		AudioItem oItem = (AudioItem) oOther;
		return ObjectsCompat.equals( uri, oItem.uri ) && ObjectsCompat.equals( title, oItem.title )
				&& ObjectsCompat.equals( description, oItem.description ) && ObjectsCompat.equals( album, oItem.album )
				&& ObjectsCompat.equals( artist, oItem.artist ) && ObjectsCompat.equals( year, oItem.year )
				&& ( type == oItem.type );
	}

	@Override
	public int hashCode()
	{
		return ( uri != null ) ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel oParcel, int nFlags )
	{
		oParcel.writeString( uri );
		oParcel.writeString( title );
		oParcel.writeString( description );
		oParcel.writeString( album );
		oParcel.writeString( artist );
		oParcel.writeString( year );
		oParcel.writeString( type.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( Parcel oParcel )
		{
			return new AudioItem( oParcel.readString(), oParcel.readString(), oParcel.readString(), oParcel.readString(),
					oParcel.readString(), oParcel.readString(), ItemType.valueOf( oParcel.readString() ) );
		}

		@Override
		public AudioItem[] newArray( int nSize )
		{
			return new AudioItem[nSize];
		}
	};

	public static class Builder
	{
		public String	uri;
		public String	title;
		public String	description;
		public ItemType	type;

		public AudioItem build()
		{
			return new AudioItem( uri, title, description, null, null, null, type );
		}
	}
}
