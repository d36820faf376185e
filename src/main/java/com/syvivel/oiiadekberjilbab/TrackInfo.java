package com.syvivel.oiiadekberjilbab;

/**
 * The tags read from a track: artist, album and year; any of them may be null.
 */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
