/*
 * Opens the main menu of a live-on phone, taps row 5 and waits up to 10 s for the app's
 * System.exit, which the phone turns into exited().
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quit, the main menu's last row, ends the app. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest extends LiveOnSettings {
    @Test
    public void quitEndsTheApp() {
        startLiveOn(48.86, 2.30);
        openSettings();
        tap(5);
        assertTrue(phone.runUntil(phone::exited, 10000));
    }
}
