/*
 * Robolectric tests for the track info dialog that Audio457297 opens from its context menu. They
 * cover asset metadata read through the shadowed MediaMetadataRetriever, live statistics fetched
 * from a local HttpServer that imitates a stream's /7.html page, StreamMetadata's parsing of that
 * page, and cancelling the progress dialog mid-lookup. The server's reply waits on the latch
 * answer, so a test decides whether the lookup finishes at once or stays pending. stop() opens the
 * latch and shuts the server after each test.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AppHost host = new AppHost();
    /**
     * Holds every /7.html reply until counted down once. Further countDown calls leave the count
     * at zero, so calling it from both a test and stop() is harmless.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stop()
    {
        // Releases any handler thread still blocked in await before the server stops.
        answer.countDown();

        if (server != null)
        {
            server.stop(0);
        }
    }

    /** Serves body as /7.html once answer is counted down; saves and shows its stream and an unreachable one. */
    private Audio457297 launchLive(final String body) throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back to build the first URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                try
                {
                    // On interrupt the handler returns without sending a response.
                    answer.await();
                }
                catch (InterruptedException e)
                {
                    return;
                }
                // The declared length is the char count, which equals the UTF-8 byte count only
                // for ASCII bodies like those these tests pass.
                exchange.sendResponseHeaders(200, body.length());
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
                exchange.close();
            }
        });
        server.start();
        // The server answers only under /7.html, so the statistics page must be reached from the
        // first base URL. Nothing is expected to listen on loopback port 1, so the second track's
        // lookup fails.
        String[] urls = {"http://127.0.0.1:" + server.getAddress().getPort() + "/", "http://127.0.0.1:1/"};
        // The arrays are parallel, one entry per URL. The second array holds the titles that the
        // assertions look for.
        Playlist playlist = new Playlist.Builder("live", null)
                .setTracks(urls, new String[]{"Radio", "Gone"}, new String[]{"", ""}, new String[]{"live", "live"})
                .build();
        Context context = RuntimeEnvironment.getApplication();

        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name before the screen
        // is launched.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio457297_playlist.json", 0)))
        {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        return host.launch();
    }

    private static void select(Audio457297 screen, int index)
    {
        // The menu item's id carries the track index, and group 6 is what routes it to the track
        // info action in these tests.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private Dialog info(Audio457297 screen, int index)
    {
        select(screen, index);
        // Settling before reading the latest dialog makes it the result dialog rather than the
        // progress dialog.
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a view in the dialog, or null when it is hidden. */
    private static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        // The id must exist in the dialog and name a TextView, or this throws.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void assetTrackShowsRetrieverMetadata()
    {
        // Mapping every descriptor to "asset" makes whatever descriptor the retriever is given
        // find the metadata registered below.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform()
        {
            @Override
            public String toString(FileDescriptor fd, long offset)
            {
                return "asset";
            }
        });
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1990");
        Dialog dialog = info(host.launch(), 0);
        assertEquals("Low", text(dialog, R.id.title_text));
        assertEquals("Choir", text(dialog, R.id.artist_text));
        assertEquals("Hymns", text(dialog, R.id.album_text));
        assertEquals("1990", text(dialog, R.id.year_text));
        // A track that is not live shows no statistics and hides their heading.
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void liveStreamShowsStatisticsOrTitleAlone() throws IOException
    {
        // The latch opens before launch, so the lookup gets its reply immediately.
        answer.countDown();
        Audio457297 screen = launchLive("<html><body>3,1,5,32,2,128,Song, Part 2</body></html>");
        Dialog dialog = info(screen, 0);
        // In "3,1,5,32,2,128,Song, Part 2" the fields are, in order, current 3, status 1 (Online),
        // peak 5, max 32, unique 2 and bitrate 128. Commas after the sixth field stay in the song
        // title, which follows the track title and a blank line.
        assertEquals("Radio\n\nSong, Part 2", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);

        // The second track's server is unreachable, so only the track title is shown.
        dialog = info(screen, 1);
        assertEquals("Gone", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void statisticsBodyParse()
    {
        // Spaces and tags around the figures are dropped. A status of 0 parses, and the trailing
        // comma gives an empty song title.
        StreamMetadata metadata = StreamMetadata.parse(" <b>7, 0 ,9,50,4,64,</b>\n");
        assertEquals(7, metadata.currentListeners);
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("", metadata.getSongTitle());
        // A missing seventh field, a non-numeric figure or no figures at all each yield the shared
        // empty instance.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("1,1,5,32,2,128"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("1,1,x,32,2,128,Song"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html>Not found</html>"));
    }

    @Test
    public void cancellingProgressStopsLookup() throws IOException
    {
        // The latch stays closed, so the lookup is still waiting when the progress dialog is
        // cancelled.
        Audio457297 screen = launchLive("1,1,1,32,1,128,Song");
        select(screen, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The task is kept so its state can be checked after the cancel.
        TrackInfoTask task = screen.trackInfoTask;
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply is released only after the cancel. The checks below then show that the late
        // answer opens no info dialog.
        answer.countDown();
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(screen.showingTrackInfo);
    }
}
