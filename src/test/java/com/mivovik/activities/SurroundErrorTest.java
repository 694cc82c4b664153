/*
 * Plays one account shared by two devices. This phone, with a paid account, reaches the main
 * screen, and then a second device id logs in with the same login through account.asp. The phone
 * must fall to the live off screen with the disconnection text, go on to login and log back in.
 * After that, the other device's own surround request is answered with error 97. A second takeover
 * must send the phone to login again, with exactly two live off screens seen in all.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.account.LoginActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The surround error 97 (the account is in use on another device) drops a live session to live off,
 * and the device that lost its account logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class SurroundErrorTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private static void otherDeviceLogsIn() {
        // Logs the same login and password in under the device id OTHER1; this request is what
        // takes the account from the phone.
        Backend.post("account.asp", "action=updateAccount&deviceId=OTHER1&login=driver&password=secret");
    }

    @Test
    public void anAccountInUseOnAnotherDeviceDropsToLiveOffOnceThenAsksToLogIn() {
        Backend.start();
        String accountId = Backend.createAccount();
        Backend.pay(accountId);
        Phone phone = new Phone();
        phone.drive(48.8501, 2.3300, 50, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(UpdateActivity.class, 30000));
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        otherDeviceLogsIn();
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 45000));
        assertEquals(phone.app().getString(R.string.DisconnectedErrorInfo),
                ((TextView) phone.top().findViewById(R.id.content)).getText().toString());
        // Its end (3 s) checks the account again, which this device no longer holds.
        assertTrue(phone.runUntilTop(LoginActivity.class, 30000));
        // Switches the login screen to its form for an existing account before the fields are
        // filled.
        phone.top().findViewById(R.id.already_account).performClick();
        ((TextView) phone.top().findViewById(R.id.login)).setText("driver");
        ((TextView) phone.top().findViewById(R.id.password)).setText("secret");
        phone.top().findViewById(R.id.validate).performClick();
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        // count covers every live off screen the phone has reached so far, so 1 here means the
        // first takeover led to a single drop.
        assertEquals(1, phone.count(LiveOffActivity.class));
        String other = Backend.post("surround.php", "deviceId=OTHER1&accountId=" + accountId
                + "&sdInfo[lat]=48.85&sdInfo[lon]=2.33");
        // The reply is passed as the failure message, so a failed check shows what the server
        // answered.
        assertTrue(other, other.contains("\"error\":[97]"));
        // The second live start: the other device takes the account once more.
        otherDeviceLogsIn();
        assertTrue(phone.runUntilTop(LoginActivity.class, 45000));
        assertEquals(2, phone.count(LiveOffActivity.class));
    }
}
