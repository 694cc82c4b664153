/*
 * Plays a queue of Playable sounds in order through one Android MediaPlayer and moves the music
 * stream volume. play() resets the player and, 50 ms later on a timer thread, sets the current
 * sound's URI, chooses the stream and volume, and prepares it asynchronously. onPrepared then
 * starts it if mIsPlaying is still set. On completion a new thread waits out the sound's silence,
 * then repeats the sound, moves to the next index or stops. The AudioManager and the saved music
 * volume are static and shared by all instances, and stop() fades music back to that saved level.
 */
package com.mivovik.media;

import android.content.Context;
import android.media.AudioManager;

import com.mivovik.utils.DebugUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayer implements android.media.MediaPlayer.OnPreparedListener {
    /**
     * Set by every constructor and by setAudioPlayer; the last one assigned serves all instances
     * and the static methods.
     */
    private static AudioManager mAudioManager;
    /**
     * Music stream index saved by saveMusicVolume and kept as a float; stop and restoreMusicVolume
     * fade back to it.
     */
    private static float mSavedMusicVolume = 0.0f;
    private final String LOG_NAME = getClass().getSimpleName();
    protected Context mContext;
    /**
     * Whether playback is wanted, not whether audio is sounding. It is set before preparing
     * finishes and read by onPrepared.
     */
    protected boolean mIsPlaying;
    protected ArrayList<Playable> mSounds;
    protected int mSoundIndex;
    protected android.media.MediaPlayer mAndroidMediaPlayer;
    private float mVolume;
    /**
     * When true, the queue stops after the current sound's silence instead of repeating or
     * advancing, and the flag resets to false as it fires.
     */
    private boolean mShouldStopAfterFinishPlayingCurrentSound;
    /**
     * Stream used whenever Bluetooth A2DP is off.
     */
    private int mAudioStreamType = AudioManager.STREAM_NOTIFICATION;


    public MediaPlayer(Context context, int audioStreamType) {
        mSounds = new ArrayList<Playable>();
        mSoundIndex = 0;
        instantiateMediaPlayer(audioStreamType);
        mShouldStopAfterFinishPlayingCurrentSound = false;
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Saving here gives stop() the level to fade music back to.
        saveMusicVolume();
    }


    /**
     * Under Bluetooth A2DP the music stream is chosen; otherwise all three remaining branches
     * choose notification. Either way, the stream type passed to the constructor is replaced.
     */
    protected void instantiateMediaPlayer() {
        DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer");
        int audioStreamType = AudioManager.STREAM_NOTIFICATION;
        int audioStreamTypeBluetooth = AudioManager.STREAM_MUSIC;

        if (mAudioManager.isBluetoothA2dpOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer isBluetoothA2dpOn");
            instantiateMediaPlayer(audioStreamTypeBluetooth);
        } else if (mAudioManager.isSpeakerphoneOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer isSpeakerphoneOn");
            instantiateMediaPlayer(audioStreamType);
        } else if (mAudioManager.isWiredHeadsetOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer isWiredHeadsetOn");
            instantiateMediaPlayer(audioStreamType);
        } else {
            DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer isSomethingElse");
            instantiateMediaPlayer(audioStreamType);
        }
    }


    protected void instantiateMediaPlayer(int audioStreamType) {
        DebugUtils.log(LOG_NAME, "MediaPlayer instantiateMediaPlayer with streamType:" + audioStreamType);
        // A new player starts idle; the stream type is only stored here and is applied in
        // configureAndroidMediaPlayer.
        mAndroidMediaPlayer = new android.media.MediaPlayer();
        mAudioStreamType = audioStreamType;
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    //
    // Phone volume
    //
    //////////////////////////////////////////////////////////////////////////////////////////
    public static void setAudioPlayer(Context context) {
        // Lets the static volume methods work before any instance exists.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
    }


    public static void restoreMusicVolume() {
        if (mAudioManager != null) {
            float music = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Fades only when music differs from the saved level.
            if (music != mSavedMusicVolume) {
                fadeVolume(mSavedMusicVolume);
            }
        }
    }


    public static void saveMusicVolume() {
        if (mAudioManager != null) {
            mSavedMusicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
    }


    public boolean isPlaying() {
        return mIsPlaying;
    }


    public float getVolume() {
        return mVolume;
    }


    /**
     * The value is applied to the current player now and to each later sound in play().
     */
    public void setVolume(float volume) {
        mVolume = volume;
        if (mAndroidMediaPlayer != null) {
            mAndroidMediaPlayer.setVolume(volume, volume);
        }
    }


    public void addSoundArray(ArrayList<? extends Playable> sounds) {
        // Appends without touching the index, so sounds added while playing extend the queue.
        mSounds.addAll(sounds);
    }


    public void play() {
        DebugUtils.log(LOG_NAME, "MediaPlayer play()");
        DebugUtils.log(LOG_NAME, "MediaPlayer play() + currentMode:" + mAudioManager.getMode());
        // Set first so that onPrepared starts the sound; a pause before preparing ends clears it
        // and keeps the sound silent.
        mIsPlaying = true;
        // Plays only an in-range index whose sound has a path; otherwise the finish path runs on
        // this thread. With index 0 on a queue of a non-repeating a with a null path followed by
        // b, it sleeps a's silence and then moves on to b. With an index past the end, it stops.
        if (mSounds != null && mSounds.size() > 0 && mSoundIndex >= 0 && mSounds.size() > mSoundIndex && mSounds.get(mSoundIndex).getPath() != null) {
            float mediaVolume = getVolume();
            final Playable currentSound = mSounds.get(mSoundIndex);

            // Reset the player before setting the new data source
            mAndroidMediaPlayer.reset();

            // The data source is set and prepared on a new Timer thread 50 ms later, using the
            // volume read at call time, on the player reset here: a release or stop meanwhile
            // leaves it released or idle, which the task's catches handle. The timer's thread ends
            // once the task has run.
            final android.media.MediaPlayer player = mAndroidMediaPlayer;
            final Timer timer = new Timer();
            TimerTask playSound = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    try {
                        // A first IllegalStateException gets one reset and retry; a second gives
                        // up and clears mIsPlaying.
                        try {
                            player.setDataSource(mContext, currentSound.getPath());
                        } catch (IllegalStateException illegalState) {
                            try {
                                player.reset();
                                player.setDataSource(mContext, currentSound.getPath());
                            } catch (IllegalStateException iee) {
                                iee.printStackTrace();
                                mIsPlaying = false;
                                return;
                            }
                        }
                        // The stream type is set before prepareAsync, as Android requires it
                        // before preparing.
                        configureAndroidMediaPlayer(player, mediaVolume);
                        player.setOnPreparedListener(MediaPlayer.this);
                        // Returns at once; onPrepared runs when the source is ready.
                        player.prepareAsync();
                    } catch (IOException ioe) {
                        DebugUtils.log(LOG_NAME, "play() - " + ioe.getMessage());
                        mIsPlaying = false;
                    } catch (IllegalStateException illegalState) {
                        illegalState.printStackTrace();
                        mIsPlaying = false;
                    }
                }
            };
            timer.schedule(playSound, 50);
        } else {
            onAndroidMediaPlayerDidFinishPlaying();
        }
    }


    protected void configureAndroidMediaPlayer(android.media.MediaPlayer player, float volume) {
        DebugUtils.log(LOG_NAME, "MediaPlayer configureAndroidMediaPlayer: " + volume);
        int audioStreamTypeBluetooth = AudioManager.STREAM_MUSIC;

        // Under A2DP the music stream is also raised to its maximum with no flags, and stop()
        // fades it back to the saved level.
        if (mAudioManager.isBluetoothA2dpOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer isBluetoothA2dpOn");
            player.setAudioStreamType(audioStreamTypeBluetooth);
            int maxVolume = mAudioManager.getStreamMaxVolume(audioStreamTypeBluetooth);
            mAudioManager.setStreamVolume(audioStreamTypeBluetooth, maxVolume, 0);
        } else if (mAudioManager.isSpeakerphoneOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer isSpeakerphoneOn");
            player.setAudioStreamType(mAudioStreamType);
        } else if (mAudioManager.isWiredHeadsetOn()) {
            DebugUtils.log(LOG_NAME, "MediaPlayer isWiredHeadsetOn");
            player.setAudioStreamType(mAudioStreamType);
        } else {
            DebugUtils.log(LOG_NAME, "MediaPlayer isSomethingElse");
            player.setAudioStreamType(mAudioStreamType);
        }
        // Per-player volume, applied on top of the stream's own level.
        player.setVolume(volume, volume);
        // Completion resets the player, then sleeps for the sound's silence on a thread of its
        // own before moving on, so the callback thread (often the main one) is never held.
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                // Reset returns the player to idle so that the next play can set a data source.
                player.reset();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        onAndroidMediaPlayerDidFinishPlaying();
                    }
                }).start();
            }
        });
    }


    public void playOrPause() {
        // Decided by the Android player's real state, not by mIsPlaying.
        if (mAndroidMediaPlayer.isPlaying()) {
            pause();
        } else {
            resume();
        }
    }


    public void pause() {
        if (mAndroidMediaPlayer.isPlaying()) {
            mAndroidMediaPlayer.pause();
        }
        // Cleared even when nothing was sounding, so a pending onPrepared will not start the
        // sound.
        mIsPlaying = false;
    }


    public void resume() {
        // A current sound is playing again. Resumed before onPrepared, start fails here and
        // onPrepared starts it.
        mIsPlaying = mSoundIndex >= 0 && mSoundIndex < mSounds.size();
        try {
            mAndroidMediaPlayer.start();
        } catch (IllegalStateException ie) {
            ie.printStackTrace();
        }
    }


    public void stop() {
        // The fade blocks this thread for about 200 ms per step.
        fadeVolume(mSavedMusicVolume);

        // The queue is cleared only when the player was sounding, so stopping during a silence or
        // after the queue ends keeps it. After 2 sounds finish, the index stays at 2, so adding a
        // third sound and calling play plays it.
        if (mAndroidMediaPlayer.isPlaying()) {
            try { // Try to stop mediaManager
                mAndroidMediaPlayer.stop();
                mAndroidMediaPlayer.reset();
            } catch (IllegalStateException illegalState) {
                DebugUtils.log(LOG_NAME, "stop mediaManager - " + illegalState.getMessage());
            }
            clear();
        }
        mIsPlaying = false;
    }


    public void clear() {
        mSoundIndex = 0;
        mSounds.clear();
    }


    public void release() {
        if (mAndroidMediaPlayer != null) {
            // The reference is dropped; a new player comes only from instantiateMediaPlayer.
            mAndroidMediaPlayer.release();
            mAndroidMediaPlayer = null;
        }
    }


    /**
     * Runs on the completion thread or, from play(), on the caller's thread, and sleeps that
     * thread for the sound's silence in milliseconds. A getSilenceAfterPlay of 500 waits 500 ms,
     * and a null sound waits 0.
     */
    private void onAndroidMediaPlayerDidFinishPlaying() {
        if (!mSounds.isEmpty() && mSoundIndex >= 0 && mSounds.size() > mSoundIndex) {
            Playable lastPlayedSound = mSounds.get(mSoundIndex);
            Float silence = lastPlayedSound == null ? 0 : lastPlayedSound.getSilenceAfterPlay();
            try {
                Thread.sleep(silence.longValue());
                onAndroidMediaPlayerDidFinishWaitingInterval();
            } catch (InterruptedException e) {
                DebugUtils.log(LOG_NAME, "onAndroidMediaPlayerDidFinishPlaying() - " + e.getMessage());
            }
        } else {
            stop();
        }
    }


    /**
     * The stop flag wins over repeat, and repeat wins over advancing. With 3 sounds at index 2 and
     * no repeat, the index becomes 3 and the queue stops.
     */
    private void onAndroidMediaPlayerDidFinishWaitingInterval() {
        if (mShouldStopAfterFinishPlayingCurrentSound) {
            mShouldStopAfterFinishPlayingCurrentSound = false;
            stop();
        } else {
            Playable currentSound = mSounds.get(mSoundIndex);
            if (currentSound.shouldRepeat()) {
                // loop a sound
                play();
            } else {
                mSoundIndex++;
                if (mSoundIndex < mSounds.size()) {
                    // we have any sounds to be played?
                    // play sequentially!
                    play();
                } else {
                    // we ended array of sounds to play, stoping
                    stop();
                }
            }
        }
    }


    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer) {
        // Starts only if no pause or failure cleared the flag while preparing.
        if (mIsPlaying) {
            mediaPlayer.start();
        }
    }

////////////////////////////////////////
    // Phone Volume
////////////////////////////////////////


    public static void fadeVolume(float volume) {
        DebugUtils.log("LOG_NAME", "fadeVolume");
        float currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Nothing happens when both levels are 0, and the loop below does not run when they are
        // already equal.
        if (currentVolume != 0 || volume != 0) {
            boolean incremental;

            if (volume - currentVolume > 0) {
                incremental = true;
            } else {
                incremental = false;
            }

            // The actual volume is read back after each step. The fade ends at the target, or
            // where the system ignores or clamps a step or the user moves the volume meanwhile.
            // From 3 to 7 takes four steps, about 800 ms.
            while (currentVolume != volume) {
                if (incremental)
                    currentVolume++;
                else
                    currentVolume--;

                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) currentVolume, 0);

                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != currentVolume) {
                    break;
                }
                try {
                    // There are 200 ms between steps; an interrupt only shortens one wait.
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    DebugUtils.log("MediaPlayer", "fadeVolume() - " + ie.getMessage());
                }
            }
        }
    }
}
