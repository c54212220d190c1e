package com.telrolin.gplay.doomsdayrider.plugin;

import android.os.SystemClock;

import com.example.stats.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game's Android side with Robolectric as its host (see README): the stand-in servers,
 * MainActivity as the Application from the manifest, then CustomActivity in the foreground for
 * 16 seconds and back to the background; prints what Unity's scripts would read and what the
 * collector received. Not a test: run it with -Dtest=GameLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        MainActivity app = (MainActivity) RuntimeEnvironment.getApplication();
        // A device that has been up for a minute, as a real one would be, so this is a cold start.
        SystemClock.sleep(60_000);
        // setup() takes the activity through create, start and resume.
        ActivityController<CustomActivity> game = Robolectric.buildActivity(CustomActivity.class).setup();
        System.out.println("CustomActivity started and in the foreground");
        // Waits at most 10 s (100 × 100 ms) for the uuid, and goes on even if it is still empty.
        for (int i = 0; i < 100 && app.GetUuid().isEmpty(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(16_000);
        // Pause and then stop, in the order Android uses when the app goes to the background.
        game.pause().stop();
        System.out.println("CustomActivity in the background");
        System.out.println("GetUuid: " + app.GetUuid());
        System.out.println("GetXNDeviceId: " + app.GetXNDeviceId());
        System.out.println("GetGaid: " + app.GetGaid());
        System.out.println("The collector received:");
        for (StandInServer.Received received : server.received()) {
            System.out.println("  " + received.event.get("event_type").getAsString() + " / "
                    + received.event.get("event_code").getAsString() + " at " + received.event.get("ts").getAsString());
        }
    }
}
