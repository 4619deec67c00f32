/*
 * A loopback HTTP server serves three paths: an HTML page, a 404, and a slow audio body. The
 * screen is launched on a saved playlist of three URL tracks that point at them. Download (context
 * group 12) and cancel (group 13) are reached through the screen's context-item handler. A local
 * broadcast receiver records FileDownloader's broadcast names in order, except PROGRESS, which it
 * uses to fire a single cancel. download() then checks the recorded sequence, the source URI
 * extra, the cache state, and that no file is left behind.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.MelveFen.MaulidNabiLengkap.CacheItem.CacheState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** FileDownloader's refusals and its cancel, reached through the screen's download and cancel menu items. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String P = "com.MelveFen.MaulidNabiLengkap.";
    /**
     * Prefix of FileDownloader's broadcast actions; the receiver strips it to get the bare name.
     */
    private static final String FD = P + "FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Non-PROGRESS broadcast names, in the order received; cleared at the start of each download.
     */
    private final List<String> actions = new ArrayList<String>();
    /**
     * Track index to server URL, in the same order as the saved playlist.
     */
    private final String[] urls = new String[3];
    private Intent last;
    /**
     * One-shot flag: the first PROGRESS after it is set sends the cancel and clears it.
     */
    private boolean cancelOnProgress;
    private HttpServer server;
    private AppHost host;
    private Audio457297 screen;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system choose a free port, which is read back when the URLs are built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                OutputStream body = exchange.getResponseBody();
                try
                {
                    if (path.equals("/gone"))
                    {
                        // A length of -1 sends the 404 with no body.
                        exchange.sendResponseHeaders(404, -1);
                    }
                    else if (path.equals("/page"))
                    {
                        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                        // 6 is the byte length of "<html>".
                        exchange.sendResponseHeaders(200, 6);
                        body.write("<html>".getBytes());
                    }
                    else
                    {
                        // 8 KB every 10 ms, for up to 8 MB
                        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                        // A length of 0 makes the response chunked with no announced size. 1000
                        // chunks of 8192 bytes with 10 ms sleeps last at least 10 s, so a cancel
                        // lands mid-transfer.
                        exchange.sendResponseHeaders(200, 0);
                        for (int i = 0; i < 1000; i++)
                        {
                            body.write(new byte[8192]);
                            body.flush();
                            Thread.sleep(10);
                        }
                    }
                }
                catch (Exception e)
                {
                    // the client went away
                }
                // Reached after success and after the caught failure alike, so every exchange is
                // closed.
                exchange.close();
            }
        });
        server.start();
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the screen's saved playlist: three URL tracks
        String[] paths = {"/page", "/gone", "/track.mp3"};
        for (int i = 0; i < 3; i++)
        {
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + paths[i];
        }
        host = new AppHost();
        // Every track has type "url", so each is fetched from the loopback server.
        host.savePlaylist(urls, "url", "url", "url");

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
        {
            filter.addAction(FD + name);
        }
        // A broadcast that carries a category matches only if the filter lists it, so DEFAULT is
        // added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String name = intent.getAction().substring(FD.length());
                if (name.equals("PROGRESS"))
                {
                    // the slow track, once some bytes are written
                    if (cancelOnProgress) menu(13, 2);
                    // Cleared on every PROGRESS, so at most one cancel is sent; the cancel test
                    // then checks that a PROGRESS did arrive.
                    cancelOnProgress = false;
                    return;
                }
                actions.add(name);
                last = intent;
            }
        }, filter);
        screen = host.launch();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private void menu(int group, int track)
    {
        // The item id is the track index and the group picks the action. The handler must return
        // true to show it handled the item.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Downloads the track through the screen, waits for the end and checks it. */
    private void download(int track, String action, CacheItem.CacheState state)
    {
        actions.clear();
        menu(12, track);
        host.settle();
        // The cache map is read from the cache service instance the host holds.
        AudioCacheMap map = host.service(AudioCacheService.class).audioCacheMap;
        // Exactly two non-progress broadcasts are expected: DOWNLOADING, then the outcome.
        assertEquals(Arrays.asList("DOWNLOADING", action), actions);
        assertEquals(urls[track], last.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(state, map.getState(urls[track]));
        // The cache path must not exist after any of these outcomes.
        assertFalse(new File(map.getPath(urls[track])).exists());
    }

    @Test
    public void refusedTypeAndHttpErrorGiveErrorAndNoFile()
    {
        // Track 0 serves text/html and is refused by content type; track 1 answers 404.
        download(0, "ERROR", ERROR);
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        download(1, "ERROR", ERROR);
        assertTrue(last.getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelWhileDownloadingGivesCancelledAndNoFile()
    {
        // Arms the cancel for the slow track 2; the assertion after the download proves a PROGRESS
        // arrived to fire it.
        cancelOnProgress = true;
        download(2, "CANCELLED", CANCELLED);
        assertFalse(cancelOnProgress);
    }
}
