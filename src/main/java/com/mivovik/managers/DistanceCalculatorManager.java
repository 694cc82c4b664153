/*
 * Sums the straight-line metres between consecutive locations while running; start and stop reset
 * the total and the previous point, and the first location after a reset adds zero.
 */
package com.mivovik.managers;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.mivovik.core.managers.Manager;
import com.mivovik.models.Distance;
import com.mivovik.utils.DebugUtils;

public class DistanceCalculatorManager extends Manager {

    private Distance mDistance;
    private Location mPreviousLocation;

    private final String LOG_NAME = this.getClass().getName();

    @Override
    protected void onStart(Bundle data) {
        DebugUtils.log(LOG_NAME, "onStart(data:" + data + ")");

        mPreviousLocation = null;
        mDistance = null;
    }

    public void start(Context context, Bundle data, Location location) {
        start(data, context);
        addLocation(location);
    }

    @Override
    protected void onStop() {
        DebugUtils.log(LOG_NAME, "onStop()");

        mPreviousLocation = null;
        mDistance = null;
    }

    public void addLocation(Location loc) {
        if (isRunning()) {
            // For example 120 m so far plus 35 m from the previous point to loc gives 155 m.
            double actualDistance = mDistance != null ? mDistance.valueForUnit(Distance.Unit.M) : 0;
            double locationDistance = mPreviousLocation != null ? mPreviousLocation.distanceTo(loc) : 0;

            mDistance = new Distance(actualDistance + locationDistance, Distance.Unit.M);

            mPreviousLocation = loc;
        }
    }

    public Distance getDistance() {
        return mDistance;
    }

    /**
     * Overwrites the running total without checking isRunning; later locations add to the new
     * value.
     */
    public void setDistance(Distance distance) {
        mDistance = distance;
    }
}
