/*
 * Starts, stops and restarts one GpsManager with empty parameters, and checks that it reports
 * running after the second start. The final stop leaves nothing running for later tests.
 */
package com.mivovik.managers;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GPS status manager across a stop, as the main screen stops and starts it again. */
@RunWith(RobolectricTestRunner.class)
public class GpsManagerTest {

    @Test
    public void aStoppedManagerStartsAgain() {
        Context app = RuntimeEnvironment.getApplication();
        GpsManager gps = new GpsManager();
        gps.start(new Bundle(), app);
        gps.stop();
        gps.start(new Bundle(), app);
        assertTrue(gps.isRunning());
        gps.stop();
    }
}
