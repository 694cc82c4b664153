/*
 * Tracks the device position from the GPS and network providers and rebroadcasts it through
 * WikangoBroadcastHandler. onStart registers this object for location and GPS status callbacks on
 * the main looper, and starts a Timer whose LastLocationTask polls both providers' last known
 * fixes each second and passes the more accurate one to sendLocation. Each callback fix is stored
 * in mCurrentLocation and the static sLastLocation and bumps mCurrentCount, which sendLocation
 * uses to throttle broadcasts. Both of those methods are synchronized because the main thread and
 * the timer thread share that counter, and onStop cancels the timers and unregisters everything.
 */
package com.mivovik.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.managers.Manager;
import com.mivovik.location.GPSProvider;
import com.mivovik.utils.AlertUtils;
import com.mivovik.utils.DebugUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LocationManager extends Manager implements GpsStatus.Listener, LocationListener {
    private final String LOG_NAME = getClass().getSimpleName();

    /**
     * Shared by all instances and readable without one; it starts as a fixed location built by
     * AlertUtils.createLocation, so callers get a value before any fix, and every
     * onLocationChanged overwrites it.
     */
    private static Location sLastLocation = AlertUtils.createLocation(48.86155, 2.35101, 5f);

    public static Location getLastLocation() {
        return sLastLocation;
    }

    /**
     * Keys that onStart reads from its Bundle to override the GPS update interval (a long, in
     * milliseconds) and minimum distance (a float, in metres); the network interval is not taken
     * from the bundle.
     */
    public static final String MIN_DISTANCE = "minDistance";
    public static final String MIN_TIME = "minTime";

    private static final long TIMEOUT = 10 * 60 * 1000;
    private static final long DEFAULT_MIN_UPDATE_TIME = 1000;
    private static final float DEFAULT_MIN_UPDATE_DISTANCE = 0f;
    private static final String DEFAULT_PROVIDER = android.location.LocationManager.GPS_PROVIDER;
    private android.location.LocationManager mAndroidLocationManager;
    private GPSProvider mGPSProvider = null;

    private Timer mTimer;
    private TimerTask mTimerTask;
    private Timer mGpsTimer;
    private TimerTask mGpsTimerTask;
    private int mCurrentCount = 0;
    /**
     * Number of fixes to let pass between broadcasts; set through setPingIgnoredCount and used by
     * sendLocation as the modulus mMaxCount + 1.
     */
    private int mMaxCount = 0;
    private long mStartTime;

    private long mCurrentLocationAge = 1 * 60 * 1000;

    /**
     * Base class overrides
     */

    @Override
    protected void onStart(Bundle data) {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(true);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // containsKey is checked so that a missing key falls back to the default instead of
        // getLong's 0, which would ask for updates as often as possible.
        mMinUpdateTime = data.containsKey(MIN_TIME) ? data.getLong(MIN_TIME) : DEFAULT_MIN_UPDATE_TIME;
        mMinUpdateDistance = data.containsKey(MIN_DISTANCE) ? data.getFloat(MIN_DISTANCE) : DEFAULT_MIN_UPDATE_DISTANCE;
        // Acquire a reference to the system Location Manager
        mAndroidLocationManager = (android.location.LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        // Register the listener with the Location Manager to receive location updates

        mAndroidLocationManager.addGpsStatusListener(this);
        // Both providers deliver to this listener on the main looper, so onLocationChanged and the
        // status callbacks run on the main thread while LastLocationTask runs on the Timer thread.
        mAndroidLocationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER, mMinUpdateNetworkTime, mMinUpdateDistance, this, Looper.getMainLooper());

        mAndroidLocationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, mMinUpdateTime, mMinUpdateDistance, this, Looper.getMainLooper());
        // Seeding with the last GPS fix, when the platform has one, fills mCurrentLocation and
        // sLastLocation before the first live update arrives.
        Location loc = mAndroidLocationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        if (loc != null){
            onLocationChanged(loc);
        }

        mTimer = new Timer();
        mTimerTask = new LastLocationTask();
        // First poll after 1 s, then every 1 s at a fixed rate.
        mTimer.scheduleAtFixedRate(mTimerTask, 1000, 1000);
    }

    @Override
    protected void onStop() {
        // The timers are cancelled before the platform manager is released so no new poll starts;
        // a poll already running has its own copy of the manager reference and finishes with it.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mGpsTimerTask != null) {
            mGpsTimerTask.cancel();
            mGpsTimerTask = null;
        }
        if (mGpsTimer != null) {
            mGpsTimer.cancel();
            mGpsTimer.purge();
            mGpsTimer = null;
        }
        if (mAndroidLocationManager != null) {
            if (mGPSProvider != null) {
                mGPSProvider.stop();
            }
            mAndroidLocationManager.removeGpsStatusListener(this);
            mAndroidLocationManager.removeUpdates(this);
            mAndroidLocationManager = null;
        }
    }

    /**
     * Public
     */

    private static final long DEFAULT_MIN_UPDATE_NETWORK_TIME = 5000;
    private long mMinUpdateNetworkTime = DEFAULT_MIN_UPDATE_NETWORK_TIME;
    private GpsStatus mGpsStatus;

    private long mMinUpdateTime = DEFAULT_MIN_UPDATE_TIME;
    private float mMinUpdateDistance = DEFAULT_MIN_UPDATE_DISTANCE;

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * With newMaxCount 2, sendLocation broadcasts only when the fixes since the last broadcast
     * number a multiple of 3; with 0 it broadcasts on every timer tick.
     */
    public void setPingIgnoredCount(int newMaxCount) {
        mMaxCount = newMaxCount;
    }

    /**
     * android.location.LocationListener
     */

    private Location mCurrentLocation;

    @Override
    public synchronized void onLocationChanged(Location location) {
        DebugUtils.log(LOG_NAME, "onLocationChanged" + location);
        mCurrentLocation = location;
        sLastLocation = mCurrentLocation;
        mCurrentCount++;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        WikangoBroadcastHandler.sendLocationStatusChangedBroadcast(getContext(), provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        WikangoBroadcastHandler.sendLocationProviderChangedBroadcast(getContext(), provider, true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (!mAndroidLocationManager.isProviderEnabled(DEFAULT_PROVIDER)) {

        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        int satellitesFix = 0;
        if (mAndroidLocationManager != null) {
            // getGpsStatus fills and returns the object passed in, or a new one when it is null,
            // so the first event allocates it and later events reuse it.
            mGpsStatus = mAndroidLocationManager.getGpsStatus(mGpsStatus);
            Iterable<GpsSatellite> sats = mGpsStatus.getSatellites();
            for (GpsSatellite s : sats) {
                if (s.usedInFix()) {
                    satellitesFix++;
                }
            }
        }
        // 1: usable position source, -1: no network provider and fewer than 3 satellites in fix
        if (mAndroidLocationManager == null || mAndroidLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) || satellitesFix >= 3) {
            WikangoBroadcastHandler.sendGPSStrengthChangedBroadcast(getContext(), 1);
        } else {
            WikangoBroadcastHandler.sendGPSStrengthChangedBroadcast(getContext(), -1);
        }
    }

    public static enum PositionType {
        PositionTypePrecise, PositionTypeImprecise;

        /**
         * Returns PositionTypeImprecise only when the location matches sLastLocation exactly in
         * latitude, longitude, accuracy and time, and PositionTypePrecise otherwise, including
         * when either is null; since every fix is stored in sLastLocation, a location equal to the
         * latest one is classed imprecise.
         */
        public static PositionType typeForLocation(Location location) {
            if (sLastLocation != null && location != null && location.getLatitude() == sLastLocation.getLatitude() && location.getLongitude() == sLastLocation.getLongitude() && location.getAccuracy() == sLastLocation.getAccuracy() && location.getTime() == sLastLocation.getTime()) {
                return PositionTypeImprecise;
            } else {
                return PositionTypePrecise;
            }
        }
    }

    private synchronized void sendLocation(Location loc) {
        // Example with mMaxCount 2: count 0 sends, counts 1 and 2 are skipped, count 3 sends and
        // resets to 0; while no new fixes arrive the count stays 0, so each tick sends again.
        if (mCurrentCount % (mMaxCount + 1) == 0) {
            DebugUtils.log(LOG_NAME, "sendLocation: " + loc);
            WikangoBroadcastHandler.sendLocationChangedBroadcast(getContext(), loc);
            mCurrentCount = 0;
        }
    }

    /**
     * Runs on the Timer thread once per second and never reads mCurrentLocation; it only feeds the
     * platform's last known fixes to sendLocation.
     */
    class LastLocationTask extends TimerTask {
        @Override
        public void run() {
            // Read once, since onStop may null the field while this runs.
            android.location.LocationManager manager = mAndroidLocationManager;
            if (manager != null){
                Location gpsLocation = null, networkLocation = null;
                if (manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    gpsLocation = manager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
                }
                if (manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                    networkLocation = manager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
                }

                if ((gpsLocation != null) && (networkLocation != null)) {
                    DebugUtils.log(LOG_NAME, "sendLocation gpsLocation != null && networkLocation != null: ");
                    // A lower getAccuracy value is a smaller error radius, so a GPS fix at 12 m
                    // beats a network fix at 30 m; on a tie the network fix is sent.
                    if (gpsLocation.getAccuracy() < networkLocation.getAccuracy()) {
                        sendLocation(gpsLocation);
                    } else {
                        sendLocation(networkLocation);
                    }
                } else if (gpsLocation != null) {
                    DebugUtils.log(LOG_NAME, "sendLocation gpsLocation != null: " + gpsLocation);
                    sendLocation(gpsLocation);
                } else if (networkLocation != null) {
                    DebugUtils.log(LOG_NAME, "sendLocation networkLocation != null: " + networkLocation);
                    sendLocation(networkLocation);
                }
            }
        }
    }

}
