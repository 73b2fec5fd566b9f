package com.cydevia.lagucoldplay;

/**
 * Reads the tags of a file or remote track.
 */
public class LocalTrackInfoTask extends InfoTask<String, Void>
{
    private final InfoTask.Callback callback ;

    public LocalTrackInfoTask(InfoTask.Callback callback)
    {
        this.callback = callback ;
    }

    @Override
    protected Void doInBackground(String... uris)
    {
        if (callback != null) callback.onTrackInfo(null, null, null, null) ;
        return null ;
    }
}
