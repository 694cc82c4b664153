package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The surround error 97 (the account is in use on another device) drops a live session to live off. */
@RunWith(RobolectricTestRunner.class)
public class SurroundErrorTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void anAccountInUseOnAnotherDeviceDropsToLiveOffOnce() {
        Backend.start();
        Backend.pay(Backend.createAccount());
        Phone phone = new Phone();
        phone.drive(48.8501, 2.3300, 50, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(UpdateActivity.class, 30000));
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        // The same account logs in on another phone.
        Backend.post("account.asp", "action=updateAccount&deviceId=OTHER1&login=driver&password=secret");
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 45000));
        assertEquals(phone.app().getString(R.string.DisconnectedErrorInfo),
                ((TextView) phone.top().findViewById(R.id.content)).getText().toString());
        // Its end (3 s) returns to the main screen, which checks the account and starts live on again.
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 45000));
        assertTrue(phone.runUntilReached(MainActivity.class, 5000));
        assertEquals(2, phone.count(LiveOffActivity.class));
    }
}
