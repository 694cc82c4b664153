/*
 * Checks that the sound menu's bar starts at the notification stream's volume of 7, out of a
 * maximum of 7. Dragging it to 3 sets that stream to 3 at once. The value 3 is stored when the
 * menu is left and is still the stream's volume once MainActivity is back in front.
 */
package com.mivovik.activities.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.utils.PersistentDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The volume set on the sound menu's bar is the alert sounds' stream volume, and is kept. */
@RunWith(RobolectricTestRunner.class)
public class SoundMenuActivityTest extends LiveOnSettings {
    @Test
    public void volumeFromTheBarIsAppliedAndKept() {
        startLiveOn(48.86, 2.30);
        AudioManager audio = (AudioManager) phone.app().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        openSettings();
        tap(2);
        SeekBar bar = (SeekBar) phone.top().findViewById(R.id.seekbar_soud);
        assertEquals(7, bar.getMax());
        assertEquals(7, bar.getProgress());

        // The driver drags the bar to 3 of 7.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 3f / 7;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        // The volume is applied as soon as the bar moves, before the menu is left.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        back();
        assertTrue(phone.runUntilTop(MainMenuActivity.class, 3000));
        // Leaving the sound screen has saved the chosen volume.
        assertEquals(3, PersistentDataUtils.getSoundVolume(phone.app()));
        back();
        assertTrue(phone.runUntilTop(MainActivity.class, 3000));
        // Coming back to MainActivity keeps the stream at the chosen 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
}
