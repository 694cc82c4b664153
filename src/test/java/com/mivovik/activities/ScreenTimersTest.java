/*
 * Counts live java.util.Timer threads, whose default names start with "Timer-", before and after
 * driving real screens through their lifecycle with Robolectric controllers. The menu test needs
 * exactly one more such thread per menu after repeated pause and resume. The second test needs the
 * count back where it started after an early destroy. Both read the count after a short sleep,
 * because a cancelled timer's thread ends on its own schedule.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.mivovik.activities.account.AccountNotValidatedActivity;
import com.mivovik.activities.menu.AccountMenuActivity;
import com.mivovik.activities.menu.AlertMenuActivity;
import com.mivovik.activities.menu.MainMenuActivity;
import com.mivovik.activities.menu.MiscMenuActivity;
import com.mivovik.activities.menu.SoundMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** Screens' timer threads: one per menu however often it resumes, none once a screen is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTimersTest {
    @Test
    public void pausedAndResumedMenusKeepOneTimerEach() throws InterruptedException {
        List<Class<? extends Activity>> menus = Arrays.asList(MainMenuActivity.class, AccountMenuActivity.class,
                AlertMenuActivity.class, MiscMenuActivity.class, SoundMenuActivity.class);
        for (Class<? extends Activity> menu : menus) {
            // Taken again for each menu, so a thread still alive from the previous menu moves the
            // baseline rather than failing this menu.
            int before = timerThreads();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(menu).setup();
            for (int i = 0; i < 3; i++) {
                // setup resumes once and each cycle resumes again, four resumes in all, so a
                // screen that started a timer on every resume would give before + 4 instead of
                // before + 1.
                controller.pause().resume();
            }
            Thread.sleep(200);
            assertEquals(menu.getSimpleName(), before + 1, timerThreads());
            controller.pause().stop().destroy();
            // Lets the destroyed menu's timer thread end before the next menu's baseline is read.
            Thread.sleep(200);
        }
    }

    @Test
    public void anUnconfirmedAccountScreenDestroyedEarlyLeavesNoTimer() throws InterruptedException {
        int before = timerThreads();
        Robolectric.buildActivity(AccountNotValidatedActivity.class).setup().pause().stop().destroy();
        Thread.sleep(200);
        assertEquals(before, timerThreads());
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().startsWith("Timer-") && thread.isAlive() ? 1 : 0;
        }
        return count;
    }
}
