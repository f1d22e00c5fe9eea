package com.privilia.emily;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here: launches Audio371603, then Audio371614, runs the
 * services they start and prints the tracks that each screen lists. Not part of the test suite:
 * run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        for (Class<? extends Audio371603> screen : java.util.List.of(Audio371603.class, Audio371614.class)) {
            Audio371603 activity = Robolectric.buildActivity(screen).setup().get();
            host.runUntil(() -> activity.getListAdapter() != null);
            ListAdapter tracks = activity.getListAdapter();
            System.out.println(activity.getTitle());
            for (int i = 0; i < tracks.getCount(); i++)
                System.out.println("  " + tracks.getItem(i));
        }
    }
}
