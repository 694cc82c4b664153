package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.utils.PersistentDataUtils;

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
    public void anAccountInUseOnAnotherDeviceDropsToLiveOff() {
        Backend.start();
        String accountId = Backend.createAccount();
        Backend.pay(accountId);
        // The same account logs in on another phone.
        Backend.post("account.asp", "action=updateAccount&deviceId=OTHER1&login=driver&password=secret");
        Phone phone = new Phone();
        PersistentDataUtils.setAccountId(phone.app(), accountId);
        phone.drive(48.8501, 2.3300, 50, 90);
        phone.start(MainActivity.class, new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 45000));
        assertEquals(phone.app().getString(R.string.DisconnectedErrorInfo),
                ((TextView) phone.top().findViewById(R.id.content)).getText().toString());
    }
}
