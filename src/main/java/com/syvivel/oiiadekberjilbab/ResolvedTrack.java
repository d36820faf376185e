package com.syvivel.oiiadekberjilbab;

/**
 * A track that TrackResolver found: the URL it ended at after redirects.
 */
public class ResolvedTrack
{
    public final String url;

    public ResolvedTrack(String url)
    {
        this.url = url;
    }
}
