/*
 * Holds the live setup and declaration helpers shared with the other declaration tests. startLive
 * starts the backend and the main screen at its live step, and declare taps the declare button and
 * waits for the location saved note. atTheQuickStep also waits for zone 1 before declaring. One
 * test walks the declaration to the other side of the road and checks that a driver heading west
 * gets it as the next alert. The other double taps the quick option, turns the screen and declares
 * again.
 */
package com.mivovik.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import backend.BackendServer;

/** The declare button opens the declaration; its choices go to rta.php and come back to other drivers. */
@RunWith(RobolectricTestRunner.class)
public class DeclarationTest {
    /**
     * Latitude used both for the phone's position and for the surround requests sent as device
     * 222.
     */
    static final double LAT = 48.85;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    static MainActivity startLive(Phone phone) {
        Backend.start();
        return phone.start(MainActivity.class, new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));
    }

    static View declaration(MainActivity main, int id) {
        View view = main.findViewById(R.id.declaration).findViewById(id);
        // Returns null for a view that is absent or not shown, so callers can wait for a step to
        // appear and also for it to close.
        return view != null && view.isShown() ? view : null;
    }

    static boolean bubbleSays(MainActivity main, int text) {
        View content = main.findViewById(R.id.bubble).findViewById(R.id.content);
        // The text must match exactly, so a bubble with any other message does not count.
        return content != null && content.isShown()
                && ((TextView) content).getText().toString().equals(main.getString(text));
    }

    /** Taps the declare button; true when the declaration then says the location is saved. */
    static boolean declare(Phone phone, MainActivity main) {
        main.findViewById(R.id.declare_button).performClick();
        // 3 s is the whole wait; false means the location saved note never showed.
        return phone.runUntil(() -> declaration(main, R.id.location_saved) != null, 3000);
    }

    /** Live in France, driving east, with the declaration open at its quick step. */
    private static MainActivity atTheQuickStep(Phone phone) {
        MainActivity main = startLive(phone);
        phone.drive(LAT, 2.3500, 50, 90);
        // The surround answer sets the zone: France (zone 1) offers the protocol types.
        assertTrue(phone.runUntil(() -> WikangoAndroidApp.getCurrentZone() == 1, 30000));
        assertTrue(declare(phone, main));
        assertTrue(phone.runUntil(() -> declaration(main, R.id.quick) != null, 5000));
        return main;
    }

    private static void tap(MainActivity main, int choice) {
        // Choices are clicked through their button_bg child; a choice that is not shown gives null
        // from declaration and the call throws.
        declaration(main, choice).findViewById(R.id.button_bg).performClick();
    }

    @Test
    public void declarationThroughTypeSubtypeAndSideReachesOtherDrivers() {
        Phone phone = new Phone();
        MainActivity main = atTheQuickStep(phone);
        tap(main, R.id.type_quick_selection_other);
        // The first of these taps picks the type and the second the subtype, both on the second
        // button; the side step follows.
        tap(main, R.id.type_selection_button_2);
        tap(main, R.id.type_selection_button_2);
        // Back at the side step goes back to the subtype, which leads to the side step again.
        phone.press(KeyEvent.KEYCODE_BACK);
        assertNull(declaration(main, R.id.direction_other));
        tap(main, R.id.type_selection_button_2);
        declaration(main, R.id.direction_other).performClick();
        assertTrue(phone.runUntil(() -> bubbleSays(main, R.string.DeclareAlertSuccess), 15000));

        // Declared for the other side of the road (622, bottleneck): a driver coming the other way has it ahead.
        JsonObject reply = JsonParser.parseString(Backend.post("surround.php",
                "deviceId=222&sdInfo[lat]=" + LAT + "&sdInfo[lon]=2.3600&sdInfo[heading]=270")).getAsJsonObject();
        assertEquals(622, reply.getAsJsonObject("nextAlert").get("idType").getAsInt());
    }

    @Test
    public void aDoubleTapOnTheQuickOptionSendsOnceAndATurnAfterTheSendLetsTheDriverDeclareAgain() {
        Phone phone = new Phone();
        MainActivity main = atTheQuickStep(phone);
        View option = declaration(main, R.id.type_quick_selection_default).findViewById(R.id.button_bg);
        option.performClick();
        option.performClick();
        // Runs the work both clicks posted before the screen turns, so a second send would already
        // have gone out.
        shadowOf(Looper.getMainLooper()).idle();
        // The send hid the declaration; the screen turns before rta.php answers.
        MainActivity turned = (MainActivity) phone.turn();
        // The declaration the send hid is not brought back, so a new one can start.
        assertTrue(phone.runUntil(() -> !DeclarationFragment.isRunning(), 3000));
        assertTrue(declare(phone, turned));
    }
}
