/*
 * Checks automatic night mode by starting the main screen in live on, with the default time zone
 * shifted so that the local clock reads just before 21:00 at resume. A dynamic proxy listens to
 * the activity lifecycle: it sets the clock in the pre-resume callback and records the night
 * layer's alpha in the post-resume callback. The test then waits for the alpha to reach its night
 * value.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.mivovik.R;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** With the automatic setting the main screen darkens from 21:00 on, local time. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
    /**
     * Captured at construction and restored after the test, because localTime changes the JVM-wide
     * default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void automaticNightModeDarkensTheScreenAtNine() {
        Phone phone = new Phone();
        // A one-element array lets the lambda store the alpha; -1 means the post-resume callback
        // never saw MainActivity.
        int[] alphaOnResume = {-1};
        // The phone's clock reads 20:59:57 when the main screen resumes, however long the start.
        phone.app().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    // Proxied methods that take no arguments come with null args. Those calls, and
                    // callbacks for other activities, are ignored.
                    if (args == null || !(args[0] instanceof MainActivity)) {
                        return null;
                    } else if (method.getName().equals("onActivityPreResumed")) {
                        localTime(20, 59, 57);
                    } else if (method.getName().equals("onActivityPostResumed")) {
                        alphaOnResume[0] = alpha(((Activity) args[0]).findViewById(R.id.night_layout));
                    }
                    return null;
                }));
        MainActivity main = phone.start(MainActivity.class,
                new Intent().putExtra(MainActivity.STEP_KEY, MainActivity.Step.LIVE_ON));
        View night = main.findViewById(R.id.night_layout);

        assertEquals(0, alphaOnResume[0]);
        assertTrue(phone.runUntil(() -> alpha(night) == 153, 60000));
    }

    private static int alpha(View view) {
        return ((ColorDrawable) view.getBackground()).getAlpha();
    }

    /** Sets the phone's time zone so that the local time is now hh:mm:ss. */
    private static void localTime(int hour, int minute, int second) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = ((utc.get(Calendar.HOUR_OF_DAY) * 60L + utc.get(Calendar.MINUTE)) * 60 + utc.get(Calendar.SECOND)) * 1000
                + utc.get(Calendar.MILLISECOND);
        // The shift from UTC that turns now into the target time, folded into one day. Example: at
        // 22:00:00.000 UTC, now is 79200000 and the target 20:59:57 is 75597000; floorMod gives
        // 82797000, which is over 12 h, so the zone offset becomes -3603000.
        long offset = Math.floorMod((hour * 60L + minute) * 60000 + second * 1000L - now, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "phone"));
    }
}
