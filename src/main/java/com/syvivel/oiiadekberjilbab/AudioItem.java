package com.syvivel.oiiadekberjilbab;

/**
 * One track of a playlist: the URL of its file, its title and description, and its track type
 * ("file" or "stream").
 */
public class AudioItem
{
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public AudioItem(String file, String title, String description, String trackType)
    {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
