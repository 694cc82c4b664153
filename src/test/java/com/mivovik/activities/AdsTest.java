/*
 * Follows the app's launch to the ad screen and checks the pixel colour of the ad image. It then
 * checks that the ad stays about as long as its duration before the check screen comes. Native
 * graphics mode is needed so that the bitmap holds real drawn pixels.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/** Main's first step: the ad the replacement serves (data/ads.json), then the server check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    private static View content(Activity activity) {
        // The first child of the content frame is the root view the activity set; it becomes an
        // ImageView once the ad has loaded.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void adImageFromTheReplacementStaysForItsDurationThenTheCheckRuns() {
        Backend.start();
        Phone phone = new Phone();
        phone.drive(48.8566, 2.3522, 0, 90);
        phone.launch();
        assertTrue(phone.runUntilReached(AdsActivity.class, 30000));
        Activity ads = phone.top();
        assertTrue(phone.runUntil(() -> content(ads) instanceof ImageView, 15000));
        long shown = SystemClock.uptimeMillis();
        // The replacement draws ad 1 in its colour, #1F6FB2, lasting 5 s.
        ImageView image = (ImageView) content(ads);
        assertEquals(Color.parseColor("#1F6FB2"), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        assertTrue(phone.runUntilReached(CheckActivity.class, 15000));
        // shown is taken only after the poll saw the image, so this interval can only undercount
        // the real display time. 4500 rather than 5000 leaves room for that.
        assertTrue(SystemClock.uptimeMillis() - shown >= 4500);
    }
}
