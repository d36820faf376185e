package com.syvivel.oiiadekberjilbab;

/**
 * The app's player is not part of this code. This keeps only the two hooks the playlist manager
 * calls, and records the playlist last handed to either of them.
 */
public class AudioService
{
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }
}
