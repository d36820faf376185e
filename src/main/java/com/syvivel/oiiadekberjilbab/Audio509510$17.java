package com.syvivel.oiiadekberjilbab;

final class Audio509510$17
    implements TrackInfoListener
{

    Audio509510$17(Audio509510 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 shows the info. A null trackInfo leaves artist, album
     * and year empty. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audio509510.resetTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio509510.bindTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio509510.clearTrackInfoDisplay(outer);
        outer.showDialog(2);
    }

    final Audio509510 outer;
    final AudioItem item;
}
