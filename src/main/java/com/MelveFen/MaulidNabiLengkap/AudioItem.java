/*
 * Value type for one playlist track: title, artist, album, year, url and description strings, plus
 * a Source. equals and hashCode cover all seven fields, so two items match only when every field
 * agrees. AudioService relies on this match to tell whether a play request names the current
 * track. Items are passed between components as Parcelables packed into a single string array.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset, a downloadable URL or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** Kind of track, named by the entries of the track-type arrays ("asset", "url", "live"). */
    public enum Source
    {
        ASSET, URL, LIVE;

        public boolean isLive()
        {
            return this == LIVE;
        }

        static Source forType(String trackType)
        {
            return valueOf(trackType.toUpperCase(Locale.US));
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String url;
    public String description;
    public Source source;

    public AudioItem(String title, String url, String description, Source source)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /** True when url names a file in the app's assets. */
    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** True when the track can be downloaded into the cache: a URL, not a live stream. */
    public boolean isCacheable()
    {
        return source == Source.URL;
    }

    /** True when url is a web address that can be shared. */
    public boolean hasShareableUrl()
    {
        return !isAsset() && url != null && url.toLowerCase(Locale.US).matches("https?://.+");
    }

    public static boolean sameItem(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same item.
        return a == null ? b == null : a.equals(b);
    }

    /** An item with no title and an empty url. */
    public static AudioItem empty()
    {
        // Its source is URL, so isCacheable() is true for an empty item.
        return new AudioItem(null, "", null, Source.URL);
    }

    /** The URL without surrounding blanks or a trailing slash. */
    public static String normalizeUrl(String url)
    {
        // Only one trailing slash is removed: "a//" becomes "a/". A null url throws
        // NullPointerException.
        String s = url.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem)o;
        // TextUtils.equals treats two nulls as equal, so fields left unset still compare equal.
        return TextUtils.equals(title, other.title) && TextUtils.equals(artist, other.artist)
                && TextUtils.equals(album, other.album) && TextUtils.equals(year, other.year)
                && TextUtils.equals(url, other.url) && TextUtils.equals(description, other.description)
                && source == other.source;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {title, artist, album, year, url, description, source});
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of this array is what createFromParcel reads back: title, artist, album, year,
        // url, description, then the source name at index 6.
        dest.writeStringArray(new String[] {title, artist, album, year, url, description, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String[] s = in.createStringArray();
            // Artist, album and year have no constructor parameter, so they are set after
            // construction.
            AudioItem item = new AudioItem(s[0], s[4], s[5], Source.valueOf(s[6]));
            item.artist = s[1];
            item.album = s[2];
            item.year = s[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
