/*
 * Stores one fixed circle alert in the app's static database, rows laid out as the alert update
 * writes them, then starts the app service. It opens MainActivity live on with the phone's current
 * fix and waits for the speed to read 20. The test checks the service's notification, sends the
 * task back and returns by tapping the notification, then sends it back again. Finally it speeds
 * the car up towards the alert, and MainActivity must come to the front by itself with its
 * fullscreen alert showing.
 */
package com.mivovik.core.contextwrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.core.Database;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.utils.CompressionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;

/** The service keeps the app reachable from the back: its notification, and a raise for an alert. */
@RunWith(RobolectricTestRunner.class)
public class WopataAppServiceTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void alertDetectedInTheBackgroundBringsMainActivityBack() {
        Backend.start();
        Phone phone = new Phone();
        // A fixed alert, a 150 m circle on Avenue Exemple, stored as the alert update stores it.
        WikangoAndroidApp.sDatabase = new Database(phone.app()).openDb();
        ContentValues alert = new ContentValues();
        alert.put("id", 77);
        // The alert row's data column holds the compressed alert blob for type 101.
        alert.put("data", CompressionUtils.compressAlertWithType(101, 50, 0, 'C', 0));
        WikangoAndroidApp.sDatabase.insertWithContent("alerts", alert);
        Map<String, String> compressed = CompressionUtils.compressAlertPointWithType(2, 1, "48.85", "2.34", 150);
        ContentValues point = new ContentValues();
        // The point's lat and lng columns are the light coordinates parsed as doubles, while data
        // keeps the compressed string and alert_id ties the point to alert 77.
        point.put("lat", Double.parseDouble(compressed.get("latLight")));
        point.put("lng", Double.parseDouble(compressed.get("lngLight")));
        point.put("data", compressed.get("data"));
        point.put("alert_id", 77);
        WikangoAndroidApp.sDatabase.insertWithContent("points", point);

        ((WikangoAndroidApp) phone.app()).startWopataService();
        // Starts 0.005° west of the alert's centre, about 0.005 × 111320 × cos(48.85°) ≈ 366 m,
        // heading east at 20 km/h.
        phone.drive(48.85, 2.335, 20, 90);
        // With the location the alert manager loads the alerts around at once, not 30 s later.
        Intent intent = new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON)
                .putExtra(MainActivity.LOCATION_KEY, new Location(phone.currentFix()));
        MainActivity main = phone.start(MainActivity.class, intent);
        TextView speed = (TextView) main.findViewById(R.id.value);
        // The speed meter reads 20 once the activity has the fix, which can take up to 60 s of
        // phone time.
        assertTrue(phone.runUntil(() -> "20".equals(speed.getText().toString()), 60000));
        NotificationManager notifications = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(WopataAppService.NOTIFICATION_ID);
        // The running service has posted its notification under NOTIFICATION_ID, checked here by
        // its title.
        assertEquals("Mivovik is running", shadowOf(notification).getContentTitle().toString());

        // Back sends the task behind the launcher; the notification brings it back.
        phone.press(KeyEvent.KEYCODE_BACK);
        // top() is null once the task has been moved behind the launcher.
        assertTrue(phone.runUntil(() -> phone.top() == null, 1000));
        phone.tapNotification(WopataAppService.NOTIFICATION_ID);
        assertTrue(phone.runUntilTop(MainActivity.class, 2000));

        phone.press(KeyEvent.KEYCODE_BACK);
        assertTrue(phone.runUntil(() -> phone.top() == null, 1000));
        Location fix = phone.currentFix();
        // The same point, now at 90 km/h (25 m/s), which covers the few hundred metres to the
        // circle in seconds.
        phone.drive(fix.getLatitude(), fix.getLongitude(), 90, 90);
        // With the task in the back, only the app itself can bring MainActivity to the front
        // again.
        assertTrue(phone.runUntilTop(MainActivity.class, 60000));
        // The view is looked up on the instance started earlier in the test.
        View fullScreen = main.findViewById(R.id.full_fs_layout);
        assertTrue(phone.runUntil(() -> fullScreen.isShown(), 3000));
    }
}
