/*
 * Keeps per-track cache records (path, pinned flag, state, progress and position) keyed by URL. It
 * persists them in a compact binary format through save and load. Every access to the items map
 * holds this object's monitor, and the private helper item() relies on its callers already holding
 * it. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater move these maps between memory and
 * files in the app's files folder.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe map from track URL to CacheItem. Setters add the item when it is missing. Status
 * changes are reported to itemListener outside the lock.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A single shared instance. Items set on it are seen by everyone who holds EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener mapListener;
    public AudioCacheListener.ItemListener itemListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    /**
     * Callers must hold the lock. The helper inserts an empty item for an unknown key, so setters
     * never see null.
     */
    private CacheItem item(String key)
    {
        CacheItem item = this.items.get(key);

        if (item == null)
        {
            item = CacheItem.empty();
            this.items.put(key, item);
        }

        return item;
    }

    public synchronized boolean hasItem(String key)
    {
        return this.items.containsKey(key);
    }

    /**
     * A new empty item when there is none for key.
     */
    public synchronized CacheItem getItem(String key)
    {
        // The empty item returned for a missing key is not stored, so writing fields on it leaves
        // the map unchanged.
        CacheItem item = this.items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).pinned;
    }

    public synchronized String getPath(String key)
    {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public synchronized void setFlag(String key, boolean pinned)
    {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setPosition(String key, int position)
    {
        item(key).position = position;
    }

    public void setStatus(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            item(key).state = state;
        }

        // The field is read once into a local, so a concurrent change can't make it null between
        // the check and the call. Calling after the lock is released keeps a listener that calls
        // back into the map from running under this lock.
        AudioCacheListener.ItemListener listener = this.itemListener;

        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public String getDirectory()
    {
        // The folder lies on shared external storage, not in the app's private files folder that
        // holds the map files.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.MelveFen.MaulidNabiLengkap/cache/audio").getPath();
    }

    /**
     * A path for a new download of url; the file is not created.
     */
    public String createPath(String url)
    {
        // For example, a URL whose hashCode is 255, at time 1000 ms, gives <dir>/ff_1000.
        // toHexString treats a negative hash as unsigned, so the name never starts with a minus
        // sign.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + System.currentTimeMillis()).getPath();
    }

    /**
     * Copies the other map's items into this one, replacing items with the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;

        // The copy is taken under the other map's lock, and that lock is released before this
        // map's lock is taken. The two locks are never held together, so two maps merging into
        // each other cannot deadlock. The CacheItem objects themselves end up shared between both
        // maps.
        synchronized (other)
        {
            copy = new HashMap<String, CacheItem>(other.items);
        }

        synchronized (this)
        {
            this.items.putAll(copy);
        }
    }

    /**
     * Adds the items of a file written by save.
     */
    synchronized void load(File file) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

        try
        {
            // A count of zero or less reads nothing. A truncated file throws EOFException after
            // the items read so far have already been added to this map.
            for (int count = in.readInt(); count > 0; count--)
            {
                // An existing item for the URL is updated in place. Progress is not in the file,
                // so it keeps its earlier value.
                CacheItem item = item(in.readUTF());
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name the enum lacks, and that
                // exception is not an IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.position = in.readInt();
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Writes the item count, then each item's URL, path, flag, state name and position.
     */
    synchronized void save(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));

        try
        {
            out.writeInt(this.items.size());

            for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null path is written as an empty string, so after load it comes back as an
                // empty string, not null.
                out.writeUTF((item.path != null) ? item.path : "");
                out.writeBoolean(item.pinned);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
        finally
        {
            out.close();
        }
    }
}
