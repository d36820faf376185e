package com.syvivel.oiiadekberjilbab;

/**
 * A track that TrackResolver found: the URL it ended at after redirects, and its content type.
 */
public class ResolvedTrack
{
    public final String url;
    public final String contentType;

    public ResolvedTrack(String url, String contentType)
    {
        this.url = url;
        this.contentType = contentType;
    }
}
