/*
 * Copies one AudioItem to public storage and makes it a system sound, all on the IntentService
 * worker thread. It opens the source, copies it into the folder for the requested sound type, and
 * registers the copy in MediaStore with that type's flag. It then sets the new row as the default
 * for the type. Every outcome, including failures, becomes a single local broadcast, so callers
 * learn the result only by listening for the prefixed actions.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for a sound type, adds it to MediaStore and makes it the
 * default sound of that type. Reports RINGTONE_SET (type and URI) or ERROR (message).
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prepended to every extra key and result action, so the requester and the receivers must
     * build the same full names.
     */
    private static final String PREFIX = "com.MelveFen.MaulidNabiLengkap.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    /**
     * Picks the folder and MediaStore flag column from the type, opens and copies the source,
     * inserts the row and sets the default. The first exception at any step skips the rest and
     * turns into the ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // A missing type extra means TYPE_RINGTONE; any type other than notification or alarm also
        // keeps the ringtone folder and IS_RINGTONE column.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;

        if (type == RingtoneManager.TYPE_NOTIFICATION)
        {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        }
        else if (type == RingtoneManager.TYPE_ALARM)
        {
            directory = Environment.DIRECTORY_ALARMS;
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
        }

        Intent result;

        try
        {
            // Asset items are read from "<AUDIO_FOLDER extra>/<url>" in the APK, other items
            // straight from their URL. A missing item extra makes this line throw, and the catch
            // below reports it as ERROR.
            InputStream in = item.isAsset()
                    ? getAssets().open(intent.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + item.url)
                    : new URL(item.url).openStream();
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is not checked; if the folder cannot be made, the
            // FileOutputStream in copy throws and the request ends as ERROR.
            dir.mkdirs();
            // The file is named after the URL's last path segment, so two items with the same last
            // segment write the same file and the later copy overwrites the earlier.
            String name = Uri.parse(item.url).getLastPathSegment();
            File file = new File(dir, name);
            copy(in, file);

            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(column, true);

            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // A refused insert is turned into an exception so it reaches the same ERROR broadcast
            // as I/O failures; without it the default would be set to a null URI.
            if (uri == null)
            {
                throw new IOException("MediaStore refused " + file);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "URI", uri);
        }
        catch (Exception e)
        {
            // Any exception lands here, runtime ones included, and its toString() becomes the
            // message.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        // Both outcomes carry CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Streams the input into the file in 8 KiB chunks and takes ownership of the input. The
     * finally block closes it even when the file cannot be opened or a write fails; the output
     * stream is closed only if it was created.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        OutputStream out = null;

        try
        {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();

            if (out != null)
            {
                out.close();
            }
        }
    }
}
