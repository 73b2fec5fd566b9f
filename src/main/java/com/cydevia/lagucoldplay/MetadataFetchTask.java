package com.cydevia.lagucoldplay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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

    // The page's body holds "currentlisteners,status,peak,max,unique,bitrate,songtitle". Null
    // when the page can't be had or read.
    @Override
    protected TrackMetadata doInBackground(String... uris)
    {
        HttpURLConnection connection = null ;
        try
        {
            // The status page sits at the root of the stream's server, whatever the stream's path.
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection() ;
            connection.setConnectTimeout(15000) ;
            connection.setReadTimeout(15000) ;
            // The server gives the page to browsers only; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0") ;
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null ;

            // A page is short, so reading stops after 8 KB in case the stream comes instead.
            InputStream in = connection.getInputStream() ;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
            byte[] buffer = new byte[1024] ;
            int count ;
            while (bytes.size() < 8192 && ! isCancelled() && (count = in.read(buffer)) != -1) bytes.write(buffer, 0, count) ;
            in.close() ;

            String[] fields = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7) ;
            if (fields.length < 7) return null ;
            TrackMetadata metadata = new TrackMetadata() ;
            metadata.currentListeners = Integer.parseInt(fields[0].trim()) ;
            metadata.online = Integer.parseInt(fields[1].trim()) ;
            metadata.peakListeners = Integer.parseInt(fields[2].trim()) ;
            metadata.maxListeners = Integer.parseInt(fields[3].trim()) ;
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim()) ;
            metadata.bitrate = Integer.parseInt(fields[5].trim()) ;
            metadata.streamTitle = fields[6].trim() ;
            return metadata ;
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace() ;
            return null ;
        }
        finally
        {
            if (connection != null) connection.disconnect() ;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata)
    {
        if (callback != null) callback.onMetadataFetched(metadata) ;
    }
}
