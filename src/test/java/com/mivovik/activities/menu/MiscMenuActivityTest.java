/*
 * Chooses mph and French through the settings menus, returns to MainActivity and checks that the
 * default locale is now French. Driving east at 50 km/h, the speed meter must read 31 mph. The
 * first alert's sound broadcast must also carry the French camera and unit sounds.
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.media.WikangoSoundItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** mph and French chosen in the misc menu: the speed meter reads mph, the app speaks French. */
@RunWith(RobolectricTestRunner.class)
public class MiscMenuActivityTest extends LiveOnSettings {
    @Test
    public void mphAndFrenchAreUsedByTheSpeedMeterAndTheAlertVoice() {
        // West of the backend's speed camera 1001, met driving east.
        startLiveOn(48.85, 2.3400);
        openSettings();
        tap(3); // Settings
        // Row 4 of the settings menu, then row 1 of its list, picks mph; the back returns to the
        // settings menu for the language.
        tap(4); // Units
        tap(1); // mph
        back();
        tap(3); // Language
        tap(3); // Français
        back();
        // Three backs close the language list, the settings menu and the main menu.
        back();
        back();
        assertTrue(phone.runUntilTop(MainActivity.class, 3000));
        assertEquals("fr", Locale.getDefault().getLanguage());
        shadowOf(phone.app()).clearBroadcastIntents();

        phone.drive(48.85, 2.3400, 50, 90);
        // 50 km/h ÷ 1.609 ≈ 31.07 mph, shown as 31.
        assertTrue(phone.runUntil(() -> text(R.id.value).equals("31"), 5000));
        assertEquals("mph", text(R.id.unit));
        // Up to 40 s for the camera to be met and its sounds broadcast.
        assertTrue(phone.runUntil(() -> alertSounds() != null, 40000));
        // The camera's voice and the speed unit's name, both in French.
        assertTrue(alertSounds().contains(Uri.parse("android.resource://com.mivovik/" + R.raw.fr_301)));
        assertTrue(alertSounds().contains(Uri.parse("android.resource://com.mivovik/" + R.raw.fr_403)));
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** The sounds queued for the first alert met. */
    private List<Uri> alertSounds() {
        for (Intent intent : shadowOf(phone.app()).getBroadcastIntents()) {
            if (intent.getAction().endsWith("soundsReceivedBroadcast")) {
                // The extras' class loader is set so the parcelled list can be read back as
                // WikangoSoundItem objects.
                intent.setExtrasClassLoader(WikangoSoundItem.class.getClassLoader());
                List<Uri> paths = new ArrayList<>();
                for (Parcelable sound : intent.getParcelableArrayListExtra("soundsReceivedBroadcast.soundsData")) {
                    paths.add(((WikangoSoundItem) sound).getPath());
                }
                return paths;
            }
        }
        // Null while no sound broadcast has been sent, which is what the runUntil above polls for.
        return null;
    }
}
