package com.dallalor;

import android.app.Activity;

import com.dallalor.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the launcher activity under Robolectric against the backend
 * replacement, does the host's part, lets the first screen load and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity main = AppHost.launch(MainActivity.class);
        // The result is ignored: the screen is printed even if playback never started.
        AppHost.await(() -> MyApp.get().getCurrectMusicData() != null && MyApp.get().isPlaying(), 20000);
        // One more second so the first screen finishes loading before it is printed.
        AppHost.await(() -> false, 1000);
        System.out.println("==== DallaLor: " + main.getClass().getSimpleName() + " shows ====");
        System.out.print(AppHost.shownText(main.findViewById(android.R.id.content)));
        System.out.println("==== playing: " + MyApp.get().isPlaying() + " ====");
    }
}
