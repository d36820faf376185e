package com.syvivel.oiiadekberjilbab;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its Robolectric host twice and prints the rows its screen shows: the first
 * start builds the default playlist from resources and saves it, the second loads the saved file.
 * Kept out of the default test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run()
    {
        for (String start : new String[] {"First start", "Second start"})
        {
            ActivityController<Audio509510> controller = Robolectric.buildActivity(Audio509510.class).setup();
            Host.runServices();
            Audio509510 activity = controller.get();
            ListView list = activity.getListView();
            System.out.println(start + " (playlist " + Audio509510_PlaylistManager.getStatus(activity) + "):");
            for (int i = 0; i < list.getAdapter().getCount(); i++)
            {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                    + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            controller.pause().stop().destroy();
        }
    }
}
