/*
 * Computes an average speed since start from a cumulative distance the caller supplies: start
 * records the time, each setDistance divides the distance in metres by the whole seconds elapsed
 * and stores the rounded result in m/s, and stop clears both.
 */
package com.mivovik.managers;

import android.content.Context;
import android.os.Bundle;

import com.mivovik.core.managers.Manager;
import com.mivovik.models.Distance;
import com.mivovik.models.Speed;
import com.mivovik.utils.DebugUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AverageSpeedManager extends Manager {

    private Date mStartedAt;
    private Speed mAverageSpeed;

    private final String LOG_NAME = this.getClass().getName();

    @Override
    protected void onStart(Bundle data) {
        DebugUtils.log(LOG_NAME, "onStart(data:" + data + ")");

        mStartedAt = new Date(System.currentTimeMillis());
        mAverageSpeed = null;
    }

    /**
     * Right after start less than a second has passed, so this first distance normally leaves the
     * average null.
     */
    public void start(Context context, Bundle data, Distance distance) {
        start(data, context);
        setDistance(distance);
    }

    @Override
    protected void onStop() {
        DebugUtils.log(LOG_NAME, "onStop()");

        mStartedAt = null;
        mAverageSpeed = null;
    }

    public void setDistance(Distance distance) {
        if (isRunning()) {
            // toSeconds truncates, so 1999 ms counts as 1 s; for example 1500 m after 125 s gives
            // 12 m/s, and 1000 m after 90 s gives 11.11, rounded to 11.
            double elapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - mStartedAt.getTime());
            // avoids a division by 0 while running
            if (elapsedSeconds <= 0) {
                // Under one second there is no average yet, so the speed is left as it is (null
                // after start).
                return;
            }

            double averageSpeed = distance.valueForUnit(Distance.Unit.M) / elapsedSeconds;
            mAverageSpeed = new Speed(Math.round(averageSpeed), Speed.Unit.MS);
        }
    }

    public Speed getAverageSpeed() {
        return mAverageSpeed;
    }

}
