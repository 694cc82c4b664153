package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.media.MediaPlayer;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;

/**
 * Plays queued notification-stream sounds and accepts play, pause, stop and volume commands by
 * broadcast.
 */
public class SoundManager extends Manager {
    private final String LOG_NAME = getClass().getSimpleName();

    private MediaPlayer mMediaPlayer;

    /**
     *  Base class overrides
     */

    @Override
    protected void onStart(Bundle data) {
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

    private WpBroadcastReceiver mSoundsReceivedReceiver = new WpBroadcastReceiver("soundsReceivedBroadcast") {
        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            DebugUtils.log(LOG_NAME, "onBroadcastReceived");
            ArrayList<WikangoSoundItem> sounds = intent.getParcelableArrayListExtra("soundsReceivedBroadcast.soundsData");
            // A missing flag counts as 0, which only queues the sounds.
            int flag = intent.getIntExtra("soundsReceivedBroadcast.flagData", 0);
            // 1: queue and play, 2: queue and play only when idle, otherwise just queue
            switch (flag) {
                case 1:
                    mMediaPlayer.addSoundArray(sounds);
                    mMediaPlayer.play();
                    break;
                // While something is playing, the sounds are dropped rather than queued.
                case 2:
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

    private WpBroadcastReceiver mSoundActionReceivedReceiver = new WpBroadcastReceiver("soundActionReceivedBroadcast") {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // The default -1 matches no case, so a missing action is ignored.
            int action = intent.getIntExtra("soundActionReceivedBroadcast.actionData", -1);
            switch (action) {
                case 1:
                    playMediaPlayer();
                    break;
                case 2:
                    pauseMediaPlayer();
                    break;
                case 3:
                    stopMediaPlayer();
                    break;
                case 4:
                    // The volume extra uses the soundsReceivedBroadcast prefix and defaults to 0.5
                    // when absent.
                    float newVolume = intent.getFloatExtra("soundsReceivedBroadcast.volumeData", 0.5f);
                    setVolume(newVolume);
                    break;
            }
        }
    };


    /**
     * Public
     */

    public boolean isPlaying() {
        // Null-safe, so it can be called before onStart.
        return (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /**
     * Private
     */

    private void playMediaPlayer() {
        // These helpers dereference mMediaPlayer directly. They are reached only from receivers
        // registered in onStart, after the player exists.
        mMediaPlayer.play();
    }

    private void pauseMediaPlayer() {
        mMediaPlayer.pause();
    }

    private void stopMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    private void setVolume(float newVolume) {
        mMediaPlayer.setVolume(newVolume);
    }

}
