/*
 * Derives a GPS status for display and broadcasts it. A timer task runs every second and reads
 * whether the GPS provider is enabled, whether a location broadcast has arrived, any status forced
 * by the strength broadcast, and the last location's accuracy. It then decides whether the status
 * has held long enough to publish. Publishing posts a handler message that broadcasts the status
 * and, for Good or Bad, schedules a one-shot task that broadcasts None after three seconds. The
 * status, counter and forced status are shared between the timer thread, the receivers and the
 * handler.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;

import java.util.Timer;
import java.util.TimerTask;

public class GpsManager extends Manager {

    private final int UPDATE_GPS_VIEW = 1;
    /**
     * Counts are one-second polling ticks, so after a change Good must hold about 3 s and Bad or
     * Lost about 60 s before being published.
     */
    private static final int sGPSGoodDuration = 3;
    private static final int sGPSOtherDuration = 60 * 1;
    // if current accuracy is >= this value the GPS is declared LOST
    public static int sImpreciseAccuracy = 1000;
    public static int sGpsOffMessageDuration = 5;
    // if current accuracy is >= this value the GPS is declared BAD
    private static int sPreciseAccuracy = 100;
    // delay in milliseconds before the displayed GPS status is reset after a GOOD or BAD update
    private static int sGpsCheckAccuracyInterval = 3000;

    /**
     * Broadcasts the current status when a message arrives; built without a Looper, the handler
     * uses the looper of the thread that creates the manager.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_GPS_VIEW:

                    sendUpdateViewBroadcast(mCurrentStatus);

                    // Only Good and Bad are cleared later; Lost and Off stay shown until the next
                    // publish.
                    if (mCurrentStatus == GPSStatus.Good || mCurrentStatus == GPSStatus.Bad) {
                        // no timer and task is running, start a new one
                        if (mGpsTimer == null && mGpsTimerTask == null) {
                            //start a new timer
                            mGpsTimer = new Timer();
                            // A pending reset is not rescheduled, so with repeated publishes the
                            // reset fires three seconds after the first of them.
                            mGpsTimerTask = new GpsTimerTask();
                            mGpsTimer.schedule(mGpsTimerTask, sGpsCheckAccuracyInterval);
                        }
                    }

                    break;
            }
        }
    };

    /*
    * posts the passed msg to the UI thread at the desired delay
    */
    private void postMessage(int message, int delay) {
        // remove any pending messages first
        mHandler.removeCallbacksAndMessages(null);
        Message postMsg = Message.obtain();
        postMsg.what = message;
        // Because every pending message is dropped first, at most one update waits in the queue,
        // and it reads mCurrentStatus when handled rather than when posted.
        mHandler.sendMessageDelayed(postMsg, delay);
    }

    private Location mCurrentLocation;

    @Override
    protected void onStart(Bundle data) {
        // An existing timer and task are reused; onStop sets both to null, so a restart after stop
        // builds fresh ones.
        if (mGpsReadTimer == null) {
            mGpsReadTimer = new Timer();
        }

        if (mGpsReadTimerTask == null) {
            mGpsReadTimerTask = new GpsManagerTimerTask();
        }

        addReceiver(mLocationReceiver);
        addReceiver(mGpsStrengthReceiver);
        // Polls at once, then every 1000 ms.
        mGpsReadTimer.scheduleAtFixedRate(mGpsReadTimerTask, 0, 1000);
    }

    @Override
    protected void onStop() {
        clearGpsTimer();
        // The polling task can be scheduled only once, so a stopped manager that is kept starts
        // again with a new one.
        if (mGpsReadTimer != null) {
            mGpsReadTimer.cancel();
            mGpsReadTimer = null;
        }
        mGpsReadTimerTask = null;
    }

    public static final int GPS_BAD_TIMER = 5000;
    public static final int GPS_GOOD_TIMER = 3000;

    private Timer mGpsTimer;

    // One-shot task that resets the Gps status after sGpsCheckAccuracyInterval
    private TimerTask mGpsTimerTask;

    // Task that repeatedly checks Gps Accuracy.
    private Timer mGpsReadTimer;
    private TimerTask mGpsReadTimerTask;

    private GPSStatus mCurrentStatus = GPSStatus.Unknown;
    /**
     * Holds the status before the latest change, so recovering from Off can be published at once.
     */
    private GPSStatus mLastStatus = mCurrentStatus;
    /**
     * None means no override; the strength receiver sets Lost when the strength is missing or
     * negative.
     */
    private GPSStatus mForcedStatus = GPSStatus.None;

    //the number of times for which GPS accuracy was good/bad/lost
    private int mCountGpsAccuracy;

    public GPSStatus getCurrentStatus() {
        return mCurrentStatus;
    }

    public enum GPSStatus {
        Off,
        Lost,
        Bad,
        Good,
        Unknown,
        None;

        /**
         * Cases follow declaration order; any other ordinal gives None.
         */
        public static GPSStatus fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 0:
                    return Off;
                case 1:
                    return Lost;
                case 2:
                    return Bad;
                case 3:
                    return Good;
                case 4:
                    return Unknown;
                default:
                    return None;
            }

        }

        // Returns the GPSState based on the passed accuracy
        public static GPSStatus fromAccuracy(float accuracy) {
            // For example accuracy 1200 gives Lost, 250 gives Bad and 40 gives Good; Unknown is
            // reached only for NaN, where every comparison is false.
            return accuracy >= sImpreciseAccuracy ? Lost :
                    accuracy >= sPreciseAccuracy && accuracy < sImpreciseAccuracy ? Bad :
                            accuracy < sPreciseAccuracy ? Good :
                                    Unknown;
        }
    }

    public int gpsImageForStatus(GPSStatus gpsStatus) {
        // Unknown and None keep the background drawable.
        int resID = R.drawable.gps_bg;

        switch (gpsStatus) {
            case Off:
                resID = R.drawable.gps_step_0;
                break;
            case Lost:
                resID = R.drawable.gps_step_1;
                break;
            case Bad:
                resID = R.drawable.gps_step_2;
                break;
            case Good:
                resID = R.drawable.gps_step_3;
                break;
        }

        return resID;
    }

    private boolean mInitialized = false;

    private void updateGPSStatus() {
        // Once set, the not-initialized shortcuts in the polling task no longer apply, so later
        // statuses wait for their tick counts.
        mInitialized = true;
        postMessage(UPDATE_GPS_VIEW, 0);
    }

    private void sendUpdateViewBroadcast(GPSStatus status) {
        if (getContext() != null) {
            WikangoBroadcastHandler.sendGpsStatusChangedBroadcast(getContext(), status);
        }
    }

    private void resetGPSStatus() {
        // Clearing the one-shot timer lets the next Good or Bad publish schedule a new reset.
        clearGpsTimer();
        if (getContext() != null) {
            WikangoBroadcastHandler.sendGpsStatusChangedBroadcast(getContext(), GPSStatus.None);
        }
    }

    private void clearGpsTimer() {
        if (mGpsTimerTask != null) {
            mGpsTimerTask.cancel();
            mGpsTimerTask = null;
        }
        if (mGpsTimer != null) {
            mGpsTimer.cancel();
            mGpsTimer.purge();
            mGpsTimer = null;
        }
    }

    private WpBroadcastReceiver mLocationReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.LOCATION_CHANGED) {

        @Override
        public void onBroadcastReceived(final Context context, Intent intent) {
            mCurrentLocation = intent.getParcelableExtra(WikangoBroadcastHandler.LOCATION_CHANGED_LOCATION_DATA);
        }
    };

    private WpBroadcastReceiver mGpsStrengthReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.GPS_STRENGTH_CHANGED) {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // A missing extra reads as -1 and forces Lost.
            int strength = intent.getIntExtra(WikangoBroadcastHandler.GPS_STRENGTH_CHANGED_STRENGTH_DATA, -1);

            if (strength < 0) {
                mForcedStatus = GPSStatus.Lost;
            } else {
                mForcedStatus = GPSStatus.None;
            }
        }
    };

    private final class GpsTimerTask extends TimerTask {

        @Override
        public void run() {
            // Reset the Gps status
            resetGPSStatus();
        }
    }

    private final class GpsManagerTimerTask extends TimerTask {
        @Override
        public void run() {
            // Accuracy comes from this last location, while mCurrentLocation from the location
            // broadcast is only checked for null.
            Location lastLocation = LocationManager.getLastLocation();
            if (getContext() != null) {
                Context context = getContext();
                android.location.LocationManager locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null && !locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                    // The static flag opens location settings at most once per process;
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
                    // Activity.
                    if (!WikangoAndroidApp.sHasAlreadyDisplayedLocationSettings) {
                        WikangoAndroidApp.sHasAlreadyDisplayedLocationSettings = true;
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                                | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(intent);
                    }
                    // While the provider is disabled, Off is published on every tick and the
                    // counter stays at zero.
                    mCountGpsAccuracy = 0;
                    mCurrentStatus = GPSStatus.Off;
                    updateGPSStatus();
                }  else {
                    // Until a location broadcast arrives, Lost is published on every tick.
                    if (mCurrentLocation == null) {
                        mCountGpsAccuracy = 0;
                        mCurrentStatus = GPSStatus.Lost;
                        updateGPSStatus();
                    } else {
                        GPSStatus status;
                        if (mForcedStatus == GPSStatus.None) {
                            status = GPSStatus.fromAccuracy(lastLocation.getAccuracy());
                        } else {
                            status = mForcedStatus;
                        }
                        // A change resets the counter, so the new status must hold for its full
                        // duration.
                        if (mCurrentStatus != status) {
                            mLastStatus = mCurrentStatus;
                            mCurrentStatus = status;
                            mCountGpsAccuracy = 0;
                        }
                        // Example after Bad turns Good: the tick that changes it sees count 0, the
                        // next two see 1 and 2, and the fourth reaches 3 and publishes; every
                        // later Good tick publishes again. Bad and Lost need 60 ticks the same
                        // way, while a previous status of Off, or no publish yet, publishes on the
                        // first tick.
                        if ((!mInitialized && status == GPSStatus.Good) || (status == GPSStatus.Good && (mCountGpsAccuracy >= sGPSGoodDuration || mLastStatus == GPSStatus.Off))) {
                            // gps good, update view immediate, or continuous good gps
                            updateGPSStatus();
                        } else if ((!mInitialized && status == GPSStatus.Bad) ||
                                (status == GPSStatus.Bad && (mCountGpsAccuracy >= sGPSOtherDuration || mLastStatus == GPSStatus.Off))) {
                            // gps bad, update view immediate, or continuous bad gps
                            updateGPSStatus();
                        } else if ((!mInitialized && status == GPSStatus.Lost) ||
                                (status == GPSStatus.Lost && (mCountGpsAccuracy >= sGPSOtherDuration || mLastStatus == GPSStatus.Off))) {
                            // gps lost, update view immediate, or continuous lost gps
                            updateGPSStatus();
                        } else if ((!mInitialized && status == GPSStatus.Off) ||
                                (status == GPSStatus.Off && mCountGpsAccuracy >= sGPSOtherDuration)) {
                            // gps off, update view immediate, or continuous off gps
                            updateGPSStatus();
                        }
                        // The counter grows on every tick with a location, whether or not anything
                        // was published.
                        mCountGpsAccuracy++;
                    }
                }
            }
        }
    }
}
