/*
 * Extends the queue player for music: it remembers the paused position, steps between tracks, and
 * broadcasts playing, paused and stopped states with the current item as a Song. stop() also
 * releases the Android player and builds a new one. onPrepared asks for transient audio focus
 * before playback starts.
 */
package com.mivovik.media;

import android.content.Context;
import android.media.AudioManager;

import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.models.songs.Song;
import com.mivovik.utils.DebugUtils;

public class MusicMediaPlayer extends MediaPlayer {

    private boolean mIsPaused;
    private int mCurrentPosition;

    /**
     * Constructor.
     */
    public MusicMediaPlayer(Context context, int audioStreamType) {
        super(context, audioStreamType);
    }

    public int getCurrentPosition() {
        // While paused, this returns the position saved at pause instead of asking the player.
        return !mIsPaused ? mAndroidMediaPlayer.getCurrentPosition() : mCurrentPosition;
    }

    public void next() {
        DebugUtils.log("MusicMediaPlayer", "next - soundsSize:" + mSounds.size() + ", index:" + mSoundIndex);
        // Moves only if a later track exists; pausing first saves the position and broadcasts the
        // old track as paused.
        if (mSoundIndex < mSounds.size() - 1) {
            pause();
            mSoundIndex++;
            play();
        }
    }

    public void previous() {
        if (mSoundIndex > 0) {
            pause();
            mSoundIndex--;
            play();
        }
    }

    @Override
    public void play() {
        mIsPaused = false;
        super.play();
    }

    @Override
    public void pause() {
        if (mSoundIndex >= 0 && mSoundIndex < mSounds.size()) {
            // Read before mIsPaused is set, so the position comes from the player.
            mCurrentPosition = getCurrentPosition();
            mIsPaused = true;
            super.pause();
            sendBroadcast(WikangoBroadcastHandler.MUSIC_STATUS_PAUSED, mSounds.get(mSoundIndex));
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (mSoundIndex >= 0 && mSoundIndex < mSounds.size()) {
            mIsPaused = false;
            DebugUtils.log("MusicMediaPlayer", "sounds:" + mSounds + ", index:" + mSoundIndex);
            sendBroadcast(WikangoBroadcastHandler.MUSIC_STATUS_PLAYING, mSounds.get(mSoundIndex));
        }
    }

    @Override
    public void stop() {
        super.stop();
        mIsPaused = false;
        try {
            // The new player's stream is picked by current routing, not by the constructor's type.
            mAndroidMediaPlayer.release();
            instantiateMediaPlayer();
        } catch (IllegalStateException illegalState) {
            DebugUtils.log("MusicMediaPlayer", "stop mediaManager - " + illegalState.getMessage());
        }
        sendBroadcast(WikangoBroadcastHandler.MUSIC_STATUS_STOPPED);
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        if (mIsPlaying) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested with no listener, so focus changes are not reported back here.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            sendBroadcast(WikangoBroadcastHandler.MUSIC_STATUS_PLAYING, mSounds.get(mSoundIndex));
        }
        super.onPrepared(mediaPlayer);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Send Broadcast
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    private void sendBroadcast(int state) {
        sendBroadcast(state, null);
    }

    private void sendBroadcast(int state, Object object) {
        // Queued items must be Songs or null, or the cast throws ClassCastException.
        WikangoBroadcastHandler.sendMusicStatusReceivedBroadcast(mContext, state, (Song) object);
    }

}
