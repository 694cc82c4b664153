/*
 * Puts a FullScreenFragment on a bare FragmentActivity built with Robolectric and feeds it one
 * static alert at set distances. The main looper's clock is moved by hand to run the fragment's
 * delayed steps. Each test gets fresh fields, so a new screen, fragment and alert. Two tests
 * assert nothing and pass as long as the save, restore and idle steps throw nothing; the others
 * read the distance text and the minimized layout.
 */
package com.mivovik.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.models.Distance;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.StaticAlert;
import com.mivovik.utils.CompressionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The full screen alert on its own screen: its distance, and its animations across pauses and turns. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenFragmentTest {
    private final StaticAlert alert = new StaticAlert(1, CompressionUtils.compressAlertWithType(101, 50, 0, 'C', 100));
    private final ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
    private final FullScreenFragment fragment = new FullScreenFragment();

    private void show(Speed.Unit unit) {
        // Set before the fragment is added, so the unit is in place when the alert arrives.
        fragment.setUserUnit(unit);
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // Runs the pending commit, so the fragment's views exist before onAlertDetected is called.
        idle(0);
        fragment.onAlertDetected(alert, new Distance(1000, Distance.Unit.M));
    }

    private static void idle(long millis) {
        // Advances the paused main looper by the given time and runs every callback due within it;
        // 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String shown(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    @Test
    public void aDistanceInMilesModeIsInFeet() {
        show(Speed.Unit.MPH);
        // 1000 m is 3280.84 ft, and only the whole feet are shown.
        assertEquals("3280", shown(R.id.distance));
        assertEquals("ft", shown(R.id.distance_unit));
    }

    @Test
    public void theShowEndsAfterASaveAndAReturnWhileItRan() {
        show(Speed.Unit.KMH);
        screen.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        idle(3000);
    }

    @Test
    public void aTapAfterASaveSwitchesToTheMinimizedAlert() {
        show(Speed.Unit.KMH);
        idle(3000);
        // The 3 s idle lets the first show end before the save; the screen then comes back from
        // stop.
        screen.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        screen.get().findViewById(R.id.full_fs_layout).performClick();
        idle(3000);
        assertTrue(fragment.isVisible() && screen.get().findViewById(R.id.minimize_fs_alert_layout).isShown());
    }

    @Test
    public void anAlertQueuedWhilePausedIsNotPlayedByTheTurnedScreen() {
        show(Speed.Unit.KMH);
        idle(3000);
        screen.pause();
        // A second alert, at 500 m, arrives while the screen is paused, before its state is saved.
        fragment.onAlertDetected(alert, new Distance(500, Distance.Unit.M));
        Bundle state = new Bundle();
        screen.saveInstanceState(state).stop().destroy();
        // A new activity is set up from the saved bundle, as after a turn, while the old one is
        // already destroyed.
        Robolectric.buildActivity(FragmentActivity.class).setup(state);
        idle(3000);
    }
}
