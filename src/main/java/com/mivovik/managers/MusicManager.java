/*
 * Plays music lists through a MusicMediaPlayer on the music stream and follows three broadcasts: a
 * song list replaces the queue and starts playback, a status report updates the state and song
 * returned by the getters, and an action drives play/pause, previous or next. onStart creates the
 * player and registers the receivers, so the handlers and getCurrentPosition need it to have run;
 * onStop only stops playback.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.media.MusicMediaPlayer;
import com.mivovik.models.songs.Song;
import com.mivovik.utils.DebugUtils;

import java.util.ArrayList;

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

    private WpBroadcastReceiver mMusicReceivedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.MUSICS_RECEIVED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            ArrayList<Song> musics = intent.getParcelableArrayListExtra(WikangoBroadcastHandler.MUSICS_RECEIVED_MUSICS_DATA);
            // An empty or missing list is ignored so the current queue keeps playing; a non-empty
            // one clears the old queue first, replacing it rather than appending.
            if (musics != null && musics.size() > 0) {
                mMediaPlayer.clear();
                mMediaPlayer.addSoundArray(musics);
                mMediaPlayer.play();
            }
        }
    };

    /**
     * mCurrentState and mCurrentSong come only from these status broadcasts, not from
     * mMediaPlayer, so the getters report what was last broadcast.
     */
    private WpBroadcastReceiver mMusicStatusReceivedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.MUSIC_STATUS_RECEIVED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // A missing status counts as stopped, and then no current song is read
            mCurrentState = intent.getIntExtra(WikangoBroadcastHandler.MUSIC_STATUS_RECEIVED_STATUS_DATA, WikangoBroadcastHandler.MUSIC_STATUS_STOPPED);
            // When stopped, the previous mCurrentSong is kept, not cleared.
            if (mCurrentState != WikangoBroadcastHandler.MUSIC_STATUS_STOPPED){
                mCurrentSong = intent.getParcelableExtra(WikangoBroadcastHandler.MUSIC_STATUS_RECEIVED_SONG_DATA);
            }
        }
    };

    private WpBroadcastReceiver mMusicActionReceivedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.MUSIC_ACTION_RECEIVED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // A missing action extra defaults to play/pause, so a bare broadcast toggles playback;
            // values matching no case are ignored.
            int action = intent.getIntExtra(WikangoBroadcastHandler.MUSIC_ACTION_RECEIVED_ACTION_DATA, WikangoBroadcastHandler.MUSIC_ACTION_PLAY_PAUSE);
            switch (action) {
                case WikangoBroadcastHandler.MUSIC_ACTION_PLAY_PAUSE:
                    mMediaPlayer.playOrPause();
                    break;
                case WikangoBroadcastHandler.MUSIC_ACTION_PREVIOUS:
                    mMediaPlayer.previous();
                    break;
                case WikangoBroadcastHandler.MUSIC_ACTION_NEXT:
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
     * Asks the player directly, unlike the state and song getters, which return broadcast values.
     */
    public int getCurrentPosition(){
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * Private
     */

    private void stopPlayer() {
        // Stops only a playing player, so a paused one is left paused; before onStart the null
        // check makes this do nothing.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

}
