/*
 * Launches the app under Robolectric through AppHost as a one-off run rather than a check. It lets
 * the app run ten seconds, then writes a screenshot of whatever activity is in front and prints
 * its class and the saved file path.
 */
package com.zenvonia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app as the phone would (README: the start command) and saves a picture of the screen
 * in front under target/screenshots/start.png. Not a test: run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.run(Duration.ofSeconds(10));
        Activity front = host.front();
        File file = AppHost.screenshot(front, new File("target/screenshots/start.png"));
        System.out.println("Screen in front: " + front.getClass().getName() + ", saved to " + file.getAbsolutePath());
    }
}
