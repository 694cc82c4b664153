/*
 * Runs the map tab end to end against a local backend. The backend first receives a live alert
 * posted as another device, a short way north-east of the phone's still position. The phone then
 * starts MainActivity live on, switches to the map tab and polls until the map's icon overlay
 * holds one icon. Tapping that icon's pixel must open a popup titled for alert type 601, and
 * pressing the lock must put the car's fix back at the map centre. A second test runs the map
 * activity through its whole lifecycle and checks that none of its receivers stays registered.
 */
package com.mivovik.activities.fragments.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.models.map.IconOverlayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import backend.BackendServer;

/** The map screen: the live alerts around the car become icons, a tap opens the popup, the lock recentres. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    @After
    public void stopBackend() {
        // Each test that starts a backend leaves it running, so it is stopped after every test and
        // the next one gets a fresh server.
        BackendServer.stop();
    }

    /**
     * Returns the size of the first IconOverlayList among the overlays, or 0 while none has been
     * added yet, so polling can begin before the map has any alerts.
     */
    private static int icons(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof IconOverlayList) {
                return ((IconOverlayList) overlay).size();
            }
        }
        return 0;
    }

    private static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same pixel, 50 ms apart, read by the view as a short tap
        // rather than a drag or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aLiveAlertAroundTheCarBecomesAnIconAndATapOpensItsPopup() {
        Backend.start();
        // The alert is 0.0002° north and 0.0005° east of the car: about 22 m north and 0.0005 ×
        // 111320 × cos(48.85°) ≈ 37 m east.
        Backend.post("rta.php", "deviceId=OTHER1&actionId=0&alert[lat]=48.85020&alert[lon]=2.34470&alert[heading]=90"
                + "&alert[alertDirection]=forward&alert[speed]=50&alert[typeId]=601&sdInfo[accuracy]=5");
        Phone phone = new Phone();
        // Speed 0 keeps the fix from moving, so the centre checked after the lock is exactly this
        // point.
        phone.drive(48.8500, 2.3442, 0, 90);
        phone.start(MainActivity.class, new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));
        phone.top().findViewById(R.id.swipe_left).performClick();
        // The map view is looked up inside the tab that is now showing.
        MapView map = (MapView) ((TabHost) phone.top().findViewById(android.R.id.tabhost)).getCurrentView()
                .findViewById(R.id.map);
        // Up to 45 s of phone time for the live alert to be fetched and drawn as one icon.
        assertTrue(phone.runUntil(() -> icons(map) == 1, 45000));

        // GeoPoint takes microdegrees: 48.85020 × 1e6 = 48850200 and 2.34470 × 1e6 = 2344700, the
        // alert's posted position.
        Point icon = map.getProjection().toPixels(new GeoPoint(48850200, 2344700), null);
        // The tap lands 5 px above the alert's projected point.
        tap(map, icon.x, icon.y - 5);
        TextView title = (TextView) map.findViewById(R.id.title);
        assertTrue(title.isShown());
        assertEquals(phone.app().getString(R.string.AlertTitle601), title.getText().toString());

        phone.top().findViewById(R.id.map_lock).performClick();
        // The car's fix 48.8500, 2.3442 in microdegrees, which is the centre only if the lock
        // recentred on the car.
        assertEquals(new GeoPoint(48850000, 2344200), map.getMapCenter());
    }

    @Test
    public void aDestroyedMapStopsListeningToTheAlerts() {
        MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class).setup().pause().stop().destroy().get();
        for (ShadowApplication.Wrapper wrapper : shadowOf(map.getApplication()).getRegisteredReceivers()) {
            // The app's receivers are inner classes of MyMapActivity, so their enclosing class
            // identifies them; none may still be registered after destroy.
            assertNotEquals(MyMapActivity.class, wrapper.getBroadcastReceiver().getClass().getEnclosingClass());
        }
    }
}
