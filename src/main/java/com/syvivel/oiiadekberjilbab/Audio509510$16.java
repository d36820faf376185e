package com.syvivel.oiiadekberjilbab;

/**
 * Callback for resolving an item's track. Success hands the track, with the item, to
 * showTrackInfo.
 */
final class Audio509510$16 implements TrackResolver.Callback
{
    Audio509510$16(Audio509510 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedTrack track)
    {
        Audio509510.showTrackInfo(outer, item, track);
    }

    @Override
    public final void onError(String unusedHtmlContent, int responseCode)
    {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Every other code is ignored.
        if (responseCode != -3 && responseCode != -1)
            return;
        else
        {
            outer.lastBadHtml = unusedHtmlContent;
            return;
        }
    }

    final Audio509510 outer;
    final AudioItem item;
}
