/*
 * Drives the app from launch to the subscription list of an expired account, then tries three
 * purchase outcomes: an unpaid click, a paid click, and a paid click whose receipt the server
 * refuses. products() is the shared path. It creates an account, gives the phone a standing fix
 * and launches, waits through MainActivity and AccountExpiredActivity, then taps through to
 * SubscriptionActivity and returns the loaded list. Each test starts the backend itself, and
 * BillingController.setPaidForTests decides whether the billing side reports a payment. Both are
 * static state, so the @After undoes them. check() reads the device's account state, and the tests
 * match its messageId.
 */
package com.mivovik.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lomoussw.billing.BillingController;
import com.lomoussw.billing.BillingRequest.ResponseCode;
import com.mivovik.R;
import com.mivovik.activities.LiveOffActivity;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.UpdateActivity;
import com.mivovik.activities.account.AccountExpiredActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import backend.BackendServer;

/** An expired account renews from the replacement's products, paying through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
        // The paid flag is static, so without this reset it would carry into the next test and
        // make an unpaid test pay.
        BillingController.setPaidForTests(false);
    }

    /**
     * Returns check.php's raw reply for the default IMEI. The tests use it both as the assertion
     * message and as the text searched, so a failure prints what the server answered.
     */
    private static String check() {
        return Backend.post("check.php", "deviceId=" + Phone.DEFAULT_IMEI);
    }

    /** From the launcher to the product list of an expired account; returns the list. */
    private ListView products(Phone phone) {
        Backend.createAccount();
        // A fix in Paris, standing still, heading east, so the app has a location before it is
        // launched.
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        assertTrue(phone.runUntilTop(AccountExpiredActivity.class, 30000));
        // On the expired-account screen, button1 is the one that opens the subscription screen.
        phone.top().findViewById(R.id.button1).performClick();
        assertTrue(phone.runUntilTop(SubscriptionActivity.class, 5000));
        // The list view exists only once the products have loaded, so its presence is the signal
        // to go on.
        assertTrue(phone.runUntil(() -> phone.top().findViewById(R.id.listview) != null, 10000));
        phone.run(1000); // a paid stand-in asks for the products a second time
        return (ListView) phone.top().findViewById(R.id.listview);
    }

    private static boolean shows(Phone phone, String text) {
        TextView content = (TextView) phone.top().findViewById(R.id.content);
        return content != null && content.getText().toString().equals(text);
    }

    @Test
    public void unpaidPurchaseFailsAndLeavesTheAccountExpired() {
        Backend.start();
        Phone phone = new Phone();
        ListView list = products(phone);
        // Two products are offered. The second row is the 12-month one at 14.99€, and row 0 is the
        // one clicked in every test.
        assertEquals(2, list.getChildCount());
        assertEquals("12 mois", ((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString());
        assertEquals("14.99€", ((TextView) list.getChildAt(1).findViewById(R.id.button)).getText().toString());
        // A purchase the user cancels in the store goes back to the list.
        ((SubscriptionActivity) phone.top()).onRequestPurchaseResponse("subscription_1_month", ResponseCode.RESULT_USER_CANCELED);
        // Gives the main looper time to handle the cancel before the list is read again.
        phone.run(200);
        // The list is looked up again because the screen may have rebuilt it after the cancel.
        list = (ListView) phone.top().findViewById(R.id.listview);
        list.getChildAt(0).findViewById(R.id.button).performClick();
        // Without the paid flag, the purchase ends on the validation-failure message.
        assertTrue(phone.runUntil(() -> shows(phone, phone.app().getString(R.string.PurchaseValidationFailContent)), 5000));
        // messageId "6" means the paid time is over, so the account stayed expired.
        assertTrue(check(), check().contains("\"messageId\":\"6\""));
    }

    @Test
    public void paidPurchaseExtendsTheAccountAndGoesLive() {
        Backend.start();
        // The flag is set before products() so that the billing side already reports payment when
        // the products are first asked for.
        BillingController.setPaidForTests(true);
        Phone phone = new Phone();
        products(phone).getChildAt(0).findViewById(R.id.button).performClick();
        // The success message is formatted with 1, the number of months that row 0 buys.
        assertTrue(phone.runUntil(() -> shows(phone, phone.app().getString(R.string.PurchaseSucceedContent, 1)), 10000));
        // messageId "1" means the account is now paid.
        assertTrue(check(), check().contains("\"messageId\":\"1\""));
        // The button under the success message continues into the app and reaches UpdateActivity.
        phone.top().findViewById(R.id.button).performClick();
        assertTrue(phone.runUntilTop(UpdateActivity.class, 30000));
    }

    @Test
    public void receiptRefusedByTheServerDoesNotCountAsPaid() {
        // The port is kept so the replacement server listens where the client already sends its
        // requests.
        int port = Backend.start().getPort();
        BillingController.setPaidForTests(true);
        Phone phone = new Phone();
        ListView list = products(phone);
        BackendServer.start(port); // a fresh server that does not know the account
        // The new server has no account for this device, so its billing.php refuses the receipt.
        list.getChildAt(0).findViewById(R.id.button).performClick();
        assertTrue(phone.runUntil(() -> shows(phone, phone.app().getString(R.string.PurchaseValidationFailContent)), 10000));
        phone.top().findViewById(R.id.button).performClick();
        // After the failure, the button leads to the live-off screen, unlike a paid purchase,
        // which reaches UpdateActivity.
        assertTrue(phone.runUntilReached(LiveOffActivity.class, 5000));
    }
}
