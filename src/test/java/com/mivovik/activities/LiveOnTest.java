/*
 * Sets up two other drivers and a live alert on the backend, starts the main screen in live on,
 * and reads the panels as the surround answers arrive. Driving on a road fills the road panel with
 * the road name, a speed limit and the next driver ahead. Driving off the roads switches to the
 * zone panel with its counts. The last part rebuilds the zone fragment's view to check that its
 * waves image is set again.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Live on behind the check: each surround answer fills the road panel or the zone panel. */
@RunWith(RobolectricTestRunner.class)
public class LiveOnTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /** Another device with an account and a car, seen by the server at a position and heading. */
    private static void otherDevice(String deviceId, String pseudo, double lat, double lon, int heading) {
        // The values go into the form body unencoded, so device ids and pseudos must contain no
        // characters such as & or =. The three posts run in order: the account, then the car, then
        // a position the server can report to others.
        Backend.post("account.asp", "action=createAccount&deviceId=" + deviceId + "&email=" + pseudo
                + "@example.org&pseudo=" + pseudo + "&password=secret&country=fr");
        Backend.post("account.asp", "action=updateCar&deviceId=" + deviceId + "&carModel=3BlueMetal");
        Backend.post("surround.php", "deviceId=" + deviceId + "&sdInfo[lat]=" + lat + "&sdInfo[lon]=" + lon
                + "&sdInfo[heading]=" + heading);
    }

    private static String text(Phone phone, int id) {
        View view = phone.top().findViewById(id);
        // Returns null when the view is missing or holds no text, so a poll keeps waiting instead
        // of throwing.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void surroundAnswersFillTheRoadPanelThenOffTheRoadsTheZonePanel() {
        Backend.start();
        otherDevice("OTHER1", "ahead", 48.8500, 2.3360, 90);
        otherDevice("OTHER2", "north", 48.8710, 2.3010, 0);
        Backend.post("rta.php", "deviceId=OTHER2&actionId=0&alert[lat]=48.8720&alert[lon]=2.3000&alert[heading]=1"
                + "&alert[alertDirection]=forward&alert[speed]=30&alert[typeId]=601&sdInfo[accuracy]=5");
        Phone phone = new Phone();
        // The phone drives east at 50 just west of OTHER1, which heads the same way, so that
        // driver is the next one ahead.
        phone.drive(48.8501, 2.3300, 50, 90);
        phone.start(MainActivity.class, new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));

        assertTrue(phone.runUntil(() -> "Avenue Exemple".equals(text(phone, R.id.road_name_total)), 45000));
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.speed_limit).getVisibility());
        assertEquals("50", text(phone, R.id.content));
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.next_sd).getVisibility());
        assertEquals("ahead", text(phone, R.id.pseudo));
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.next_sd_car).getVisibility());

        // Away from the roads, 110 m south of the other driver and 220 m south of its live alert.
        phone.drive(48.8700, 2.3000, 10, 0);
        assertTrue(phone.runUntil(() -> "2".equals(text(phone, R.id.sd_count)), 45000));
        assertEquals("1", text(phone, R.id.alert_count));
        assertTrue(phone.runUntil(
                () -> ((ViewGroup) phone.top().findViewById(R.id.overlay_layout)).getChildCount() == 1, 5000));

        // The zone panel's view made again, as a detach and attach do, shows its waves too.
        FragmentManager fragments = ((FragmentActivity) phone.top()).getSupportFragmentManager();
        Fragment zone = fragments.findFragmentById(R.id.route_mode_layout);
        fragments.beginTransaction().detach(zone).commit();
        // executePendingTransactions applies each commit at once, so the detach has destroyed the
        // view before the attach builds a new one.
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(zone).commit();
        fragments.executePendingTransactions();
        assertNotNull(((ImageView) zone.getView().findViewById(R.id.zone_waves)).getDrawable());
    }
}
