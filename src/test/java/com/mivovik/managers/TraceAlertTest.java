/*
 * Stores a four-point trace alert on the eastbound road and waits, standing still east of it,
 * until it is loaded. Driving west across it must show nothing. Driving east from west of it must
 * show the full-screen alert titled for type 201. The @After stops the backend that AlertRoad
 * started.
 */
package com.mivovik.managers;

import static com.mivovik.managers.AlertRoad.LAT;
import static com.mivovik.managers.AlertRoad.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** A fixed trace alert is detected along its points, only when driven in its direction. */
@RunWith(RobolectricTestRunner.class)
public class TraceAlertTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void traceAlertIsDetectedOnlyInItsDirection() {
        AlertRoad road = new AlertRoad();
        Phone phone = road.phone;
        // A red-light camera (201) on the eastbound way: two entry points, the target, the exit.
        int in = AlertPoint.Type.IN.ordinal();
        // The points run west to east: entries at 2.3450 and 2.3460, the target at 2.3470 and the
        // exit at 2.3475, each 40 wide, with no speed limit.
        road.store(2002, 201, 0, 'T', new double[] {LAT, 2.3450, in, 40}, new double[] {LAT, 2.3460, in, 40},
                new double[] {LAT, 2.3470, AlertPoint.Type.TGT.ordinal(), 40},
                new double[] {LAT, 2.3475, AlertPoint.Type.OUT.ordinal(), 40});
        // Waits at 2.3490, east of the exit, until the alert is loaded.
        MainActivity main = road.startStill(2.3490);

        // Heading 270 is west, against the alert's direction, at 90 km/h.
        phone.drive(LAT, 2.3490, 90, 270);
        // Stops at the first alert or once the phone is past the westmost point at 2.3450.
        assertTrue(phone.runUntil(() -> shown(main) || phone.currentFix().getLongitude() < 2.3440, 30000));
        assertFalse(shown(main));

        // Restarts west of every point, heading east in the alert's direction.
        phone.drive(LAT, 2.3440, 90, 90);
        assertTrue(phone.runUntil(() -> shown(main), 10000));
        assertEquals(main.getString(R.string.AlertTitle201),
                ((TextView) main.findViewById(R.id.fullscreen).findViewById(R.id.title)).getText().toString());
    }
}
