/*
 * Checks MathUtils.distanceFromPoint against a segment along the 2.0 meridian, from 48.8 to 49.0.
 * A point at longitude 2.5 must be exactly 0.5 off, so the distance is in raw degrees, with no
 * scaling by latitude.
 */
package com.mivovik.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Distances to a road segment's line, in degrees. */
@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {
    @Test
    public void theDistanceToALineAlongAMeridianIsTheLongitudeOffset() {
        assertEquals(0.5, MathUtils.distanceFromPoint(at(48.9, 2.5), at(48.8, 2.0), at(49.0, 2.0)), 1e-9);
    }

    private static Location at(double lat, double lng) {
        // Only the latitude and longitude are set.
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }
}
