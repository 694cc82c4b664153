/*
 * Runs the declaration twice on a live phone. The first run comes before any location fix, and the
 * quick step's countdown must close it unsent. The second comes at 260 km/h, and the refusal must
 * show the failure bubble. After each, the declare button must open a new declaration.
 */
package com.mivovik.activities.fragments;

import static com.mivovik.activities.fragments.DeclarationTest.LAT;
import static com.mivovik.activities.fragments.DeclarationTest.bubbleSays;
import static com.mivovik.activities.fragments.DeclarationTest.declaration;
import static com.mivovik.activities.fragments.DeclarationTest.declare;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import backend.BackendServer;

/** A declaration that cannot be sent, or that the server refuses, ends and frees the declare button. */
@RunWith(RobolectricTestRunner.class)
public class DeclarationRefusedTest {
    /**
     * Set by the location receiver; it is a field because the inner class writes it.
     */
    private boolean located;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void declarationWithoutAFixOrRefusedEndsAndFreesTheButton() {
        Phone phone = new Phone();
        MainActivity main = DeclarationTest.startLive(phone);
        // No fix yet: the quick choice's countdown ends the declaration, nothing can be sent.
        assertTrue(declare(phone, main));
        // Both the saved location note and the quick step must be gone or hidden, which is how the
        // helper reports a closed declaration.
        assertTrue(phone.runUntil(() -> declaration(main, R.id.location_saved) == null
                && declaration(main, R.id.quick) == null, 20000));

        phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                located = true;
            }
        }, new IntentFilter("com.mivovik.locationChangedBroadcast"));
        // At 260 km/h the server takes no declaration (error 31, invalid speed).
        phone.drive(LAT, 2.3500, 260, 90);
        // Waits for the app to broadcast the new fix, so the second declaration has a position to
        // send.
        assertTrue(phone.runUntil(() -> located, 30000));
        assertTrue(declare(phone, main));
        assertTrue(phone.runUntil(() -> bubbleSays(main, R.string.DeclareAlertFail), 20000));
        // A declaration opening again shows that the refused one freed the button.
        assertTrue(declare(phone, main));
    }
}
