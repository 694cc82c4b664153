/*
 * Builds a StaticAlert for a 50 mph section control and maps each queued sound to its raw resource
 * name, or null for a sound with no path. The names are then compared in order.
 */
package com.mivovik.models.alerts;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.Speed;
import com.mivovik.utils.CompressionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The sounds queued for a fixed alert: bip, voice, then its limit spoken in the driver's unit. */
@RunWith(RobolectricTestRunner.class)
public class AlertSoundsTest {
    @Test
    public void limitIsSpokenInTheDriversUnit() {
        Context context = RuntimeEnvironment.getApplication();
        // A section control limited to 50 mph.
        StaticAlert alert = new StaticAlert(1,
                CompressionUtils.compressAlertWithType(101, 50, Speed.Unit.MPH.ordinal(), 'C', 100));
        List<String> sounds = new ArrayList<>();
        // The sounds are asked for in mph, with voice sounds.
        for (WikangoSoundItem sound : alert.sounds(context, Speed.Unit.MPH, WikangoSoundItem.Type.Voice)) {
            // The last path segment is the resource id, as in android.resource URIs, and it is
            // turned back into its name.
            sounds.add(sound.getPath() == null ? null : context.getResources().getResourceEntryName(
                    Integer.parseInt(sound.getPath().getLastPathSegment())));
        }
        // "Speed limit" (410) ships with no sound file: it would come with downloaded sounds.
        assertEquals(Arrays.asList("s203", "en_301", null, "en_550", "en_403"), sounds);
    }
}
