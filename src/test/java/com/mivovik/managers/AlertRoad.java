/*
 * Test fixture shared by the fixed alert tests. The constructor starts the backend, a phone and
 * the sound manager, opens a fresh alert database, and records every sound that MediaPlayer is
 * asked to load in played. store writes alert records and their points in the compressed form the
 * app reads. startStill then opens MainActivity live and blocks until an alert update carries a
 * non-empty list, so the tests store their alerts before calling it. sounds builds the expected
 * list to compare with played, and shown and visible read the full-screen alert's state.
 */
package com.mivovik.managers;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.fragments.FullScreenFragment;
import com.mivovik.core.Database;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.utils.CompressionUtils;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The road east along latitude LAT for the fixed alert tests: the phone, the backend, the alert
 * database and the sounds handed to MediaPlayer.
 */
public class AlertRoad {
    /**
     * Every alert point and every fix uses this latitude, so the road runs east–west and only the
     * longitude moves the phone.
     */
    static final double LAT = 48.85;
    /**
     * Filled by the media info provider, which may run off the test thread; writers synchronize on
     * the list itself.
     */
    final List<DataSource> played = new ArrayList<>();
    /**
     * Set by the receiver in startStill once any alert update carries data.
     */
    private boolean alertsLoaded;
    Phone phone;

    /** Stores an alert as the update does: its record, then each point {lat, lon, type, width}. */
    void store(int id, int type, int limit, char shape, double[]... points) {
        store(WikangoAndroidApp.sDatabase, id, type, limit, shape, points);
    }

    /** The same, in the given database. */
    public static void store(Database db, int id, int type, int limit, char shape, double[]... points) {
        ContentValues alert = new ContentValues();
        alert.put("id", id);
        // The arguments after type and limit are unit 0, the given shape and a next distance of
        // 100. The argument order follows CompressionUtilsTest.
        alert.put("data", CompressionUtils.compressAlertWithType(type, limit, 0, shape, 100));
        db.insertWithContent("alerts", alert);
        // Points are numbered from 1 in the order given. Each array is read as {lat, lon, point
        // type ordinal, width}, with type and width cast to int.
        for (int i = 0; i < points.length; i++) {
            Map<String, String> data = CompressionUtils.compressAlertPointWithType((int) points[i][2], i + 1,
                    Double.toString(points[i][0]), Double.toString(points[i][1]), (int) points[i][3]);
            ContentValues point = new ContentValues();
            // latLight and lngLight are the coarse coordinates the point rows are stored under;
            // for example, 48.85661 gives 4885. The full position stays inside data.
            point.put("lat", Double.parseDouble(data.get("latLight")));
            point.put("lng", Double.parseDouble(data.get("lngLight")));
            point.put("data", data.get("data"));
            point.put("alert_id", id);
            db.insertWithContent("points", point);
        }
    }

    /** The phone and the backend; the splash's part: the sound manager and the alert database. */
    AlertRoad() {
        Backend.start();
        phone = new Phone();
        // The provider is asked about each data source the player opens. It records the source and
        // answers that every sound lasts 300 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            synchronized (played) {
                played.add(source);
            }
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        // Started by hand, since the test opens MainActivity without the splash screen that would
        // start it.
        ManagerHandler.createAddAndStartManager(phone.app(), SoundManager.class, new Bundle());
        // Replaces the app's static database with a new one and opens it before store writes to
        // it.
        WikangoAndroidApp.sDatabase = new Database(phone.app());
        WikangoAndroidApp.sDatabase.openDb();
    }

    /** Live behind the check, standing still until the alert manager has read the database around. */
    MainActivity startStill(double lon) {
        // Registered before MainActivity starts, so the first update is not missed.
        phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The |= keeps the flag true once a non-empty list has arrived, so a later empty
                // update does not undo it.
                alertsLoaded |= !intent.getParcelableArrayListExtra("alertsUpdatedBroadcast.alertsData").isEmpty();
            }
        }, new IntentFilter("com.mivovik.alertsUpdatedBroadcast"));
        phone.drive(LAT, lon, 0, 90);
        // LIVE_ON starts MainActivity directly at its live step, past the launcher and the account
        // check.
        Intent intent = new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON);
        MainActivity main = phone.start(MainActivity.class, intent);
        // Waits up to 60 s for an update that carries the stored alerts.
        assertTrue(phone.runUntil(() -> alertsLoaded, 60000));
        return main;
    }

    /** The raw sounds, by name, as the app hands them to MediaPlayer. */
    List<DataSource> sounds(String... names) {
        List<DataSource> sources = new ArrayList<>();
        for (String name : names) {
            // getIdentifier returns 0 for a name with no raw resource, which then becomes an URI
            // ending in /0.
            int id = phone.app().getResources().getIdentifier(name, "raw", phone.app().getPackageName());
            // Built with the same URI form the app uses, so equals matches these against the
            // entries in played.
            sources.add(DataSource.toDataSource(phone.app(), Uri.parse("android.resource://com.mivovik/" + id)));
        }
        return sources;
    }

    static boolean shown(MainActivity main) {
        FullScreenFragment f = (FullScreenFragment) main.getSupportFragmentManager().findFragmentByTag(FullScreenFragment.TAG);
        // Shown means the fragment is attached under its tag and visible.
        return f != null && f.isVisible();
    }

    static boolean visible(MainActivity main, int id) {
        // isShown also requires every ancestor of the view to be visible, not just the view
        // itself.
        return main.findViewById(R.id.fullscreen).findViewById(id).isShown();
    }
}
