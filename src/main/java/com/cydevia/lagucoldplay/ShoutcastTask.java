package com.cydevia.lagucoldplay;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a bundled track.
 */
public class ShoutcastTask extends InfoTask<AssetFileDescriptor, Void>
{
    private final InfoTask.Callback callback ;

    public ShoutcastTask(InfoTask.Callback callback)
    {
        this.callback = callback ;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... descriptors)
    {
        if (callback != null) callback.onTrackInfo(null, null, null, null) ;
        return null ;
    }
}
