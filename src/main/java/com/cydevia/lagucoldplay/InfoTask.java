package com.cydevia.lagucoldplay;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    public interface Callback
    {
        void onTrackInfo(String title, String album, String artist, String year) ;
    }

    // Title, album, artist and year, as the callback takes them
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        return new String[] {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST), retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)} ;
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release() ;
        }
        catch (IOException e)
        {
            e.printStackTrace() ;
        }
    }

    // Runs on the main thread, and only when the task was not cancelled. A source that could not
    // be read gives no tags, so the dialog shows the item's own title.
    static void report(Callback callback, String[] tags)
    {
        if (tags == null) tags = new String[4] ;
        if (callback != null) callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]) ;
    }
}
