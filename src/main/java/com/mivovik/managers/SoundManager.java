/*
 * Plays short sound items on the notification stream through a MediaPlayer kept apart from the
 * music player. One receiver queues incoming sound lists and, depending on a flag, starts
 * playback; another maps play, pause, stop and volume actions onto the player. onStart creates the
 * player and registers both receivers, and the handlers rely on that player existing.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.media.MediaPlayer;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;

public class SoundManager extends Manager {
    private final String LOG_NAME = getClass().getSimpleName();

    private MediaPlayer mMediaPlayer;

    /**
     *  Base class overrides
     */

    @Override
    protected void onStart(Bundle data) {
        // STREAM_NOTIFICATION ties these sounds to the notification volume rather than the music
        // volume.
        mMediaPlayer = new MediaPlayer(getContext(), AudioManager.STREAM_NOTIFICATION);
        addReceiver(mSoundsReceivedReceiver);
        addReceiver(mSoundActionReceivedReceiver);
    }

    @Override
    protected void onStop() {
        stopMediaPlayer();
    }

    /**
     * WpBroadcastReceiver
     */

    private WpBroadcastReceiver mSoundsReceivedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.SOUNDS_RECEIVED) {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            DebugUtils.log(LOG_NAME, "onBroadcastReceived");
            ArrayList<WikangoSoundItem> sounds = intent.getParcelableArrayListExtra(WikangoBroadcastHandler.SOUNDS_RECEIVED_SOUNDS_DATA);
            // A missing flag defaults to SOUNDS_RECEIVED_FLAG_EMPTY, which reaches the default
            // branch and only queues the sounds without starting playback.
            int flag = intent.getIntExtra(WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_DATA, WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_EMPTY);
            // 1: queue and play, 2: queue and play only when idle, otherwise just queue
            switch (flag) {
                case WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_PLAY:
                    mMediaPlayer.addSoundArray(sounds);
                    mMediaPlayer.play();
                    break;
                // While something is playing, the received sounds are dropped, not queued for
                // later.
                case WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_PLAY_IF_NOT_CURRENTLY_PLAYING:
                    if (!mMediaPlayer.isPlaying()) {
                        DebugUtils.log(LOG_NAME, "onBroadcastReceived SOUNDS_RECEIVED_FLAG_PLAY_IF_NOT_CURRENTLY_PLAYING");
                        mMediaPlayer.addSoundArray(sounds);
                        mMediaPlayer.play();
                    }
                    break;
                default:
                    mMediaPlayer.addSoundArray(sounds);
                    break;
            }

        }
    };

    private WpBroadcastReceiver mSoundActionReceivedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.SOUND_ACTION_RECEIVED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // A missing action reads as -1; values that match no case are ignored.
            int action = intent.getIntExtra(WikangoBroadcastHandler.SOUND_ACTION_RECEIVED_ACTION_DATA, -1);
            switch (action) {
                case WikangoBroadcastHandler.SOUND_ACTION_PLAY:
                    playMediaPlayer();
                    break;
                case WikangoBroadcastHandler.SOUND_ACTION_PAUSE:
                    pauseMediaPlayer();
                    break;
                case WikangoBroadcastHandler.SOUND_ACTION_STOP:
                    stopMediaPlayer();
                    break;
                case WikangoBroadcastHandler.SOUND_ACTION_SET_VOLUME:
                    // Without a volume extra the gain falls back to 0.5.
                    float newVolume = intent.getFloatExtra(WikangoBroadcastHandler.SOUND_ACTION_RECEIVED_VOLUME_DATA, 0.5f);
                    setVolume(newVolume);
                    break;
            }
        }
    };


    /**
     * Public
     */

    public boolean isPlaying() {
        // Returns false before onStart, when there is no player yet.
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * Private
     */

    private void playMediaPlayer() {
        mMediaPlayer.play();
    }

    private void pauseMediaPlayer() {
        mMediaPlayer.pause();
    }

    private void stopMediaPlayer() {
        // As in onStop, only a playing player is stopped; a paused one keeps its paused state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    private void setVolume(float newVolume) {
        mMediaPlayer.setVolume(newVolume);
    }

}
