package com.cydevia.lagucoldplay;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
    public interface Callback
    {
        void onTrackInfo(String title, String album, String artist, String year) ;
    }
}
