/*
 * Holds the six integer figures and the song title from a statistics page in fixed order. parse
 * strips tags, splits on commas and falls back to the shared EMPTY instance when the text does not
 * fit, so callers can detect missing data by reference.
 */
package com.MelveFen.MaulidNabiLengkap;

/**
 * Figures from a stream server's statistics page. A status of 0 means offline.
 */
public class StreamMetadata
{
    /**
     * All six figures are 0 and the title is empty, so EMPTY also reads as offline through its
     * status.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Takes figures in page order: current, status, peak, max, unique, bitrate. The array needs at
     * least six entries.
     */
    private StreamMetadata(int[] figures, String songTitle)
    {
        this.currentListeners = figures[0];
        this.status = figures[1];
        this.peakListeners = figures[2];
        this.maxListeners = figures[3];
        this.uniqueListeners = figures[4];
        this.bitrate = figures[5];
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for no metadata; callers compare by reference.
     */
    public static StreamMetadata empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return this.songTitle;
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title", maybe wrapped in HTML tags.
     * The title may contain commas. Gives empty() when the body does not fit.
     */
    static StreamMetadata parse(String body)
    {
        // Every tag is removed first. The split limit of 7 keeps commas inside the title, so
        // "<body>3,1,5,100,4,128,A, B</body>" gives figures 3,1,5,100,4,128 and the title "A, B".
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);

        // Text with no seventh field, such as six numbers and no title, or an empty body, ends
        // here.
        if (parts.length < 7)
        {
            return EMPTY;
        }

        int[] figures = new int[6];

        try
        {
            for (int i = 0; i < 6; i++)
            {
                // Each figure is trimmed, so " 3" parses. Something like "3.5", or a number beyond
                // int range, throws and the whole result becomes EMPTY.
                figures[i] = Integer.parseInt(parts[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return EMPTY;
        }

        return new StreamMetadata(figures, parts[6].trim());
    }
}
