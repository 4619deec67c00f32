/*
 * Keeps an ordered list of AudioItem tracks with a current index, and moves that index through
 * either the list order or a shuffled permutation. A Builder turns parallel arrays into tracks,
 * and build then draws a fresh shuffle order. PlaylistFile stores the arrays, modes, index and
 * order as one JSON object, and the loading constructor rebuilds the tracks from those arrays.
 * advance and previous both map between track indexes and play-order steps through stepOf and
 * trackOf.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index and shuffle and repeat modes. Made by a Builder, or from
 * a saved PlaylistFile.
 */
public class Playlist
{
    private static final String TAG = "Playlist";

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /** Why the index moves on: a user request, or the end of the current track. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_COMPLETED
    }

    public String id;
    public String title;
    /** Asset folder: an asset track opens as folder + "/" + url. */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> tracks;
    /** A permutation of the track indexes: the play order while shuffle is on. */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    public int position = -1;
    /**
     * These are parallel arrays: entry i of each describes track i. They are kept beside tracks
     * because the saved file stores them, not the tracks.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    private Playlist(Builder builder)
    {
        this.id = builder.playlistId;
        this.folder = builder.folder;
        this.ownerClassName = builder.ownerClassName;
        this.loadMode = builder.loadMode;
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        this.files = builder.files;
        this.titles = builder.titles;
        this.descriptions = builder.descriptions;
        this.trackTypes = builder.trackTypes;
        this.tracks = builder.tracks;
        // This must come after tracks is set, since reshuffle sizes the order from it; a loaded
        // playlist keeps its saved order instead.
        reshuffle();
    }

    /** Builds the playlist that a loaded file held. */
    public Playlist(PlaylistFile file, Context context)
    {
        JSONObject o = file.json;
        this.id = o.optString("id", null);
        this.title = o.optString("title", null);
        this.folder = o.optString("folder", null);
        this.ownerClassName = o.optString("ownerClassName", null);
        // valueOf needs the stored text to match a constant exactly; write stores name(), so any
        // file it wrote reads back.
        this.loadMode = LoadMode.valueOf(o.optString("loadMode"));
        this.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode"));
        this.repeatMode = RepeatMode.valueOf(o.optString("repeatMode"));
        this.position = o.optInt("position", -1);
        this.files = strings(o.optJSONArray("files"));
        this.titles = strings(o.optJSONArray("titles"));
        this.descriptions = strings(o.optJSONArray("descriptions"));
        this.trackTypes = strings(o.optJSONArray("trackTypes"));
        // A fresh, uncancelled Builder turns every saved entry into a track, and only its list is
        // kept.
        this.tracks = new Builder(id, folder).setTracks(files, titles, descriptions, trackTypes).tracks;
        // The saved order is copied, not redrawn, so shuffle play keeps the same sequence after a
        // reload.
        JSONArray order = o.optJSONArray("shuffleOrder");
        this.shuffleOrder = new ArrayList<>();

        for (int i = 0; i < order.length(); i++)
        {
            this.shuffleOrder.add(order.optInt(i));
        }
    }

    /**
     * JSON nulls come back as Java nulls rather than as text, and a missing array gives null, so
     * each array field reads back as it was written.
     */
    private static String[] strings(JSONArray array)
    {
        if (array == null)
        {
            return null;
        }
        String[] s = new String[array.length()];

        for (int i = 0; i < s.length; i++)
        {
            s[i] = array.isNull(i) ? null : array.optString(i);
        }
        return s;
    }

    /**
     * A null array gives null, and put with a null value leaves the key out, so load finds no
     * array and strings returns null.
     */
    private static JSONArray json(String[] s)
    {
        return (s == null) ? null : new JSONArray(Arrays.asList(s));
    }

    /** True when the app keeps its playlist as a saved file. */
    public static boolean isSavedPlaylist(Context context)
    {
        return context.getResources().getBoolean(R.bool.saved_playlist);
    }

