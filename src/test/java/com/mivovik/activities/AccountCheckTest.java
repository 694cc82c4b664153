/*
 * Checks which screen follows the account check for each server state: no account, an expired
 * account, a paid account, and no server at all. Each test first sets up the backend, then
 * launches the app through phoneAtMain and waits for the expected activity to come to the top.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertTrue;

import com.mivovik.R;
import com.mivovik.activities.account.AccountExpiredActivity;
import com.mivovik.activities.account.LoginActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** The server's check answer leads to its screen; an unreachable server leads to live off. */
@RunWith(RobolectricTestRunner.class)
public class AccountCheckTest {
    @After
    public void stopBackend() {
        // Stops the server after every test so that none stays running into the next.
        BackendServer.stop();
    }

    private Phone phoneAtMain() {
        Phone phone = new Phone();
        // The phone is given a position and zero speed before launch.
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        return phone;
    }

    @Test
    public void newDeviceIsAskedToCreateAnAccount() {
        Backend.start();
        Phone phone = phoneAtMain();
        assertTrue(phone.runUntilTop(LoginActivity.class, 30000));
    }

    @Test
    public void expiredAccountIsOfferedRenewalOrPersistentLiveOff() {
        Backend.start();
        Backend.createAccount();
        Phone phone = phoneAtMain();
        assertTrue(phone.runUntilTop(AccountExpiredActivity.class, 30000));
        // button2 is the live-off choice: its click leads to LiveOffActivity and then back to the
        // main screen.
        phone.top().findViewById(R.id.button2).performClick();
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 5000));
        assertTrue(phone.runUntilTop(MainActivity.class, 10000));
    }

    @Test
    public void paidAccountGoesLiveBehindTheAlertUpdate() {
        Backend.start();
        Backend.pay(Backend.createAccount());
        Phone phone = phoneAtMain();
        assertTrue(phone.runUntilTop(UpdateActivity.class, 30000));
    }

    @Test
    public void unreachableServerLeadsToLiveOffAndAsksAgainLater() {
        // unreachable returns the port the backend would use, so the server can be brought back on
        // that same port further down.
        int port = Backend.unreachable();
        Phone phone = phoneAtMain();
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 30000));
        assertTrue("screens: " + phone.reached() + ", ended: " + phone.exited(),
                phone.runUntilTop(MainActivity.class, 30000));
        // The server comes back: the next check, 45 s on, finds no account for this device.
        BackendServer.start(port);
        assertTrue(phone.runUntilTop(LoginActivity.class, 60000));
    }
}
