/*
 * Drives once through a circle alert. The alert is stored 0.005° east of the start and loaded
 * while standing still. The phone then drives east at 50 km/h until the full-screen alert shows
 * its title, a distance within the 150 m radius, and four sounds. It then stops, taps between the
 * minimized and full forms, drives on, and expects the alert to close past the circle with one
 * more sound.
 */
package com.mivovik.managers;

import static com.mivovik.managers.AlertRoad.LAT;
import static com.mivovik.managers.AlertRoad.shown;
import static com.mivovik.managers.AlertRoad.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Phone;
import com.mivovik.models.points.AlertPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A fixed circle alert of the database, detected from the GPS fixes, shown full screen with its sounds. */
@RunWith(RobolectricTestRunner.class)
public class FixedAlertTest {
    @After
    public void stopBackend() {
        // Stops the server that AlertRoad's constructor started.
        BackendServer.stop();
    }

    @Test
    public void circleAlertShowsFullScreenWithItsSoundsAndATapMinimizesIt() {
        AlertRoad road = new AlertRoad();
        Phone phone = road.phone;
        // A section control (101) limited to 50 km/h, 150 m around its point.
        road.store(2001, 101, 50, 'C', new double[] {LAT, 2.3550, AlertPoint.Type.TGT.ordinal(), 150});
        // The start, 0.005° of longitude west of the target, is about 370 m away, outside the 150
        // m circle.
        MainActivity main = road.startStill(2.3500);
        // Moving at 50 km/h heading east from about 290 m out is what lets the alert manager
        // detect the approach.
        phone.drive(LAT, 2.3510, 50, 90);
        assertTrue(phone.runUntil(() -> shown(main), 20000));
        View alert = main.findViewById(R.id.fullscreen);
        assertEquals(main.getString(R.string.AlertTitle101), ((TextView) alert.findViewById(R.id.title)).getText().toString());
        int distance = Integer.parseInt(((TextView) alert.findViewById(R.id.distance)).getText().toString());
        // The distance must be positive and within the radius, since the phone is inside the
        // circle when the alert shows.
        assertTrue(distance > 0 && distance <= 150);
        // Bip, voice, then the limit in its unit (the "speed limit" word, 410, ships with no sound file).
        assertTrue(phone.runUntil(() -> road.played.size() >= 4, 5000));
        // Compares the exact order as well as the sounds.
        assertEquals(road.sounds("s203", "en_301", "en_550", "en_402"), road.played);

        // Stopped (below 10 km/h nothing is recomputed), a tap switches to the minimized form and
        // back, without the alert going away in between.
        phone.drive(LAT, phone.currentFix().getLongitude(), 0, 90);
        phone.run(3000);
        alert.findViewById(R.id.full_fs_layout).performClick();
        // The wait's result is ignored and it stops early if the alert closes, so the next
        // assertion reports which state was reached.
        phone.runUntil(() -> !shown(main) || visible(main, R.id.minimize_fs_alert_layout), 3000);
        assertTrue(shown(main) && visible(main, R.id.minimize_fs_alert_layout) && !visible(main, R.id.full_fs_layout));
        alert.findViewById(R.id.minimize_fs_alert_layout).performClick();
        phone.runUntil(() -> !shown(main) || visible(main, R.id.full_fs_layout), 3000);
        assertTrue(shown(main) && visible(main, R.id.full_fs_layout));
        // Drives on at 50 km/h from wherever the phone stopped.
        phone.drive(LAT, phone.currentFix().getLongitude(), 50, 90);

        // Past the circle the alert goes, with its end sound.
        assertTrue(phone.runUntil(() -> !shown(main), 30000));
        // Exactly five sounds: the four on entry and one on leaving.
        assertTrue(phone.runUntil(() -> road.played.size() == 5, 3000));
        assertEquals(road.sounds("s202").get(0), road.played.get(4));
    }
}
