/*
 * Drives the fixed alerts update through UpdateActivity and reads its outcome three ways: the
 * screen's result code, the alerts the app database returns around 48.85, 2.35, and the "fr" last
 * update stamp. updateAfterCheck, alertsNearby and lastUpdate are package-visible so that
 * UpdateBrokenReplyTest runs the same steps on its own data. The main test then cancels an update
 * with Back and runs another with the backend stopped. Both must report FAILED, and the stored
 * alerts and the stamp must stay as the first update left them.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.mivovik.WikangoAndroidApp;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.models.alerts.StaticAlert;
import com.mivovik.utils.PersistentDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

import backend.BackendServer;

/** The fixed alerts update behind a paid account's check, from the replacement's data/alerts.json. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    /** Runs the update screen to its end and returns its result code. */
    private static int finish(Phone phone, Activity update) {
        // The update is over once another screen replaces it on top; its result code is then read
        // through the Robolectric shadow.
        assertTrue(phone.runUntil(() -> phone.top() != update, 30000));
        return shadowOf(update).getResultCode();
    }

    /**
     * Creates and pays a fresh account first, so the launch goes through the account check to the
     * update; returns whatever result the update screen ends with.
     */
    static int updateAfterCheck(Phone phone) {
        Backend.pay(Backend.createAccount());
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.runUntilTop(UpdateActivity.class, 30000));
        return finish(phone, phone.top());
    }

    /** Alert id to its number of points, of the alerts findClosestRadars finds around 48.85, 2.35. */
    static TreeMap<Integer, Integer> alertsNearby() {
        // A TreeMap keeps the ids in order, so its toString can be compared with a literal such as
        // "{1001=4, 1002=1, 1003=3}".
        TreeMap<Integer, Integer> found = new TreeMap<>();
        for (StaticAlert alert : WikangoAndroidApp.sDatabase.findClosestRadars(48.85, 2.35)) {
            found.put(alert.getIdentifier(), alert.getPoints().size());
        }
        return found;
    }

    static long lastUpdate(Phone phone) {
        return PersistentDataUtils.getLastUpdateTimeStamp(phone.app(), "fr");
    }

    @Test
    public void updateStoresTheAlertsAndAnUpdateWithoutTheReplacementChangesNothing() {
        Backend.start();
        Phone phone = new Phone();
        assertEquals(UpdateActivity.SUCCEEDED, updateAfterCheck(phone));
        // 1004 is deleted; the others keep all their points; the next update asks from the newest change.
        TreeMap<Integer, Integer> stored = alertsNearby();
        assertEquals("{1001=4, 1002=1, 1003=3}", stored.toString());
        assertEquals(1450000000L, lastUpdate(phone));

        // Back during an update cancels it.
        UpdateActivity cancelled = Robolectric.buildActivity(UpdateActivity.class).create().get();
        cancelled.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(phone.runUntil(cancelled::isFinishing, 30000));
        assertEquals(UpdateActivity.FAILED, shadowOf(cancelled).getResultCode());

        BackendServer.stop();
        // With the server stopped the update cannot reach it, and the stored alerts and the stamp
        // must still be those of the first update.
        Activity again = phone.start(UpdateActivity.class, new Intent());
        assertEquals(UpdateActivity.FAILED, finish(phone, again));
        assertEquals(stored, alertsNearby());
        assertEquals(1450000000L, lastUpdate(phone));
    }
}
