/*
 * Starts the main screen directly in the live-on step, then stops and resumes the GPS fixes and
 * follows the indicator image and the bubble. The speed text reaching 50 proves that fixes are
 * flowing before they are cut.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Without GPS fixes the main screen goes GPS live off with its indicator and bubble. */
@RunWith(RobolectricTestRunner.class)
public class GpsIndicatorTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void lostGpsShowsItsIndicatorAndBubbleUntilTheFixesComeBack() {
        Backend.start();
        Phone phone = new Phone();
        phone.drive(48.8566, 2.3522, 50, 90);
        // STEP_KEY with LIVE_ON opens MainActivity straight in live on, so no ad or account check
        // runs first.
        Intent intent = new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON);
        MainActivity main = phone.start(MainActivity.class, intent);
        ImageView indicator = (ImageView) main.findViewById(R.id.gps_indicator);
        TextView speed = (TextView) main.findViewById(R.id.value);
        assertTrue(phone.runUntil(() -> "50".equals(speed.getText().toString()), 60000));

        // The fixes stop: after a minute with fewer than 3 satellites the main screen goes GPS live off.
        phone.stopFixes();
        // The bubble's text view does not exist until GPS live off, so its appearance under
        // R.id.content is the signal. The 75 s wait covers the minute plus some slack.
        assertTrue(phone.runUntil(() -> main.findViewById(R.id.content) != null, 75000));
        TextView bubble = (TextView) main.findViewById(R.id.content);
        assertEquals("GPS signal lost", bubble.getText().toString());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // getCreatedFromResId tells which drawable resource the indicator shows: step 1 while the
        // signal is lost.
        assertEquals(R.drawable.gps_step_1, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        // Fixes come back: GPS live on again, the bubble goes and the indicator after a while.
        phone.drive(48.8566, 2.3522, 50, 90);
        // Step 3 is the indicator's image once the fixes return, shown before the indicator is
        // hidden.
        assertTrue(phone.runUntil(
                () -> shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.gps_step_3, 10000));
        assertTrue(phone.runUntil(() -> indicator.getVisibility() == View.GONE, 6000));
        assertFalse(bubble.isShown());
    }
}
