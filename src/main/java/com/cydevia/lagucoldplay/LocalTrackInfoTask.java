package com.cydevia.lagucoldplay;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a file or remote track.
 */
public class LocalTrackInfoTask extends InfoTask<String, String[]>
{
    private final InfoTask.Callback callback ;

    public LocalTrackInfoTask(InfoTask.Callback callback)
    {
        this.callback = callback ;
    }

    @Override
    protected String[] doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
        try
        {
            // A file uri is read from its path, any other (http, https) over the network.
            Uri uri = Uri.parse(uris[0]) ;
            if ("file".equals(uri.getScheme())) retriever.setDataSource(uri.getPath()) ;
            else retriever.setDataSource(uris[0], new HashMap<String, String>()) ;
            return readTags(retriever) ;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace() ;
            return null ;
        }
        finally
        {
            release(retriever) ;
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        report(callback, tags) ;
    }
}
