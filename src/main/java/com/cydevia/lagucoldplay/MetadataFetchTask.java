package com.cydevia.lagucoldplay;

/**
 * Fetches a live stream's figures from its server's status page.
 */
public class MetadataFetchTask extends InfoTask<String, TrackMetadata>
{
    public interface Callback
    {
        void onMetadataFetched(TrackMetadata metadata) ;
    }

    private final Callback callback ;

    public MetadataFetchTask(Callback callback)
    {
        this.callback = callback ;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris)
    {
        return null ;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        if (callback != null) callback.onMetadataFetched(metadata) ;
    }
}
