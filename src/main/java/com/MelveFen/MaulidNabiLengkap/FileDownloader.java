/*
 * Runs as an IntentService: onStartCommand sees each intent at once on the main thread, while
 * onHandleIntent handles them one at a time on a worker thread. A request's URL enters queued on
 * arrival, and a CANCEL for a queued URL marks it in cancelled, which download checks before
 * connecting and before every write. When a request ends, its entry leaves queued, and the mark is
 * cleared once no request for that URL remains.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS and then one of DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's
 * extras. CANCEL acts on arrival, on the queued and running downloads of its URL.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.MelveFen.MaulidNabiLengkap.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /** Bytes received between two PROGRESS broadcasts. */
    private static final int PROGRESS_STEP = 65536;

    /** URLs of the requests received and not yet handled, one entry each; it guards cancelled too. */
    private final List<String> queued = new ArrayList<String>();

    /** URLs whose queued or running downloads are cancelled. */
    private final Set<String> cancelled = new HashSet<String>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String url = intent.getStringExtra(EXTRA_FROM_URI);

            synchronized (this.queued)
            {
                if (! ACTION_CANCEL.equals(intent.getAction()))
                {
                    // This is a list, not a set, so two pending requests for one URL are counted
                    // twice.
                    this.queued.add(url);
                }
                else if (this.queued.contains(url))
                {
                    // A cancel for a URL that is not queued is dropped and never affects a later
                    // request.
                    this.cancelled.add(url);
                }
            }
        }

        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        try
        {
            download(intent, url);
        }
        finally
        {
            synchronized (this.queued)
            {
                this.queued.remove(url);
                // Example: two requests for URL A are queued and a cancel arrives. After the first
                // ends, one entry is left, so A stays marked and the second request is cancelled
                // too. After that, A is cleared.
                if (! this.queued.contains(url)) this.cancelled.remove(url);
            }
        }
    }

    private boolean isCancelled(String url)
    {
        synchronized (this.queued)
        {
            return this.cancelled.contains(url);
        }
    }

    private void download(Intent request, String url)
    {
        // A request cancelled while it waited never opens a connection.
        if (isCancelled(url))
        {
            broadcast(request, "CANCELLED", null);
            return;
        }
        broadcast(request, "DOWNLOADING", null);

        // The file stays null until the response is accepted, so a failure before then has no file
        // to delete.
        File file = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lower-cased media type is compared: 'Audio/MPEG; charset=x' is looked up as
            // 'audio/mpeg', so the list must hold lower-case types.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength is -1 when the length is unknown, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            file = new File(request.getStringExtra(EXTRA_TO_PATH));
            OutputStream out = new FileOutputStream(file);
            try
            {
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // This is checked before each write, so a cancel takes effect within one read;
                    // the partial file is closed and then deleted.
                    if (isCancelled(url))
                    {
                        out.close();
                        file.delete();
                        broadcast(request, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;

                    // With full 8192-byte reads, this fires on every eighth read.
                    if (done - reported >= PROGRESS_STEP)
                    {
                        reported = done;
                        broadcastProgress(request, done, total);
                    }
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            // This sends the full count, since the last stretch under 65536 bytes was not reported
            // yet.
            broadcastProgress(request, done, total);
            broadcast(request, "DOWNLOADED", null);
        }
        catch (IOException e)
        {
            // Any partial file is removed; when getMessage is null, no ERROR_MESSAGE extra is
            // added.
            if (file != null) file.delete();
            broadcast(request, "ERROR", e.getMessage());
        }
        finally
        {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + "PROGRESS");
        intent.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        intent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        send(intent, request);
    }

    private void broadcast(Intent request, String name, String errorMessage)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        if (errorMessage != null) intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        send(intent, request);
    }

    private void send(Intent intent, Intent request)
    {
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only filters
        // that hold all of its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, such as FROM_URI and TO_PATH, is copied so that receivers can match
        // the broadcast to its request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
