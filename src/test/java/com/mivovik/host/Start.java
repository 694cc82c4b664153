/*
 * A single test with native rendering sets the phone's GPS drive from a property and launches the
 * app. It then advances the clock in two-second steps and takes a named screenshot after each
 * step, stopping when the configured time is reached or the app exits.
 */
package com.mivovik.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Runs the app on the phone as a user would start it from the launcher, for the README's start
 * command: it prints each screen reached and writes a PNG of it to target/screens/.
 * -Dstart.seconds sets how long the phone runs (default 60); -Dstart.drive=lat,lon,kmh,bearing
 * gives the GPS fixes (default: 48.8566,2.3522,50,90).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() {
        Phone phone = new Phone().screenshotsTo(new File("target/screens"));
        // The four comma-separated values are read in order as latitude, longitude, speed and
        // bearing; fewer than four fail on the array index.
        String[] drive = System.getProperty("start.drive", "48.8566,2.3522,50,90").split(",");
        phone.drive(Double.parseDouble(drive[0]), Double.parseDouble(drive[1]), Float.parseFloat(drive[2]),
                Float.parseFloat(drive[3]));
        phone.launch();
        // A picture of the screen every 2 seconds besides each screen's arrival: what it shows later.
        for (long t = 2; t <= Long.getLong("start.seconds", 60) && !phone.exited(); t += 2) {
            phone.run(2000);
            // The name is the zero-padded second plus the top activity's simple class name, or
            // t004-none when no activity is on top.
            phone.screenshot(String.format("t%03d-%s", t, phone.top() == null ? "none" : phone.top().getClass().getSimpleName()));
        }
    }
}
