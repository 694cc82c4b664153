/*
 * Base for the menu tests. startLiveOn starts the backend, creates and pays an account, and
 * launches the app from the launcher, waiting for the update screen and then MainActivity; it also
 * sets phone, so it must run before anything else. openSettings, tap and back then walk the menus,
 * each giving the phone 300 ms to settle.
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.UpdateActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;

import backend.BackendServer;

/** A paid account's phone, started from the launcher up to live on, whose settings a test opens. */
abstract class LiveOnSettings {
    protected Phone phone;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    protected void startLiveOn(double lat, double lon) {
        Backend.start();
        Backend.pay(Backend.createAccount());
        phone = new Phone();
        // Speed 0 and bearing 0 hold the phone still at the given point.
        phone.drive(lat, lon, 0, 0);
        phone.launch();
        // First up to 60 s for UpdateActivity to be reached, then up to 30 s for MainActivity to
        // be in front.
        assertTrue(phone.runUntilReached(UpdateActivity.class, 60000));
        assertTrue(phone.runUntilTop(MainActivity.class, 30000));
    }

    /** The top bar's settings button. */
    protected void openSettings() {
        phone.top().findViewById(R.id.settings).performClick();
        assertTrue(phone.runUntilTop(MainMenuActivity.class, 3000));
    }

    protected void tap(int row) {
        ListView list = (ListView) phone.top().findViewById(R.id.listViewMenu);
        // getChildAt counts only the visible children, so the adapter row is shifted by the first
        // visible position: row 5 with row 2 first on screen is child 3.
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
        phone.run(300);
    }

    protected void back() {
        phone.press(KeyEvent.KEYCODE_BACK);
        phone.run(300);
    }
}
