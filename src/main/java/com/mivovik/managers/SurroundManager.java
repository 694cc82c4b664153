/*
 * Sends a surround request on a fixed period with the latest location and road name, and turns
 * each reply into broadcasts. onStart reads the period and an optional first fix, registers a
 * location receiver, and builds the request, a Handler and two calculators. It then starts a Timer
 * whose ticks post the request runnable to that Handler. Location broadcasts feed the distance
 * calculator, whose distance feeds the average-speed manager, and both are restarted after every
 * request sent. Replies come back through the listener callbacks.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import com.mivovik.communication.listeners.SurroundRequestListener;
import com.mivovik.communication.requests.SurroundRequest;
import com.mivovik.communication.responses.surroundresponses.RealTimeAlertResponse;
import com.mivovik.communication.responses.surroundresponses.SurroundRequestResponse;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.NextRealTimeAlert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SurroundManager extends Manager implements SurroundRequestListener {
    /**
     * Bundle keys read by onStart: INTERVAL is the request period in milliseconds, and LOCATION is
     * an optional first Location.
     */
    public static final String INTERVAL = "interval";
    public static final String LOCATION = "location";
    private final String LOG_NAME = getClass().getSimpleName();
    private TimerTask mSurroundTask;
    private Timer mTimer;
    private Handler mHandler;
    private SurroundRequest mRequest;
    private Location mCurrentLocation;
    private String mCurrentRoadName;
    private int mInterval;
    private DistanceCalculatorManager mDistanceCalculatorManager;
    private AverageSpeedManager mAverageSpeedManager;
    /**
     * Each timer tick posts this to mHandler, so the request and the calculator restarts run on
     * the thread that called onStart rather than on the Timer thread.
     */
    private final Runnable mExecuteRequestRunnable = new Runnable() {
        @Override
        public void run() {
            // With no fix yet, or once stopped, the tick sends nothing and the calculators are not
            // restarted.
            if (isRunning() && mCurrentLocation != null) {
                // The shared request object is refilled each tick with the newest fix and the road
                // name last passed to setCurrentRoadName.
                mRequest.setLocation(mCurrentLocation);
                mRequest.setRoadName(mCurrentRoadName);
                mRequest.execute();
                // Restarting after each send makes distance and average speed cover only the
                // stretch since this request.
                restartCalculators();
            } else {
                DebugUtils.log(LOG_NAME, "executeRequestRunnable - currentLocation is null");
            }
        }
    };
    //////////////////////////////////////////////////////////////////////
    // RECEIVERS
    //////////////////////////////////////////////////////////////////////
    private WpBroadcastReceiver mLocationReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.LOCATION_CHANGED) {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            mCurrentLocation = intent.getParcelableExtra(WikangoBroadcastHandler.LOCATION_CHANGED_LOCATION_DATA);
            if (mDistanceCalculatorManager != null && mDistanceCalculatorManager.isRunning()) {
                mDistanceCalculatorManager.addLocation(mCurrentLocation);
                if (mAverageSpeedManager != null && mAverageSpeedManager.isRunning()) {
                    mAverageSpeedManager.setDistance(mDistanceCalculatorManager.getDistance());
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////
    // LIFE CYCLE
    //////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart(Bundle data) {
        // A missing INTERVAL gives 30000, which is one request every 30 s.
        mInterval = data.containsKey(INTERVAL) ? data.getInt(INTERVAL) : 30000;
        // Without LOCATION, ticks send nothing until a location broadcast arrives.
        mCurrentLocation = data.containsKey(LOCATION) && data.getParcelable(LOCATION) != null ? (Location) data.getParcelable(LOCATION) : null;
        addReceiver(mLocationReceiver);
        // Built once with the starting fix and road name; later ticks only overwrite those two
        // fields.
        mRequest = new SurroundRequest(getContext().getApplicationContext(), this, mCurrentLocation, mCurrentRoadName);
        mHandler = new Handler();
        mDistanceCalculatorManager = new DistanceCalculatorManager();
        mAverageSpeedManager = new AverageSpeedManager();
        // Started last because its first tick fires at once and needs the handler, request and
        // calculators made above.
        launchTimerTask();
    }

    @Override
    protected void onStop() {
        // The order matters: no new ticks are scheduled, already posted runs are dropped, and a
        // tick in flight then finds a null handler and posts nothing.
        stopTimerTask();
        mHandler.removeCallbacks(mExecuteRequestRunnable);
        mHandler = null;
        // A calculator is stopped and its reference cleared only if it is running; otherwise the
        // reference stays.
        if (mDistanceCalculatorManager != null && mDistanceCalculatorManager.isRunning()) {
            mDistanceCalculatorManager.stop();
            mDistanceCalculatorManager = null;
        }
        if (mAverageSpeedManager != null && mAverageSpeedManager.isRunning()) {
            mAverageSpeedManager.stop();
            mAverageSpeedManager = null;
        }
    }

    /**
     * Used at the next tick, not sent at once.
     */
    public void setCurrentRoadName(String currentRoadName) {
        mCurrentRoadName = currentRoadName;
    }

    private void launchTimerTask() {
        mSurroundTask = new TimerTask() {
            @Override
            public void run() {
                // onStop may clear the handler while this tick runs.
                Handler handler = mHandler;
                if (handler != null)
                    handler.post(mExecuteRequestRunnable);
            }
        };

        mTimer = new Timer();
        // The first tick comes at delay 0, then one every mInterval ms with fixed delay, on the
        // Timer's own background thread.
        mTimer.schedule(mSurroundTask, 0, mInterval);
    }

    /**
     * Cancelling drops all scheduled ticks, and the fields are nulled, so a second call does
     * nothing.
     */
    private void stopTimerTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (mSurroundTask != null) {
            mSurroundTask.cancel();
            mSurroundTask = null;
        }
    }

    private void restartCalculators() {
        mDistanceCalculatorManager.stop();
        // Each calculator restarts with an empty bundle and the application context.
        mDistanceCalculatorManager.start(new Bundle(), getContext().getApplicationContext());
        mAverageSpeedManager.stop();
        mAverageSpeedManager.start(new Bundle(), getContext().getApplicationContext());
    }

    /**
     * May be null after onStop has stopped a running calculator.
     */
    public DistanceCalculatorManager getDistanceCalculatorManager() {
        return mDistanceCalculatorManager;
    }

    public AverageSpeedManager getAverageSpeedManager() {
        return mAverageSpeedManager;
    }

    //////////////////////////////////////////////////////////////////////
    // LISTENER
    //////////////////////////////////////////////////////////////////////
    @Override
    public void onSurroundRequestError(int errorCode) {
        // Errors are only forwarded as a broadcast carrying the code.
        WikangoBroadcastHandler.sendSurroundErrorReceivedBroadcast(getContext(), errorCode);
    }

    @Override
    public void onSurroundRequestSucceed(SurroundRequestResponse surround) {
        Speed.Unit speedUnit;
        // Unit 0 means km/h and any other value means mph, so 1 gives MPH. The unit goes with
        // every alert and with the alerts broadcast.
        if (surround.unit == 0) {
            speedUnit = Speed.Unit.KMH;
        } else {
            speedUnit = Speed.Unit.MPH;
        }

        WikangoBroadcastHandler.sendRouteInfosReceivedBroadcast(getContext(), surround.getInfos());

        // PARSING OF REAL TIME ALERTS INTO THE MODEL
        ArrayList<RealTimeAlertResponse> rtaResponses = surround.realTimeAlerts;
        // A missing alert list counts as empty, so an empty list is still broadcast.
        if (rtaResponses == null) {
            rtaResponses = new ArrayList<RealTimeAlertResponse>(0);
        }
        ArrayList<RealTimeAlert> realTimeAlerts = new ArrayList<RealTimeAlert>(rtaResponses.size());
        for (RealTimeAlertResponse rtaRes : rtaResponses) {
            RealTimeAlert alert = new RealTimeAlert(rtaRes, speedUnit);
            // alerts without a type fall back to type 620
            if (alert.getType() == 0) {
                alert.setType(620);
            }
            realTimeAlerts.add(alert);
        }
        WikangoBroadcastHandler.sendRealTimeAlertsReceivedBroadcast(getContext(), realTimeAlerts, speedUnit);

        // PARSING OF NEXT REAL TIME ALERT INTO THE MODEL
        NextRealTimeAlert nextRealTimeAlert = null;
        // The next alert is built whatever its name. Without one, null is broadcast.
        if (surround.nextRealTimeAlert != null) {
            nextRealTimeAlert = new NextRealTimeAlert(surround.nextRealTimeAlert);
            if (nextRealTimeAlert.getType() == 0) {
                nextRealTimeAlert.setType(620);
            }
        }
        // Sent on every success, with null when no next alert came.
        WikangoBroadcastHandler.sendNextRealTimeAlertReceivedBroadcast(getContext(), nextRealTimeAlert);

        // SENDS USER MESSAGE
        if (surround.messages != null && !surround.messages.isEmpty()) {
            WikangoBroadcastHandler.sendUserMessagesReceivedBroadcast(getContext(), surround.getMessages());
        }
    }
}
