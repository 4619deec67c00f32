/*
 * Tests drive the real playback service through the launched screen by tapping rows, buttons and
 * menu items. After each action, host.settle() lets the queued work between screen and service
 * finish before the test checks both the service's state and the screen's views. run() advances
 * the main looper's virtual clock so that tracks play out, positions move and the pause blink
 * happens. setUp fetches the service from the host before launching the screen, and every test
 * then works on that pair.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screen drives the real AudioService, which plays the bundled tones (90 s each for
 * AppHost's media info).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of the intent extra keys; names such as TRACK_INDEX are appended to it when the PLAY
     * intent is built.
     */
    private static final String X = "com.MelveFen.MaulidNabiLengkap.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Audio457297 screen;
    private AudioService service;

    @Before
    public void setUp()
    {
        // A new AppHost is built for every test, and each test launches its own screen on it.
        host = new AppHost();
        service = host.service(AudioService.class);
        screen = host.launch();
    }

    @Test
    public void tappedTrackPlaysPausesResumesAndStops()
    {
        tapTrack(1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", text(R.id.track_title));
        // The total-time label shows the track's 90 s length in minutes and seconds: 90 s gives
        // "1:30".
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        // Five seconds of virtual playback pass before the pause, so the position checked after
        // resuming is about 5 s.
        run(Duration.ofSeconds(5));
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // The paused time blinks.
        run(Duration.ofMillis(500));
        // Half a second after the pause, the current-time label is in its hidden phase.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(service.isPlaying());
        // Positions are in milliseconds, and integer division accepts anything from 5000 to 5999.
        assertEquals(5, service.getCurrentPosition() / 1000);

        // Stop is an options-menu item, not a view, so it is clicked through the activity's shadow
        // rather than by tap().
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
        // With no track loaded, the service reports a position of -1 and the title label is
        // emptied.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousWrapAroundThePlaylist()
    {
        // Index 2 is the last of three tracks, so next wraps to index 0, and prev from 0 wraps
        // back to index 2.
        tapTrack(2);
        tap(R.id.next);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().currentIndex());

        tap(R.id.prev);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals("Tone C", text(R.id.track_title));
    }

    @Test
    public void streamedTrackPlaysFromItsUrlAndSeeks()
    {
        // The track object in the service's own playlist is changed before the tap, so playback of
        // row 0 takes the URL path and not the asset path.
        AudioItem track = service.getPlaylist().trackAt(0);
        track.source = AudioItem.Source.URL;
        track.url = "http://127.0.0.1/a.mp3";
        tapTrack(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        SeekBar bar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; progress 60000 ms becomes a seek to
        // 60 s, shown as "1:00".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.settle();
        assertEquals(60, service.getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));
        // 3723000 ms is 1 h 2 min 3 s, so the formatter's output for it gains an hours field:
        // "1:02:03".
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void completionFollowsTheRepeatMode()
    {
        // With repeat off, Tone B finishes after 91 s, one second past its 90 s length, and Tone C
        // follows. When Tone C finishes, there is no next track and the service stops.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        tapTrack(1);
        run(Duration.ofSeconds(91));
        assertTrue(service.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        run(Duration.ofSeconds(91));
        assertTrue(service.isStopped());

        // With single repeat, Tone C restarts when it completes, so its position is back under 2
        // s.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapTrack(2);
        run(Duration.ofSeconds(91));
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getNowPlayingText());
        assertTrue(service.getCurrentPosition() < 2000);

        // Repeat-all is switched on while Tone C is playing; at its end the playlist wraps to Tone
        // A.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        run(Duration.ofSeconds(91));
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheError()
    {
        // Only the location changes; the title stays "Tone A", and the error text shown uses that
        // title.
        service.getPlaylist().trackAt(0).url = "missing.wav";
        tapTrack(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void downloadAutoplayLoadsOrExpandsThePlaylistAndPlays() throws Exception
    {
        // As the screen's download-and-play item builds it, for a playlist the service lacks.
        String id = service.getPlaylist().id;
        // The service is left without a playlist, so the PLAY intent has to obtain one through the
        // load intent it carries.
        service.setPlaylist(null);
        Intent load = Audio457297_PlaylistManager.createLoadIntent(app, "Audio457297_playlist.json");
        // The extras ask for track index 2 of the playlist with the saved id, name the manager's
        // action prefix, and wrap the load intent as a PendingIntent.
        Intent play = new Intent("com.MelveFen.MaulidNabiLengkap.audio.action.PLAY", null, app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2)
                .putExtra(X + "PLAYER_TYPE", 0)
                .putExtra(X + "PLAYLIST_ID", id)
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio457297_PlaylistManager.getActionPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Request codes 1 and 2 keep the load and play PendingIntents distinct, so neither
        // replaces the other.
        PendingIntent.getService(app, 2, play, 0).send();
        host.settle();

        // The loaded playlist carries the same id as before, and index 2 plays Tone C.
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals("Tone C", text(R.id.track_title));

        // Without the saved file the screen expands the playlist, and the service plays that.
        shadowOf(screen).clickMenuItem(R.id.stop);
        service.setPlaylist(null);
        // Deleting the saved file leaves the load intent nothing to read, which forces the
        // expansion.
        app.deleteFile("Audio457297_playlist.json");
        PendingIntent.getService(app, 2, play, 0).send();
        host.settle();

        // The expanded playlist holds the three bundled tones.
        assertEquals(3, service.getPlaylist().size());
        assertTrue(service.isPlaying());
        assertEquals("Tone C", service.getNowPlayingText());
    }

    private void run(Duration duration)
    {
        // Advances the main looper's virtual time by the duration, then settles the host.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        host.settle();
    }

    private void tap(int id)
    {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapTrack(int index)
    {
        ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.settle();
    }

    private String text(int id)
    {
        // Label text as plain String, so it compares with the expected strings.
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
