/*
 * Callback given to IconOverlayList through setOnTapListener; it receives the tapped Alert.
 */
package com.mivovik.activities.fragments.map;

import com.mivovik.models.alerts.Alert;

public interface OnOverlayTapListener {

    void onOverlayTap(Alert alert);
}
