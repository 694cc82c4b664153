/*
 * Keeps the GpsStatus listeners that are registered and the last satellite snapshot.
 * reportSatellites builds the snapshot, stores it and sends each listener a satellite-status
 * event; a listener that then calls getGpsStatus gets a GpsStatus wrapping that snapshot.
 */
package com.mivovik.host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The phone's LocationManager: like Robolectric's, but it accepts a GpsStatus listener as a device
 * does for an app that targets API 30 or less, and tells it of the satellites the GPS sees.
 */
@Implements(LocationManager.class)
public class PhoneLocationManager extends ShadowLocationManager {
    /**
     * A set, so registering the same listener twice still notifies it once; the order of
     * notification is unspecified.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();
    private GnssStatus satellites;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        // Registration always succeeds.
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // The passed-in status is ignored and a new one is built on each call, with time to first
        // fix 0.
        return GpsStatus.create(satellites, 0);
    }

    /** The GPS sees eight satellites, the first used of them in its fix, and the listeners hear of it. */
    void reportSatellites(int used) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int svid = 1; svid <= 8; svid++) {
            // All eight satellites have a signal of 30 dB-Hz, elevation 45 and azimuth 90, with
            // ephemeris and almanac; svid <= used marks fix use, so used 3 marks 1 to 3, 0 marks
            // none and 8 or more marks all.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, svid <= used, false, 0,
                    false, 0);
        }
        satellites = builder.build();
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
