/*
 * Derives the current speed and the speed limit in force from broadcasts. Location changes become
 * speed broadcasts after a plausibility check. The road limit from route information and the limit
 * of a detected fullscreen alert are kept in fields, and whenever either changes the lower of them
 * is rebroadcast as the max speed. When the alert disappears the road limit alone applies again.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.models.RouteInfos;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;

public class SpeedManager extends Manager{

    private Speed mRoadSpeedLimit;
    private Speed mCurrentSpeedLimit;
    private Speed mAlertSpeedLimit;
    /**
     * Speeds above this are treated as bad readings and not broadcast.
     */
    private static final double SPEED_THRESHOLD = 250.; // in km/h

    /**
     * Base class overrides
     */

    @Override
    protected void onStart(Bundle data) {
        addReceiver(mLocationReceiver);
        addReceiver(mRoadSpeedReceiver);
        addReceiver(mAlertDetectedReceiver);
        addReceiver(mAlertDisappearedReceiver);
    }

    @Override
    protected void onStop() {

    }

    /**
     * Private
     */

    private boolean isValid(Speed speed) {
        // Location speed arrives in m/s, so 30 m/s (108 km/h) passes while 80 m/s (288 km/h) is
        // dropped.
        return speed.valueForUnit(Speed.Unit.KMH) <= SPEED_THRESHOLD;
    }

    private void setCurrentSpeedLimit(Speed newSpeed) {
        mCurrentSpeedLimit = newSpeed;
        // Broadcasts on every call, even when the value is unchanged or null.
        WikangoBroadcastHandler.sendMaxSpeedChangedBroadcast(getContext(), mCurrentSpeedLimit);
    }

    /**
     * Treats null as no limit: if one argument is null the other is returned, and if both are null
     * the result is null; firstSpeed wins only when compareTo returns -1, so equal limits yield
     * secondSpeed.
     */
    private Speed getMinSpeed(Speed firstSpeed, Speed secondSpeed) {
        Speed minSpeed;
        if (firstSpeed != null && secondSpeed != null) {
            if (firstSpeed.compareTo(secondSpeed) == -1) {
                minSpeed = firstSpeed;
            } else {
                minSpeed = secondSpeed;
            }
        } else if (firstSpeed != null) {
            minSpeed = firstSpeed;
        } else if (secondSpeed != null) {
            minSpeed = secondSpeed;
        } else {
            minSpeed = null;
        }
        return minSpeed;
    }

    /**
     * WpBroadcastReceiver
     */

    private WpBroadcastReceiver mLocationReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.LOCATION_CHANGED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            Location newLocation = intent.getParcelableExtra(WikangoBroadcastHandler.LOCATION_CHANGED_LOCATION_DATA);
            Speed newSpeed = new Speed(newLocation.getSpeed(), Speed.Unit.MS);
            if (isValid(newSpeed)) {
                WikangoBroadcastHandler.sendSpeedChangedBroadcast(getContext(), newSpeed);
            }
        }
    };

    private WpBroadcastReceiver mRoadSpeedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.APP_INFOS_RECEIVED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            RouteInfos infos = intent.getParcelableExtra(WikangoBroadcastHandler.APP_INFOS_RECEIVED_INFOS_DATA);
            mRoadSpeedLimit = infos.getRoadSpeedLimit();
            // Takes the minimum with the active alert's limit, so while an alert limit is lower it
            // stays in force over the new road limit.
            setCurrentSpeedLimit(getMinSpeed(mRoadSpeedLimit, mAlertSpeedLimit));
        }
    };

    private WpBroadcastReceiver mAlertDetectedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.FULLSCREEN_ALERT_DETECTED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            Alert alert = intent.getParcelableExtra(WikangoBroadcastHandler.FULLSCREEN_ALERT_DETECTED_ALERT_DATA);
            mAlertSpeedLimit = alert.getSpeed();
            setCurrentSpeedLimit(getMinSpeed(mRoadSpeedLimit, mAlertSpeedLimit));
        }
    };

    private WpBroadcastReceiver mAlertDisappearedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.FULLSCREEN_ALERT_DISAPPEARED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            mAlertSpeedLimit = null;
            // Once the alert ends the road limit applies alone, even when it is higher than the
            // alert's limit was.
            setCurrentSpeedLimit(mRoadSpeedLimit);
        }
    };
}
