/*
 * Brings a paid account to live on and walks the account menu down to its details screen. There it
 * checks the account name and the expiry date, which must lie in the future and match the stored
 * value. It then goes back and expects the Connect row to bring up LoginActivity.
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.account.LoginActivity;
import com.mivovik.utils.PersistentDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The account menu shows the checked account and its expiry, and leads to the login. */
@RunWith(RobolectricTestRunner.class)
public class AccountMenuActivityTest extends LiveOnSettings {
    @Test
    public void showsTheAccountAndItsExpiryThenLeadsToLogin() {
        startLiveOn(48.86, 2.30);
        openSettings();
        tap(0); // Account
        tap(0); // Account details
        tap(0); // About
        assertEquals("driver", text(R.id.account_name_content));
        // The stored expiration is in seconds; multiplying by 1000L gives milliseconds for Date,
        // with the product computed as a long.
        long expiry = PersistentDataUtils.getExpirationDate(phone.app()) * 1000L;
        assertTrue(expiry > System.currentTimeMillis());
        // The expected text is formatted in the default time zone, so it names the same day the
        // screen must show.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(expiry)), text(R.id.account_expiration_date_content));
        // One back returns to the account menu, where row 1 is Connect.
        back();
        tap(1); // Connect
        assertTrue(phone.runUntilTop(LoginActivity.class, 5000));
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }
}
