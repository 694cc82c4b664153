/*
 * Mutes the alert category of type 401 through four levels of menus, then returns to MainActivity.
 * It drives west at 50 km/h past the backend's dangerous location of that type. The alert must be
 * detected, shown by its fullscreen broadcast, while no sound broadcast is sent.
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivovik.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A category set to Mute in the alert menu sounds nothing when one of its alerts comes up. */
@RunWith(RobolectricTestRunner.class)
public class AlertMenuActivityTest extends LiveOnSettings {
    @Test
    public void mutedCategoryAlertPlaysNoSound() {
        // East of the backend's dangerous location 1003 (type 401), which is met driving west.
        startLiveOn(48.85, 2.3730);
        openSettings();
        tap(1); // Alerts
        tap(0); // Sound
        tap(2); // Dangerous locations (the category of type 401)
        tap(2); // Mute
        // Four backs close the four screens opened: the main menu, Alerts, Sound and the
        // category's choice.
        back();
        back();
        back();
        back();
        assertTrue(phone.runUntilTop(MainActivity.class, 3000));
        // Clearing the recorded broadcasts first means only those sent during the drive are
        // counted.
        shadowOf(phone.app()).clearBroadcastIntents();

        phone.drive(48.85, 2.3730, 50, 270);
        // Waiting for the fullscreen broadcast proves the alert was met, so a missing sound can
        // only come from the mute and not from an alert never reached.
        assertTrue(phone.runUntil(() -> sent("fullscreenAlertDetectedBroadcast") > 0, 40000));
        // One more second lets any sound broadcast that follows the alert arrive before the count.
        phone.run(1000);
        assertEquals(0, sent("soundsReceivedBroadcast"));
    }

    private int sent(String action) {
        int n = 0;
        for (Intent intent : shadowOf(phone.app()).getBroadcastIntents()) {
            // Actions are matched by suffix, so any prefix before the name is ignored.
            n += intent.getAction().endsWith(action) ? 1 : 0;
        }
        return n;
    }
}
