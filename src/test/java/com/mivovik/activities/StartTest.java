/*
 * Launches the app on a simulated phone standing still at a fixed position, against the test
 * backend, and follows its first screens. The splash must show "v1.0" at once. Within 30 s the
 * phone must reach the main screen, with splash, warning and main as its first three screens; any
 * screens after those are not checked.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;

/** The launcher start: Splash (with the version) → Warning → Main. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void launcherReachesWarningThenMainAndSplashShowsVersionWithoutBuildNumber() {
        Backend.start();
        Phone phone = new Phone();
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.top() instanceof SplashScreenActivity);
        assertEquals("v1.0", ((TextView) phone.top().findViewById(R.id.version_text)).getText().toString());

        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        assertEquals(Arrays.asList("SplashScreenActivity", "WarningActivity", "MainActivity"),
                phone.reached().subList(0, 3));
    }
}
