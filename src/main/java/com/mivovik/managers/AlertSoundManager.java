/*
 * Turns full-screen alert broadcasts into sound playback requests. A detected broadcast stores the
 * alert, sets the full-screen flag and plays its start sounds. A disappeared broadcast clears both
 * and plays the end sound, skipping real-time alerts when live alerts are disabled. Each speed
 * broadcast stores the speed and, while full screen, queues the over-speed sound if the speed is
 * above the alert's limit. Music is saved and faded to zero before any sound is sent, and the same
 * flag, alert and speed feed shouldRepeat.
 */
package com.mivovik.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivovik.config.DebugConfig;
import com.mivovik.core.broadcasts.WikangoBroadcastHandler;
import com.mivovik.core.broadcasts.WpBroadcastReceiver;
import com.mivovik.core.managers.Manager;
import com.mivovik.core.managers.ManagerHandler;
import com.mivovik.media.MediaPlayer;
import com.mivovik.media.SoundItem;
import com.mivovik.media.SoundItemRepeatConditioner;
import com.mivovik.media.WikangoSoundItem;
import com.mivovik.models.Speed;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.PersistentDataUtils;

import java.util.ArrayList;

public class AlertSoundManager extends Manager implements SoundItemRepeatConditioner {

    public static final String UNIT = "speedUnit";

    /**
     * Unparcelling reads nothing and returns whatever ManagerHandler holds for this class, which
     * is why writeToParcel writes nothing.
     */
    public static final Parcelable.Creator<AlertSoundManager> CREATOR =
            new Parcelable.Creator<AlertSoundManager>() {

                @Override
                public AlertSoundManager createFromParcel(Parcel in) {
                    return ManagerHandler.getManager(AlertSoundManager.class);
                }

                @Override
                public AlertSoundManager[] newArray(int size) {
                    return null;
                }

            };
    public AlertSoundManager() {

    }

    public AlertSoundManager(Parcel in) {

    }

    private final String LOG_NAME = this.getClass().getSimpleName();

    private Speed.Unit mUnit;

    public void setSpeedUnit(Speed.Unit newSpeedUnit) {
        DebugUtils.log(LOG_NAME, "setSpeedUnits to " + newSpeedUnit);
        mUnit = newSpeedUnit;
    }

    @Override
    protected void onStart(Bundle data) {
        // The unit comes from the int under UNIT unless the key is absent or the int maps to MS,
        // in which case DebugConfig.DEFAULT_UNIT is used; for example a stored value mapping to MS
        // ends as the default unit.
        mUnit = (data.containsKey(UNIT) && Speed.Unit.valueOf(data.getInt(UNIT)) != Speed.Unit.MS)
                ? Speed.Unit.valueOf(data.getInt(UNIT))
                : DebugConfig.DEFAULT_UNIT;

        addReceiver(mFullScreenAlertDetectedReceiver);
        addReceiver(mFullScreenAlertDisappearedReceiver);
        addReceiver(mSpeedChangedReceiver);
    }

    @Override
    protected void onStop() {
    }

    /**
     * Saving the volume before fading lets restoreMusicVolume later bring music back to its level
     * from before the alert.
     */
    private void fadeMusic() {

        MediaPlayer.setAudioPlayer(getContext());
        // first remenber the current music volume
        MediaPlayer.saveMusicVolume();
        // now fade the volume  to 0
        MediaPlayer.fadeVolume(0.0f);
    }

    private Alert mCurrentRadar;

    private void playStartSounds(Alert radar) {
        // Restoring first means the fade that follows saves the normal music level rather than the
        // zero left by an earlier fade.
        MediaPlayer.restoreMusicVolume();
        DebugUtils.log(LOG_NAME, "playStartSounds: unit = " + mUnit.toString());
        WikangoSoundItem.Type type = PersistentDataUtils.getAlertSoundType(getContext(), radar.category());

        ArrayList<WikangoSoundItem> sounds = radar.sounds(getContext(), mUnit, type);

        // With an empty list nothing is faded or sent, and music stays at the restored volume.
        if (sounds.size() > 0) {
            fadeMusic();

            // Add the repeat conditioner for all of them
            for (WikangoSoundItem s : sounds) {
                // Each sound asks shouldRepeat before repeating, so repeats end once the alert
                // leaves full screen or the speed drops.
                s.setRepeatConditioner(this);
            }
            WikangoBroadcastHandler.sendSoundActionReceivedBroadcast(getContext(), WikangoBroadcastHandler.SOUND_ACTION_STOP, 0.0f);
            WikangoBroadcastHandler.sendSoundsReceivedBroadcast(getContext(), sounds, WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_PLAY);
        }
    }

