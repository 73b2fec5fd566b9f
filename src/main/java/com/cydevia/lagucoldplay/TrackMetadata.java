package com.cydevia.lagucoldplay;

/**
 * A live stream's figures, as its server's status page gives them.
 */
public class TrackMetadata
{
    private static final TrackMetadata EMPTY = new TrackMetadata() ;

    int online ;
    int currentListeners ;
    int uniqueListeners ;
    int peakListeners ;
    int maxListeners ;
    int bitrate ;
    String streamTitle = "" ;

    public static TrackMetadata empty()
    {
        return EMPTY ;
    }

    public String getStreamTitle()
    {
        return streamTitle ;
    }
}
