package com.syvivel.oiiadekberjilbab;

final class Audio509510$18
    implements Runnable
{

    Audio509510$18(Audio509510 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    /**
     * Same dialog switch as the track-info listener, but without track data. Only the item's title
     * and description are filled and every other field is blank.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio509510.resetTrackInfo(outer);
        Audio509510.clearTrackInfoDisplay(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio509510.bindTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio509510 outer;
    final AudioItem item;
}
