/*
 * Reads a bundled track's tags in the background and delivers them when the task finishes.
 * doInBackground points a MediaMetadataRetriever at the descriptor's byte range and passes it to
 * readTags. onPostExecute hands the tags, or null after a runtime failure, to report together with
 * the callback.
 */
package com.cydevia.lagucoldplay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetTrackInfoTask extends InfoTask<AssetFileDescriptor, String[]>
{
    private final InfoTask.Callback callback ;

    public AssetTrackInfoTask(InfoTask.Callback callback)
    {
        this.callback = callback ;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor passed to execute is read.
        AssetFileDescriptor descriptor = descriptors[0] ;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever() ;
        try
        {
            // The offset and length pick out this track's span, because an asset descriptor can
            // point into a larger packaged file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()) ;
            return readTags(retriever) ;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace() ;
            return null ;
        }
        finally
        {
            // The retriever is released and the descriptor closed on success and on failure alike.
            release(retriever) ;
            try
            {
                descriptor.close() ;
            }
            catch (IOException e)
            {
                e.printStackTrace() ;
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        report(callback, tags) ;
    }
}
