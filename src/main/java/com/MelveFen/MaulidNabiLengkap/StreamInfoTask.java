/*
 * Derives the statistics page address from a stream URL, downloads the page on AsyncTask's
 * background thread and parses it with StreamMetadata.parse. The result reaches the listener in
 * onPostExecute. Any IOException, a malformed URL included, yields StreamMetadata.empty(), so the
 * listener gets a value for every task that is not cancelled.
 */
package com.MelveFen.MaulidNabiLengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page /7.html from the server of a live stream.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
    /**
     * Applied separately to connecting and to each read, so a silent server ends the lookup after
     * about five seconds at whichever stage stalls.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final StreamInfoListener listener;

    public StreamInfoTask(StreamInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls)
    {
        HttpURLConnection connection = null;

        try
        {
            URL streamUrl = new URL(urls[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers give the page only to browsers and the stream to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                body.write(buffer, 0, count);
            }

            in.close();
            // The whole body is buffered and decoded as UTF-8 before parsing, because parse needs
            // the complete text to strip tags and split.
            return StreamMetadata.parse(body.toString("UTF-8"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
        finally
        {
            if (connection != null)
            {
                // Runs after success and after failure, releasing the connection in both cases.
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread. AsyncTask skips it for a cancelled task, so a cancelled lookup
     * never calls the listener.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata)
    {
        this.listener.onComplete(metadata);
    }
}
