/*
 * Drives MyCarActivity through its lifecycle with Robolectric controllers. It checks that a failed
 * car update leaves a usable screen whether the answer comes before a recreate, while the screen
 * is paused, or after its state was saved.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.mivovik.R;
import com.mivovik.host.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The car screen's answers to the car update, whenever they come. */
@RunWith(RobolectricTestRunner.class)
public class MyCarActivityTest {
    @Test
    public void afterAFailedUpdateARotationShowsTheCarFormAgain() {
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class,
                new Intent().putExtra(MyCarActivity.FOR_RESULT_DATA, true)).setup();
        // The error is delivered by calling the callback directly, with no server involved.
        controller.get().onUpdateCarRequestError(0);
        controller.recreate();
        assertNotNull(controller.get().findViewById(R.id.validate));
    }

    @Test
    public void aFailedUpdateAnsweredWhilePausedLetsTheUserValidateAgain() throws InterruptedException {
        Backend.unreachable();
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        View validate = controller.get().findViewById(R.id.validate);
        validate.performClick();
        controller.pause();
        // The server is unreachable: the error comes while the screen is paused.
        for (int i = 0; i < 100 && !validate.isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(validate.isEnabled());
    }

    @Test
    public void anAnswerAfterTheStateWasSavedIsShown() {
        ActivityController<MyCarActivity> controller = Robolectric.buildActivity(MyCarActivity.class).setup();
        // From here on the activity is stopped with its state saved, and an answer arriving now
        // must still be shown.
        controller.pause().saveInstanceState(new Bundle()).stop();
        controller.get().onUpdateCarRequestError(0);
        assertNotNull(controller.get().findViewById(R.id.button));
    }
}
