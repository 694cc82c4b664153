/*
 * Sets the speed unit to mph, starts the main screen live and then changes only the phone's speed
 * while reading the meter's value, unit and background. At 10 km/h the value shows "--". Above
 * that it shows whole mph: 70 km/h is 43.5 mph, shown as 43 on the red background, and 40 km/h is
 * 24.9 mph, shown as 24 without red.
 */
package com.mivovik.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.models.Speed;
import com.mivovik.utils.PersistentDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The speed meter follows the GPS fixes in the user's unit and turns red above the road's limit. */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeterFragmentTest {
    /**
     * A field so that accelerate can read the current fix of the phone the test made.
     */
    private Phone phone;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void speedInTheUsersUnitDashedBelowTheMinimumAndRedAboveTheLimit() {
        Backend.start();
        phone = new Phone();
        PersistentDataUtils.setSpeedUnit(phone.app(), Speed.Unit.MPH);
        // Avenue Exemple, limited to 50 km/h; 10 km/h is below the 14 km/h shown.
        phone.drive(48.85, 2.33, 10, 90);
        Intent intent = new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON);
        MainActivity main = phone.start(MainActivity.class, intent);
        TextView value = (TextView) main.findViewById(R.id.value);
        TextView unit = (TextView) main.findViewById(R.id.unit);
        View meter = (View) value.getParent();

        // The unit text turning to "mph" shows that the meter has applied the setting; only then
        // is the value checked.
        assertTrue(phone.runUntil(() -> "mph".equals(unit.getText().toString()), 60000));
        assertEquals("--", value.getText().toString());
        accelerate(70);
        assertTrue(phone.runUntil(() -> "43".equals(value.getText().toString()) && red(meter), 40000));
        accelerate(40);
        assertTrue(phone.runUntil(() -> "24".equals(value.getText().toString()), 5000));
        assertFalse(red(meter));
    }

    private void accelerate(float kmh) {
        Location fix = phone.currentFix();
        // Keeps the position and bearing of the current fix and replaces only the speed.
        phone.drive(fix.getLatitude(), fix.getLongitude(), kmh, fix.getBearing());
    }

    private static boolean red(View meter) {
        // Compares the resource the background drawable was created from, read through the
        // Robolectric shadow.
        return shadowOf(meter.getBackground()).getCreatedFromResId() == R.drawable.footer_speedmeter_bg_red;
    }
}
