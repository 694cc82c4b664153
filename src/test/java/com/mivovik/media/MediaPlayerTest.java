/*
 * Tests the app's MediaPlayer wrapper over Robolectric's shadow player. player() registers media
 * info for one resource URI, so the shadow knows the sound's 100 ms length and its prepare delay,
 * then queues that single sound with a trailing silence. Real sleeps let the wrapper's own threads
 * run, while idling the shadow main looper advances the shadow player's prepare and completion.
 * The last test runs the static fadeVolume on its own thread against the shadow AudioManager.
 */
package com.mivovik.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** The sound queue player: play, pause, resume, completion and the music fade. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A player queued with one sound of 100 ms, prepared in prepareMs, then silenceMs of silence. */
    private MediaPlayer player(int prepareMs, float silenceMs) {
        // The URI only has to be the same in addMediaInfo and in the queued item.
        Uri uri = Uri.parse("android.resource://com.mivovik/1");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(100, prepareMs));
        MediaPlayer player = new MediaPlayer(context, AudioManager.STREAM_NOTIFICATION);
        player.addSoundArray(new ArrayList<>(Collections.singletonList(new SoundItem("s", uri, false, silenceMs))));
        return player;
    }

    @Test
    public void aSoundPausedWhilePreparingPlaysOnResume() throws InterruptedException {
        // Preparation takes 300 ms of looper time.
        MediaPlayer player = player(300, 0);
        player.play();
        // The real sleep lets the play request reach the player, so the pause lands while it is
        // still preparing.
        Thread.sleep(200);
        player.pause();
        // Idling 350 ms goes past the 300 ms prepare, yet the paused player must not have started.
        shadowMainLooper().idleFor(Duration.ofMillis(350));
        assertFalse(player.mAndroidMediaPlayer.isPlaying());
        player.resume();
        // Resume starts the prepared sound at once.
        assertTrue(player.mAndroidMediaPlayer.isPlaying());
        assertTrue(player.isPlaying());
    }

    @Test
    public void theSilenceAfterASoundDoesNotHoldTheMainThread() throws InterruptedException {
        MediaPlayer player = player(0, 1500);
        player.play();
        Thread.sleep(200);
        // With no prepare delay, one idle prepares and starts the sound.
        shadowMainLooper().idle();
        assertTrue(player.mAndroidMediaPlayer.isPlaying());
        long start = System.nanoTime();
        // 200 ms of looper time passes the 100 ms sound. The idle must return within 1 s of real
        // time, so the 1500 ms silence is not waited out on the main thread.
        shadowMainLooper().idleFor(Duration.ofMillis(200));
        assertTrue((System.nanoTime() - start) / 1000000 < 1000);
        assertFalse(player.mAndroidMediaPlayer.isPlaying());
        // Polls for up to 3 s (60 × 50 ms) while the silence runs elsewhere.
        for (int i = 0; i < 60 && player.isPlaying(); i++) {
            Thread.sleep(50);
        }
        assertFalse(player.isPlaying());
    }

    @Test
    public void aReleaseRightAfterPlayEndsQuietly() throws InterruptedException {
        // An array, so the handler lambda can write to it.
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records any exception thrown on a thread, including the player's background threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            MediaPlayer player = player(0, 0);
            player.play();
            // Released before the player has had time to prepare.
            player.release();
            Thread.sleep(300);
            assertNull(crash[0]);
        } finally {
            // Puts back the handler for the tests that follow.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aFadeEndsWhereTheSystemStopsTheVolume() throws InterruptedException {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // This phone's music stream goes no lower than 1.
        shadowOf(audio).setStreamMinVolume(1);
        // Music starts at 3, above the minimum of 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // fadeVolume is static; a player is created on this context before it is called.
        new MediaPlayer(context, AudioManager.STREAM_NOTIFICATION);
        // On a daemon thread with a 5 s join, so a fade that never ends fails the test instead of
        // hanging it.
        Thread fade = new Thread(() -> MediaPlayer.fadeVolume(0));
        fade.setDaemon(true);
        fade.start();
        fade.join(5000);
        assertFalse(fade.isAlive());
        // The fade stopped at 1, the lowest the stream allows, rather than waiting for 0.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
