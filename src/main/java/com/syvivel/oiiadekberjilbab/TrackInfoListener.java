package com.syvivel.oiiadekberjilbab;

/**
 * Told on the main thread of the tags read from a track, or null when it has none.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