    /** Logs the playlist the manager holds. */
    public static void logState()
    {
        Playlist p = Audio457297_PlaylistManager.getCurrentPlaylist();
        Log.d(TAG, (p == null) ? "no current playlist"
                : p.id + ": " + p.size() + " tracks, index " + p.position + ", " + p.playerState);
    }

    /** True when both represent the same list: same id and owner. */
    public boolean matches(Playlist other)
    {
        // Only id and owner are compared, never tracks or index; TextUtils.equals counts two nulls
        // as equal, so two unnamed playlists of one owner match.
        return (other != null) && TextUtils.equals(id, other.id)
                && TextUtils.equals(ownerClassName, other.ownerClassName);
    }

    public int size()
    {
        return tracks.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < size());
    }

    public AudioItem trackAt(int index)
    {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String urlAt(int index)
    {
        AudioItem item = trackAt(index);
        return (item == null) ? null : item.url;
    }

    /** True for a valid index whose track has a url. */
    public boolean canPlay(int index)
    {
        // TextUtils.isEmpty is true for both null and the empty string, so a bad index and a track
        // with an empty url both give false.
        return !TextUtils.isEmpty(urlAt(index));
    }

    public int currentIndex()
    {
        return position;
    }

    public void setCurrentIndex(int index)
    {
        this.position = index;
    }

    public AudioItem currentTrack()
    {
        return trackAt(position);
    }

    /**
     * Draws a new random permutation of 0 to size() - 1; with four tracks it might be [2, 0, 3,
     * 1]. The current index stays, so the same track keeps playing from a new place in the order.
     */
    public void reshuffle()
    {
        List<Integer> order = new ArrayList<>();

        for (int i = 0; i < size(); i++)
        {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    // Step in play order of a track index, and the track index at a step.
    private int stepOf(int index)
    {
        // indexOf gives -1 for an index not in the order, such as -1 for no track, so the step
        // after it is 0.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.indexOf(index) : index;
    }

    private int trackOf(int step)
    {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleOrder.get(step) : step;
    }

    /**
     * Moves to the next track in play order. A MANUAL advance wraps after the last track; at the
     * end of a track, ONE_TRACK stays, ALL_TRACKS wraps and OFF ends after the last one.
     *
     * @return false when there is no next track (the index is then left as it was)
     */
    public boolean advance(AdvanceReason reason)
    {
        boolean completed = reason == AdvanceReason.TRACK_COMPLETED;

        if (size() == 0)
        {
            return false;
        }
        // Repeat-one holds the index only on natural completion. A MANUAL advance moves on, and
        // with no valid current track it takes the normal step.
        if (completed && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(position))
        {
            return true;
        }
        // From index -1, sequential and shuffle both give step 0, so play starts at the first
        // track in play order.
        int step = stepOf(position) + 1;

        // Example: four tracks, index 3, OFF, sequential. Step 4 is not below 4, so this returns
        // false and the index stays 3.
        if (completed && (repeatMode == RepeatMode.OFF) && (step >= size()))
        {
            return false;
        }
        // The modulo wraps MANUAL and ALL_TRACKS advances, so step 4 of four tracks becomes step
        // 0. With shuffle order [2, 0, 3, 1] and index 0, stepOf gives 1, so step 2 picks track 3.
        this.position = trackOf(step % size());
        return true;
    }

    /** Moves to the previous track in play order, wrapping before the first. */
    public void previous()
    {
        if (size() != 0)
        {
            int step = stepOf(position) - 1;
            // Step -1 wraps to the last step, size() - 1. From index -1, stepOf gives -1, the step
            // becomes -2, and that also lands on the last step. repeatMode plays no part here.
            this.position = trackOf((step < 0) ? size() - 1 : step);
        }
    }

    public static class Builder
    {
        public enum ExpandState
        {
            PENDING, RUNNING, EXPANDED, CANCELLED, NOT_EXPANDABLE
        }

        public String playlistId;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /** Read from other threads while expand runs. */
        public volatile ExpandState expandState = ExpandState.PENDING;
        /**
         * This is never cleared once set, so after cancel() every later setTracks call stops at
         * once and makes no tracks.
         */
        private volatile boolean cancelled;
        private final String folder;
        private List<AudioItem> tracks = new ArrayList<>();

        /** A builder for the given screen's playlist of assets in the "audio" folder. */
        public Builder(Context context)
        {
            this(null, "audio");
            this.ownerClassName = context.getClass().getName();
        }

        public Builder(String playlistId, String folder)
        {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        /** Makes one track per entry of the parallel arrays, until cancel() is called. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // A new list on each call drops earlier tracks. The array fields are set before the
            // loop, so after a cancel they can hold more entries than there are tracks.
            this.tracks = new ArrayList<>();

            // files sets the count, so titles, descriptions and trackTypes need at least
            // files.length entries; null files gives no tracks. Checking cancelled on each entry
            // lets cancel() on another thread stop the loop part way.
            for (int i = 0; (files != null) && (i < files.length) && (!cancelled); i++)
            {
                this.tracks.add(new AudioItem(titles[i], files[i], descriptions[i],
                        AudioItem.Source.forType(trackTypes[i])));
            }
            return this;
        }

        /** Makes the tracks from the given arrays on the calling thread; stops on cancel(). */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.expandState = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, trackTypes);
            // Other threads see RUNNING for the whole loop. The end state is CANCELLED if cancel()
            // came at any time before this line, even after the last track was made.
            this.expandState = cancelled ? ExpandState.CANCELLED : ExpandState.EXPANDED;
            return this;
        }

        public void cancel()
        {
            this.cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public Playlist build()
        {
            // The playlist shares the builder's list and arrays rather than copying them, and
            // draws its own shuffle order.
            return new Playlist(this);
        }
    }

    /** A playlist saved as JSON in the app's files folder. */
    public static class PlaylistFile
    {
        public enum FileState
        {
            PENDING, WRITING, WRITTEN, READ, FAILED, CANCELLED
        }

        /** Set to CANCELLED from other threads. */
        public volatile FileState state = FileState.PENDING;
        /** Modification time of the loaded file, epoch ms. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException
        {
            Playlist p = this.playlist;

            try
            {
                JSONObject o = new JSONObject()
                        .put("id", p.id)
                        .put("title", p.title)
                        .put("folder", p.folder)
                        .put("ownerClassName", p.ownerClassName)
                        .put("loadMode", p.loadMode.name())
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("position", p.position)
                        .put("shuffleOrder", new JSONArray(p.shuffleOrder))
                        .put("files", json(p.files))
                        .put("titles", json(p.titles))
                        .put("descriptions", json(p.descriptions))
                        .put("trackTypes", json(p.trackTypes));
                // Only the UTF-8 bytes of the object are written, with no length or terminator, so
                // load reads the whole file as one object.
                out.write(o.toString().getBytes("UTF-8"));
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
        }

        /**
         * Reads a file written by write. A missing file throws FileNotFoundException; content that
         * is not a playlist sets FAILED.
         */
        public void load(Context context, String filename) throws IOException
        {
            // openFileInput reads from the app's private files folder and throws before any field
            // changes if the file is missing.
            DataInputStream in = new DataInputStream(context.openFileInput(filename));
            File file = context.getFileStreamPath(filename);
            // The buffer is sized from the file length, and readFully must fill it, throwing
            // EOFException if fewer bytes arrive.
            byte[] data = new byte[(int)file.length()];
            FileState result = FileState.READ;

            try
            {
                in.readFully(data);
            }
            finally
            {
                in.close();
            }
            this.lastModified = file.lastModified();

            try
            {
                JSONObject o = new JSONObject(new String(data, "UTF-8"));
                // Valid JSON without a files array is FAILED too, since getJSONArray throws when
                // the key is missing or is not an array.
                o.getJSONArray("files");
                this.json = o;
            }
            catch (JSONException e)
            {
                result = FileState.FAILED;
            }

            // A CANCELLED state set by another thread during the read is kept, though json may
            // already be set.
            if (!isCancelled())
            {
                this.state = result;
            }
        }
    }
}
