/*
 * Stops a fresh WebLocationProvider and then posts a location to it. With no assertion, the test
 * passes as long as a post arriving after stop does not throw.
 */
package com.mivovik.location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locations posted from the communication thread. */
@RunWith(RobolectricTestRunner.class)
public class WebLocationProviderTest {

    @Test
    public void locationPostedAfterStopIsDropped() {
        WebLocationProvider provider = new WebLocationProvider();
        provider.stop();
        provider.postNewLocation(48.85, 2.35, 10f, 90f, 5f);
    }
}
