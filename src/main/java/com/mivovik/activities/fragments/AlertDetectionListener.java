/*
 * Declares the alert tracking callbacks: first detection with its distance, later distance
 * changes, and the end when no alert remains.
 */
package com.mivovik.activities.fragments;

import com.mivovik.models.Distance;
import com.mivovik.models.alerts.Alert;

/**
 * Told when an alert comes into range, when its distance changes and when no alert is left.
 */
public interface AlertDetectionListener {

    public void onAlertDetected(Alert alert, Distance distance);

    public void onAlertUpdated(Alert alert, Distance distance);

    public void onAlertDisappeared();
}
