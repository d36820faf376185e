package com.syvivel.oiiadekberjilbab;

import android.widget.Toast;

final class Audio509510$19
    implements Runnable
{

    Audio509510$19(Audio509510 audio509510)
    {
        outer = audio509510;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Close dialog 3 and report the failure. 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio509510 outer;
}
