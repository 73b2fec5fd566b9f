/*
 * Sets a track as the default ringtone, notification or alarm sound on the IntentService worker
 * thread. onHandleIntent reads the item, folder and type extras, then calls addToMediaStore.
 * addToMediaStore picks the shared folder and MediaStore flag for the type, gets the bytes from
 * openTrack (a bundled asset, the download cache or the network) and writes them through copy. On
 * Android 10 and later the provider stores the file; earlier versions write the file first and
 * then register its path. If a URI comes back, it becomes the default for the type, and the run
 * ends with one local broadcast of success or error.
 */
package com.cydevia.lagucoldplay;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * The name given to super names the worker thread that IntentService runs onHandleIntent on.
     */
    public SetRingtoneService()
    {
        super("SetRingtoneService") ;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.cydevia.lagucoldplay.SetRingtoneService.AUDIO_ITEM") ;
        String folder = intent.getStringExtra("com.cydevia.lagucoldplay.SetRingtoneService.AUDIO_FOLDER") ;
        // A missing type extra falls back to the ringtone type.
        int type = intent.getIntExtra("com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE) ;
        // The action starts as the error action, so a null URI or any caught exception reports an
        // error without further checks.
        String action = "com.cydevia.lagucoldplay.SetRingtoneService.ERROR" ;
        try
        {
            Uri uri = addToMediaStore(item, folder, type) ;
            if (uri != null)
            {
                // An exception here, such as a refused settings write, also ends in the catch and
                // the error broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri) ;
                action = "com.cydevia.lagucoldplay.SetRingtoneService.RINGTONE_SET" ;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace() ;
        }
        // The broadcast carries no extras, so receivers learn only whether the default was set.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)) ;
    }

    // Copies the track into the shared folder of its type and adds it to MediaStore as that kind of sound
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws Exception
    {
        // Any type other than notification or alarm keeps the ringtone folder and flag, so
        // TYPE_ALL is stored as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES ;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE ;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS ;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION ;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS ;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM ;
        }
        String name = Uri.parse(item.uri).getLastPathSegment() ;
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)) ;

        ContentValues values = new ContentValues() ;
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name) ;
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*") ;
        values.put(flag, true) ;
        ContentResolver resolver = getContentResolver() ;
        // The stream is opened before either branch so the finally below closes it on both paths;
        // if opening fails, no MediaStore row or file is created.
        InputStream in = openTrack(item, folder) ;
        try
        {
            // Android 10 and later refuse a _data path: the provider places the file and takes its bytes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // With the ringtone type this gives "Ringtones/", the folder relative to shared
                // storage.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/") ;
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values) ;
                // The row is inserted before its bytes exist and is then filled through the
                // provider's output stream, which copy closes.
                if (uri != null) copy(in, resolver.openOutputStream(uri)) ;
                return uri ;
            }
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name) ;
            // mkdirs creates the shared folder if it is missing, and FileOutputStream overwrites
            // any earlier file of the same name.
            file.getParentFile().mkdirs() ;
            copy(in, new FileOutputStream(file)) ;
            // The path is recorded only after the copy finishes, so the inserted row points at a
            // complete file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath()) ;
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values) ;
        }
        finally
        {
            // Only the input is closed here, because copy closes each output stream itself.
            in.close() ;
        }
    }

    // A bundled asset, else a cached copy from the download cache, else the remote file
    private InputStream openTrack(AudioItem item, String folder) throws Exception
    {
        // An asset item's uri is a path under assets, prefixed by a non-empty folder, so folder
        // "audio" and uri "clocks.mp3" open "audio/clocks.mp3".
        if (item.isAsset())
        {
            String filename = item.uri ;
            if (folder != null && ! "".equals(folder)) filename = folder + "/" + filename ;
            return getAssets().open(filename) ;
        }
        // The map can be null when no cache is registered under this name, and then the track is
        // read from the network.
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat") ;
        String key = AudioItem.keyOf(item.uri) ;
        // A track already in the cache is read from its local file and is not downloaded again.
        if (cache != null && cache.isCached(key)) return new FileInputStream(cache.getPath(key)) ;
        // Any other item is streamed from its URL, and a bad URL or a network failure throws to
        // onHandleIntent's catch.
        return new URL(item.uri).openStream() ;
    }

    /**
     * Moves the data in 8 KiB chunks until read reports the end of the stream, and closes the
     * output even when a read or write fails; the caller owns and closes the input.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception
    {
        try
        {
            byte[] buffer = new byte[8192] ;
            int count ;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count) ;
        }
        finally
        {
            out.close() ;
        }
    }
}
