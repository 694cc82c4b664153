package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.media.MusicMediaPlayer;
import com.mivovik.models.songs.Song;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;

/**
 * Plays received song lists on the music stream and tracks the player's state and song as reported
 * by broadcasts.
 */
public class MusicManager extends Manager {
    private final String LOG_NAME = getClass().getSimpleName();

    private MusicMediaPlayer mMediaPlayer;
    private Song mCurrentSong;
    private int mCurrentState;

    /**
     *  Base class overrides
     */

    @Override
    protected void onStart(Bundle data) {
        mMediaPlayer = new MusicMediaPlayer(getContext(), AudioManager.STREAM_MUSIC);
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        DebugUtils.log(LOG_NAME, "MusicManager onStart" + curVolume);
        // The initial player gain (0 to 1) is taken from the current music stream volume index.
        mMediaPlayer.setVolume((float) curVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        addReceiver(mMusicReceivedReceiver);
        addReceiver(mMusicStatusReceivedReceiver);
        addReceiver(mMusicActionReceivedReceiver);
    }

    @Override
    protected void onStop() {
        stopPlayer();
    }

    /**
     * WpBroadcastReceiver
     */

    private WpBroadcastReceiver mMusicReceivedReceiver = new WpBroadcastReceiver("musicsReceivedBroadcast") {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            ArrayList<Song> musics = intent.getParcelableArrayListExtra("musicsReceivedBroadcast.musicsData");
            // A null or empty list is ignored, so the current queue keeps playing. Otherwise the
            // queue is replaced, not appended to.
            if (musics != null && musics.size() > 0) {
                mMediaPlayer.clear();
                mMediaPlayer.addSoundArray(musics);
                mMediaPlayer.play();
            }
        }
    };

    private WpBroadcastReceiver mMusicStatusReceivedReceiver = new WpBroadcastReceiver("musicStatusReceivedBroadcast") {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // state 3 means stopped: no current song is read
            mCurrentState = intent.getIntExtra("musicStatusReceivedBroadcast.statusData", 3);
            // With state 3 the previous mCurrentSong is kept, not cleared.
            if (mCurrentState != 3){
                mCurrentSong = intent.getParcelableExtra("musicStatusReceivedBroadcast.songData");
            }
        }
    };

    private WpBroadcastReceiver mMusicActionReceivedReceiver = new WpBroadcastReceiver("musicActionReceivedBroadcast") {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // A missing action extra counts as 1, which toggles play/pause. Unknown values do
            // nothing.
            int action = intent.getIntExtra("musicStatusReceivedBroadcast.actionData", 1);
            switch (action) {
                case 1:
                    mMediaPlayer.playOrPause();
                    break;
                case 2:
                    mMediaPlayer.previous();
                    break;
                case 3:
                    mMediaPlayer.next();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Public
     */

    public int getCurrentState() {
        return mCurrentState;
    }

    public Song getCurrentSong() {
        return mCurrentSong;
    }

    /**
     * Only valid after onStart; before that mMediaPlayer is null.
     */
    public int getCurrentPosition(){
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Private
     */

    private void stopPlayer() {
        // Stops only while playing. A paused player is left as is.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

}