    /**
     * Same flow as playStartSounds but with at most one sound; a null end sound leaves music at
     * the restored volume.
     */
    private void playEndSounds(Alert radar) {
        MediaPlayer.restoreMusicVolume();
        WikangoSoundItem.Type type = PersistentDataUtils.getAlertSoundType(getContext(), radar.category());
        WikangoSoundItem endSound = radar.endSound(getContext(), type);
        if (endSound != null) {
            fadeMusic();

            // Add the repeat conditioner for all of them
            endSound.setRepeatConditioner(this);

            ArrayList<WikangoSoundItem> endSounds = new ArrayList<>();
            endSounds.add(endSound);
            WikangoBroadcastHandler.sendSoundActionReceivedBroadcast(getContext(), WikangoBroadcastHandler.SOUND_ACTION_STOP, 0.0f);
            WikangoBroadcastHandler.sendSoundsReceivedBroadcast(getContext(), endSounds, WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_PLAY);
        }
    }

    private WpBroadcastReceiver mFullScreenAlertDetectedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.FULLSCREEN_ALERT_DETECTED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            mCurrentRadar = intent.getParcelableExtra(WikangoBroadcastHandler.FULLSCREEN_ALERT_DETECTED_ALERT_DATA);
            // The flag is set before playing so speed updates and shouldRepeat treat the alert as
            // active from this point.
            mIsInFullScreen = true;
            playStartSounds(mCurrentRadar);
        }
    };

    private WpBroadcastReceiver mFullScreenAlertDisappearedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.FULLSCREEN_ALERT_DISAPPEARED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            Alert radar = intent.getParcelableExtra(WikangoBroadcastHandler.FULLSCREEN_ALERT_DISAPPEARED_ALERT_DATA);
            mIsInFullScreen = false;
            // Clearing the alert and flag first stops over-speed checks and makes shouldRepeat
            // return false for any later repeat.
            mCurrentRadar = null;
            // don't play sound for live alerts if they are not enabled
            if (radar.getClass() != RealTimeAlert.class || PersistentDataUtils.getAlertLiveActivation(context)) {
                playEndSounds(radar);
            }
        }
    };

    private boolean mIsInFullScreen;
    private Speed mLatestSpeed;

    private WpBroadcastReceiver mSpeedChangedReceiver = new WpBroadcastReceiver(WikangoBroadcastHandler.SPEED_CHANGED) {

        @Override
        public void onBroadcastReceived(Context context, Intent intent) {
            // The speed is stored even outside full screen so shouldRepeat always compares against
            // the newest value.
            mLatestSpeed = intent.getParcelableExtra(WikangoBroadcastHandler.SPEED_CHANGED_SPEED_DATA);

            if (mIsInFullScreen) {
                WikangoSoundItem.Type type = PersistentDataUtils.getAlertSoundType(context, mCurrentRadar.category());
                WikangoSoundItem overSpeedSound = mCurrentRadar.overSpeedSound(getContext(), mUnit, type);
                Speed speedLimit = mCurrentRadar.getSpeed();

                // Plays only with a sound, a limit above zero in km/h, and a current speed above
                // that limit; for example a 50 km/h limit with 62 km/h passes, while exactly 50
                // does not.
                if (overSpeedSound != null && speedLimit != null && speedLimit.valueForUnit(Speed.Unit.KMH, true) > 0
                        && mLatestSpeed.compareTo(speedLimit) > 0) {
                    // Add the repeat conditioner for the overspeed sound
                    overSpeedSound.setRepeatConditioner(AlertSoundManager.this);
                    ArrayList<WikangoSoundItem> overSpeedSoundList = new ArrayList<>();
                    overSpeedSoundList.add(overSpeedSound);

                    // Unlike start and end sounds, no stop action is sent first and the
                    // play-if-not-currently-playing flag is used, since this runs on every speed
                    // update.
                    WikangoBroadcastHandler.sendSoundsReceivedBroadcast(getContext(), overSpeedSoundList, WikangoBroadcastHandler.SOUNDS_RECEIVED_FLAG_PLAY_IF_NOT_CURRENTLY_PLAYING);
                }
            }
        }
    };

    /**
     * Repeats only while the item asks to repeat, the alert is still full screen, and the latest
     * speed exceeds the sound's positive limit; with a 50 km/h limit, 62 keeps it repeating and 48
     * stops it. The cast relies on this conditioner being set only on the sound items built in
     * this class.
     */
    @Override
    public boolean shouldRepeat(SoundItem soundItem) {
        WikangoSoundItem currentSound = (WikangoSoundItem) soundItem;
        return soundItem.getRepeat()
                && mIsInFullScreen
                && currentSound.getSpeedLimit() != null
                && (currentSound.getSpeedLimit().valueForUnit(Speed.Unit.KMH) > 0)
                && (currentSound.getSpeedLimit().compareTo(mLatestSpeed) < 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
