/*
 * Sets up a mobile camera declared by another device id just east of the phone, then runs the
 * phone live and moves it east towards the alert. The phone must first receive the alert through
 * the alerts updated broadcast, then show it on the full screen, then ask for a confirmation.
 * Tapping confirm must show the success bubble and raise the alert's confirmation count in
 * surround.php from 0 to 1.
 */
package com.mivovik.activities.fragments;

import static com.mivovik.activities.fragments.DeclarationTest.LAT;
import static com.mivovik.activities.fragments.DeclarationTest.bubbleSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.google.gson.JsonParser;
import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import backend.BackendServer;

/** A live alert passed asks the driver whether it is still there; the answer reaches the replacement. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {
    /**
     * A field rather than a local because the receiver, an inner class, sets it; the |= means it
     * only ever goes from false to true.
     */
    private boolean alertsAround;

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private static int confirmations() {
        // Asks surround.php as device 222, at the alert's latitude and heading east, and reads
        // nbConf of the first live alert; the request relies on the reply listing at least one
        // live alert.
        return JsonParser.parseString(Backend.post("surround.php", "deviceId=222&sdInfo[lat]=" + LAT
                + "&sdInfo[lon]=2.3500&sdInfo[heading]=90")).getAsJsonObject().getAsJsonArray("rta").get(0)
                .getAsJsonObject().get("nbConf").getAsInt();
    }

    @Test
    public void confirmingAPassedLiveAlertRaisesItsConfirmations() {
        Backend.start();
        // Another driver has declared a mobile camera (600) ahead, on the way east.
        Backend.post("rta.php", "deviceId=111&actionId=0&alert[typeId]=600&alert[lat]=" + LAT
                + "&alert[lon]=2.3550&alert[heading]=90&alert[speed]=50&alert[alertDirection]=forward");
        assertEquals(0, confirmations());
        Phone phone = new Phone();
        // Registered before the main screen starts, so no broadcast from the first surround answer
        // is missed.
        phone.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                alertsAround |= !intent.getParcelableArrayListExtra("alertsUpdatedBroadcast.alertsData").isEmpty();
            }
        }, new IntentFilter("com.mivovik.alertsUpdatedBroadcast"));
        phone.drive(LAT, 2.3500, 0, 90);
        MainActivity main = phone.start(MainActivity.class,
                new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));
        // The surround answer brings the live alert around.
        assertTrue(phone.runUntil(() -> alertsAround, 60000));
        // Moves the phone from 2.3500 to 2.3510 at 50 km/h, towards the alert declared at 2.3550.
        phone.drive(LAT, 2.3510, 50, 90);
        View full = main.findViewById(R.id.fullscreen);
        assertTrue(phone.runUntil(() -> full.findViewById(R.id.rta_infos_layout).isShown(), 20000));

        View question = main.findViewById(R.id.confirmation);
        // The confirm button may not exist until the question is built, hence the null check
        // before isShown.
        assertTrue(phone.runUntil(() -> question.findViewById(R.id.confirm) != null
                && question.findViewById(R.id.confirm).isShown(), 40000));
        question.findViewById(R.id.confirm).performClick();
        assertTrue(phone.runUntil(() -> bubbleSays(main, R.string.DeclareAlertValidateSuccess), 10000));
        assertEquals(1, confirmations());
    }
}
