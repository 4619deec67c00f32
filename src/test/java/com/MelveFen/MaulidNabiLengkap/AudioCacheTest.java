/*
 * Robolectric tests of the audio cache. Each test starts a loopback HTTP server that serves 1000
 * zero bytes for any path, saves a three-track URL playlist through AppHost and fetches the bound
 * AudioCacheService. Actions go through the screen's context-menu handlers or straight to the
 * service, and AppHost.settle waits for downloads, loaders and broadcasts. Results are checked
 * against the service's in-memory map and against files reloaded with AudioCacheLoader.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static com.MelveFen.MaulidNabiLengkap.CacheItem.CacheState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cache service and its helpers, driven through the screen's cache handlers, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The three track URLs, which point at the server's chosen port and are filled in setUp.
     */
    private final String[] urls = new String[3];
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException
    {
        // Port 0 lets the system pick a free port, so parallel runs do not clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                // Every path answers with the same 1000-byte audio/mpeg body, which is why
                // downloaded files are checked for a length of 1000.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, 1000);
                exchange.getResponseBody().write(new byte[1000]);
                exchange.close();
            }
        });
        server.start();
        // Mounted storage makes Storage.isAvailable() true for the cache code.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // the screen's saved playlist: three URL tracks
        for (int i = 0; i < 3; i++)
        {
            urls[i] = "http://127.0.0.1:" + server.getAddress().getPort() + "/t" + i + ".mp3";
        }
        // The host is built before the playlist is saved, because its constructor clears the
        // statics and binds the cache service that the tests use.
        host = new AppHost();
        host.savePlaylist(urls, "url", "url", "url");
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown()
    {
        // Stops the server at once so the next test can bind its own.
        server.stop(0);
    }

    /**
     * Builds a fake context item whose group selects the screen's cache handler and whose item id
     * is the track index. It asserts that the screen handled it, then settles so the resulting
     * work finishes.
     */
    private void menu(Audio457297 screen, int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        host.settle();
    }

    /** What AudioCacheLoader reads from a copy of the named cache file. */
    private AudioCacheMap loadCopy(String name) throws IOException
    {
        Files.copy(app.getFileStreamPath(name).toPath(), app.getFileStreamPath("copy.dat").toPath());
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", "copy.dat"));
        host.settle();
        // The loader stores its result in the service's static registry under the file name, which
        // is where it is read back.
        return AudioCacheService.getCacheMap("copy.dat");
    }

    @Test
    public void downloadIsSavedAndDeleteRemovesIt() throws IOException
    {
        Audio457297 screen = host.launch();
        // Group 12 on track 0 downloads it; the file holds the server's 1000 bytes and the item is
        // DOWNLOADED.
        menu(screen, 12, 0);
        String path = cache.getPath(urls[0]);
        assertEquals(1000, new File(path).length());
        assertEquals(DOWNLOADED, cache.getItem(urls[0]).state);
        assertTrue(cache.isCached(urls[0]));
        // The saved cache file records the download and the same path, not only the in-memory map.
        AudioCacheMap saved = loadCopy("audio_cache.dat");
        assertTrue(saved.isCached(urls[0]));
        assertEquals(path, saved.getPath(urls[0]));
        // Nothing is fetched again, so nothing stays in the foreground.
        menu(screen, 12, 0);
        // A second download request for a cached track leaves the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Group 19 deletes the download: the file is gone and the item goes back to READY rather
        // than NONE.
        menu(screen, 19, 0);
        assertFalse(new File(path).exists());
        assertEquals(READY, cache.getItem(urls[0]).state);
        assertFalse(cache.isCached(urls[0]));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileRestartRewindsAndDeleteStreams()
    {
        Audio457297 screen = host.launch();
        // Group 11 downloads track 1 and plays it, and the player's data source is the cached file
        // path, not the URL.
        menu(screen, 11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isCached(urls[1]));
        assertTrue(player.isPlaying());
        assertEquals(urls[1], player.getCurrentItem().url);
        assertEquals(DataSource.toDataSource(cache.getPath(urls[1])), dataSource(player));
        assertFalse(player.isStreaming());

        // The position is set in both the cache and the player, so group 18 is shown to reset both
        // to 0.
        cache.setItemPosition(urls[1], 5000);
        player.seekTo(5000);
        menu(screen, 18, 1);
        assertEquals(0, cache.getItem(urls[1]).position);
        assertEquals(0, player.getCurrentPosition());

        // After the download is deleted (group 19), group 14 plays the URL and the player reports
        // streaming.
        menu(screen, 19, 1);
        menu(screen, 14, 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(urls[1]), dataSource(player));
        assertTrue(player.isStreaming());
    }

    private static DataSource dataSource(AudioService player)
    {
        // Reads AudioService's private MediaPlayer field to reach its shadow's data source.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "player");
        return shadowOf(mediaPlayer).getDataSource();
    }

    @Test
    public void screenCacheFileIsMergedIntoCurrentAndDeleted() throws IOException
    {
        // Two maps are built without a directory: one saved as the current cache file and one as
        // the screen's own file, both with an entry for urls[2].
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus(urls[0], STOPPED);
        current.setStatus(urls[2], PAUSED);
        current.save(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setStatus(urls[1], STOPPED);
        screenMap.setStatus(urls[2], ERROR);
        screenMap.save(app.getFileStreamPath("Audio457297_cache.dat"));

        // Launching merges the screen's file into the current map: urls[1] is added, urls[2] keeps
        // the current file's state, and the screen file is deleted and recorded as not found.
        host.launch();
        assertEquals(STOPPED, cache.getItem(urls[0]).state);
        assertEquals(STOPPED, cache.getItem(urls[1]).state);
        // the current file's entry wins
        assertEquals(PAUSED, cache.getItem(urls[2]).state);
        assertFalse(app.getFileStreamPath("Audio457297_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio457297_cache.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio457297_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws IOException
    {
        // Makes audio_cache.dat current and waits for it to load, then keeps a reference to that
        // map.
        cache.setCurrentFile("audio_cache.dat", true);
        host.settle();
        AudioCacheMap old = cache.audioCacheMap;
        cache.download(urls[0]);
        // The current file changes before settle, so the download finishes while other.dat is
        // current. Its result must reach the old map and its saved file, not the new current map.
        cache.setCurrentFile("other.dat", false);
        host.settle();

        assertFalse(cache.hasItem(urls[0]));
        assertEquals(DOWNLOADED, old.getState(urls[0]));
        assertTrue(new File(old.getPath(urls[0])).exists());
        assertTrue(loadCopy("audio_cache.dat").isCached(urls[0]));

        // A file that is not the current one loads each time it is asked for.
        Intent load = new Intent("com.MelveFen.MaulidNabiLengkap.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.MelveFen.MaulidNabiLengkap.extra.FILENAME", "audio_cache.dat");
        app.startService(load);
        host.settle();
        AudioCacheMap changed = new AudioCacheMap(null);
        changed.setStatus(urls[2], PAUSED);
        // The file is rewritten between two identical load requests, and the second load is
        // expected to return the new PAUSED entry.
        changed.save(app.getFileStreamPath("audio_cache.dat"));
        app.startService(load);
        host.settle();
        assertEquals(PAUSED, AudioCacheService.getCacheMap("audio_cache.dat").getState(urls[2]));
    }

    @Test
    public void cacheSyncChecksDownloadedItemsAgainstTheirFiles() throws IOException
    {
        // Built without the launch intent; the playlist saved in setUp is what the screen shows.
        ActivityController<Audio457297> screen = Robolectric.buildActivity(Audio457297.class).setup();
        host.settle();
        // gone.mp3 is never created, so two of the items claim a missing absolute file.
        String gone = new File(app.getFilesDir(), "gone.mp3").getPath();
        // a relative path is under the cache folder
        new File(cache.audioCacheMap.getDirectory()).mkdirs();
        new File(cache.audioCacheMap.getDirectory(), "t2.mp3").createNewFile();
        // urls[0] and urls[1] point at the missing file, and urls[2] at a relative name that
        // exists under the cache folder.
        String[] paths = {gone, gone, "t2.mp3"};

        for (int i = 0; i < 3; i++)
        {
            cache.audioCacheMap.setPath(urls[i], paths[i]);
            cache.setItemStatus(urls[i], DOWNLOADED);
        }
        // Only urls[0] gets the flag, and the checks below expect it to be uncached while urls[1]
        // returns to NONE.
        cache.setItemFlag(urls[0], true);

        // the sync runs when the screen, back with its playlist, connects again
        screen.pause().stop().restart().resume();
        host.settle();
        assertFalse(cache.isCached(urls[0]));
        assertEquals(NONE, cache.getItem(urls[1]).state);
        assertTrue(cache.isCached(urls[2]));
    }
}
