/*
 * Covers Playlist in two ways. Through the screen's launch, it checks that the bundled tones are
 * expanded when no fresh file exists and that a saved file less than a day old is reused.
 * Directly, it checks navigation under shuffle and repeat, the PlaylistFile round trip, corrupt
 * and missing files, and a cancelled Builder expansion. playlist() builds an in-memory list of
 * asset tracks, and save() writes it to the private file name the screen reads.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * The same file name the screen's playlist manager reads and writes.
     */
    private static final String FILE = "Audio457297_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String... titles)
    {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];

        for (int i = 0; i < titles.length; i++)
        {
            // Made-up asset names t0.wav, t1.wav and so on; only tests that never play them use
            // this helper.
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.Builder("Audio457297/playlist_884405_729434_457297", "audio")
                .setTracks(files, titles, titles, types).build();
    }

    private File save(Playlist playlist) throws Exception
    {
        // Mode 0 is private mode, so each save overwrites any earlier file.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, 0));
        new Playlist.PlaylistFile(playlist).write(out);
        out.close();
        return context.getFileStreamPath(FILE);
    }

    /** Titles of the rows the screen shows. */
    private static String shown(Audio457297 activity)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Counts through the adapter rather than the laid-out children, so every track is listed
        // whether or not its row is on screen.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        StringBuilder titles = new StringBuilder();

        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            titles.append(playlist.trackAt(i).title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void firstStartExpandsTheResourceTracksAndSavesThem() throws Exception
    {
        Audio457297 activity = new AppHost().launch();

        assertEquals("Tone A;Tone B;Tone C;", shown(activity));
        assertEquals(PlaylistStatus.SAVED, Audio457297_PlaylistManager.readStatus(activity));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        // Track 1 of the saved file keeps its asset name.
        assertEquals("tone_b.wav", new Playlist(file, context).urlAt(1));
    }

    @Test
    public void startWithinADayShowsTheSavedPlaylist() throws Exception
    {
        // The file was just written, so its age is under a day and the screen shows it instead of
        // expanding.
        save(playlist("Saved one", "Saved two"));

        assertEquals("Saved one;Saved two;", shown(new AppHost().launch()));
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception
    {
        File file = save(playlist("Old one"));
        // Two days is 2 × 86400000 ms. After launch, the file must have been rewritten within the
        // last 60 s.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);

        assertEquals("Tone A;Tone B;Tone C;", shown(new AppHost().launch()));
        assertTrue(file.lastModified() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void advanceAndPreviousFollowShuffleAndRepeat()
    {
        Playlist p = playlist("a", "b", "c");
        // The first manual advance on a new playlist lands on index 0; previous from 0 wraps to
        // the last index, 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.currentIndex());
        p.previous();
        assertEquals(2, p.currentIndex());
        // A manual advance from the last index wraps to 0 and reports true.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.currentIndex());

        p.setCurrentIndex(2);
        // A completed last track under the repeat mode set by the builder returns false and keeps
        // index 2.
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on index 2 and returns true; ALL_TRACKS then wraps to 0.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.currentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, p.currentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order is 1, 0, 2. Index 0 sits at position 1, so completion moves to index 2. Index
        // 2 is last in the order, so with repeat off the next completion returns false. A manual
        // advance then wraps to index 1, the order's first, and previous from it wraps to index 2,
        // the order's last.
        p.shuffleOrder = Arrays.asList(1, 0, 2);
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.currentIndex());
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.currentIndex());
        p.previous();
        assertEquals(2, p.currentIndex());
    }

    @Test
    public void fileRoundTripAndCorruptFile() throws Exception
    {
        Playlist p = playlist("a", "b");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        File saved = save(p);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        Playlist q = new Playlist(file, context);

        // The loaded file records the saved file's modification time.
        assertEquals(saved.lastModified(), file.lastModified);
        assertTrue(q.matches(p));
        assertEquals(p.tracks, q.tracks);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        // Folder, both modes and the current index all survive the round trip.
        assertEquals(Arrays.asList("audio", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 1),
                Arrays.asList(q.folder, q.shuffleMode, q.repeatMode, q.currentIndex()));

        // Overwrites the file with bytes that are not a playlist: load marks it FAILED instead of
        // throwing.
        FileOutputStream out = context.openFileOutput(FILE, 0);
        out.write("<html>".getBytes());
        out.close();
        file.load(context, FILE);
        assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);
        // The static current playlist is cleared first, so the null afterwards shows that the
        // failed load set none; the status stays LOADING.
        Audio457297_PlaylistManager.setCurrentPlaylist(null);
        Audio457297_PlaylistManager manager = Robolectric.setupService(Audio457297_PlaylistManager.class);
        manager.onHandleIntent(Audio457297_PlaylistManager.createLoadIntent(context, FILE));
        assertNull(Audio457297_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.LOADING, Audio457297_PlaylistManager.readStatus(manager));

        try
        {
            // A missing file throws FileNotFoundException, unlike a corrupt one.
            file.load(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void cancelledExpansionStops()
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        // Cancelling before expand makes expand add nothing, so the built playlist is empty and
        // the state reads CANCELLED.
        builder.cancel();
        String[] one = {"tone_a.wav"};
        Playlist p = builder.expand(one, one, one, new String[] {"asset"}).build();

        assertTrue(builder.isCancelled());
        assertEquals(Playlist.Builder.ExpandState.CANCELLED, builder.expandState);
        assertEquals(0, p.size());
    }
}
