/*
 * Runs the app to live on with a paid account after setting the user's ringer mode and
 * notification volume. It then checks that the Menu key toggles the popup menu, also after Home
 * and a return through the service's notification. Choosing Quit must end the app, stop the
 * service, remove its notification, and put the ringer mode and volume back as they were. Two
 * helpers open the menu and find its items by caption.
 */
package com.mivovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.core.contextwrappers.WopataAppService;
import com.mivovik.host.Backend;
import com.mivovik.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import backend.BackendServer;

/** The Menu key's Quit closes the app and gives the user back the sound settings the app changed. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {
    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void quitFromTheMenuRestoresTheUsersSoundAndStopsTheService() {
        // A paid account: the check leads to live on on the main screen.
        Backend.start();
        Backend.pay(Backend.createAccount());
        Phone phone = new Phone();
        AudioManager audio = (AudioManager) phone.app().getSystemService(Context.AUDIO_SERVICE);
        // These values differ from what the app sets, so the restore at the end can be told apart
        // from the app's own settings.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
        phone.drive(48.8566, 2.3522, 0, 90);
        // The splash keeps the user's ringer mode and volume, then sets the app's.
        phone.launch();
        assertTrue(phone.runUntilReached(UpdateActivity.class, 60000));
        assertTrue(phone.runUntilTop(MainActivity.class, 30000));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        // The Menu key shows the menu and hides it again, also after Home and the notification.
        menu(phone);
        phone.press(KeyEvent.KEYCODE_MENU);
        // A second Menu press closes the same popup that the first press opened.
        assertFalse(shadowOf(phone.app()).getLatestPopupWindow().isShowing());
        phone.home();
        phone.tapNotification(WopataAppService.NOTIFICATION_ID);
        assertTrue(phone.runUntilTop(MainActivity.class, 2000));
        item(menu(phone), "Quit").performClick();
        // Gives the quit time to finish before the checks.
        phone.run(1000);

        assertTrue(phone.exited());
        assertFalse(WopataAppService.isRunning());
        NotificationManager notifications = (NotificationManager) phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(WopataAppService.NOTIFICATION_ID));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    /** Presses Menu: the menu shows Report, Settings and Quit. */
    private static PopupWindow menu(Phone phone) {
        phone.press(KeyEvent.KEYCODE_MENU);
        PopupWindow menu = shadowOf(phone.app()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        item(menu, "Report a problem");
        item(menu, "Settings");
        item(menu, "Quit");
        return menu;
    }

    /** The menu item with the caption. */
    private static View item(PopupWindow menu, String caption) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText matches any text that contains the caption, ignoring case, so the
        // first match is also checked for the exact caption.
        menu.getContentView().findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(caption, ((TextView) found.get(0)).getText().toString());
        // The click target is the text's parent, the row that holds it.
        return (View) found.get(0).getParent();
    }
}
