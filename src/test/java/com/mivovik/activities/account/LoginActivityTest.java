/*
 * Takes a new phone with no account from launch, through the main screen, to the login screen,
 * then fills the form by setting text on its fields and clicking its buttons. The first test
 * registers, is told the email is missing, adds it and picks the third car in the second colour.
 * The server's check.php reply must then carry the device's account id and the car as model plus
 * colour. The second test logs in by email to an account created by another device id, first with
 * a wrong password. It must end on the expired account screen holding that account's id.
 */
package com.mivovik.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.activities.MyCarActivity;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;
import com.mivovik.utils.PersistentDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** A new device creates an account and chooses its car, or logs in to an account made elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private Phone phoneAtLogin() {
        Phone phone = new Phone();
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(MainActivity.class, 30000));
        // Waits for main first, then for the login screen that follows it on a device without an
        // account.
        assertTrue(phone.runUntilTop(LoginActivity.class, 30000));
        return phone;
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static boolean shows(Phone phone, int stringId) {
        TextView content = (TextView) phone.top().findViewById(R.id.content);
        // A top screen without a content view counts as not showing the text, so the wait goes on
        // instead of throwing.
        return content != null && content.getText().toString().contains(phone.app().getString(stringId));
    }

    @Test
    public void registerThenChooseModel3InBlue() {
        Backend.start();
        Phone phone = phoneAtLogin();
        type(phone.top(), R.id.login, "driver");
        type(phone.top(), R.id.password, "secret");
        phone.top().findViewById(R.id.validate).performClick();
        // Login and password alone are refused while the email field is empty.
        assertTrue(phone.runUntil(() -> shows(phone, R.string.NewAccountErrorWithInputEmpty), 10000));
        // Clicks the message's button to get back to the form; the password is typed again and the
        // email added, while the login is left as it was.
        phone.top().findViewById(R.id.button).performClick();
        type(phone.top(), R.id.password, "secret");
        type(phone.top(), R.id.email, "driver@example.org");
        phone.top().findViewById(R.id.validate).performClick();
        assertTrue(phone.runUntilTop(MyCarActivity.class, 10000));
        // The new account's id is on the device before the car goes to the server with it.
        String check = Backend.post("check.php", "deviceId=" + Phone.DEFAULT_IMEI);
        // The reply is the failure message, so a mismatch shows which account id the server holds
        // for the device.
        assertTrue(check, check.contains("\"accountId\":\"" + PersistentDataUtils.getAccountId(phone.app()) + "\""));

        Activity car = phone.top();
        // Two taps on next move from the first model to the third, whose name the content must
        // then show.
        car.findViewById(R.id.next).performClick();
        car.findViewById(R.id.next).performClick();
        assertEquals(car.getString(R.string.UpdateCarCarName3), ((TextView) car.findViewById(R.id.content)).getText().toString());
        ((ViewGroup) car.findViewById(R.id.picker_layout)).getChildAt(1).performClick();
        car.findViewById(R.id.validate).performClick();
        assertTrue(phone.runUntil(() -> shows(phone, R.string.NewAccountValidatedContent), 10000));
        assertEquals("3", PersistentDataUtils.getCarModel(phone.app()));
        assertEquals("Blue", PersistentDataUtils.getCarColor(phone.app()));
        check = Backend.post("check.php", "deviceId=" + Phone.DEFAULT_IMEI);
        // The server joins model and colour into one value: "3" and "Blue" give "3Blue".
        assertTrue(check, check.contains("\"myCarModel\":\"3Blue\""));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneBindsTheDevice() {
        Backend.start();
        // The reply to this creation holds the account id that the phone must end up with.
        String other = Backend.post("account.asp", "action=createAccount&deviceId=other&email=driver@example.org"
                + "&pseudo=driver&password=secret&country=fr");
        Phone phone = phoneAtLogin();
        phone.top().findViewById(R.id.already_account).performClick();
        type(phone.top(), R.id.login, "driver@example.org");
        type(phone.top(), R.id.password, "wrong");
        phone.top().findViewById(R.id.validate).performClick();
        assertTrue(phone.runUntil(() -> shows(phone, R.string.LoginErrorInvalidLoginOrEmail), 10000));

        // Only the password is typed again; the login keeps the email typed before the refusal.
        phone.top().findViewById(R.id.button).performClick();
        type(phone.top(), R.id.password, "secret");
        phone.top().findViewById(R.id.validate).performClick();
        // This account is never paid in this test, and a correct login ends on the expired account
        // screen.
        assertTrue(phone.runUntilTop(AccountExpiredActivity.class, 30000));
        assertTrue(other, other.contains("\"accountId\":\"" + PersistentDataUtils.getAccountId(phone.app()) + "\""));
    }
}
