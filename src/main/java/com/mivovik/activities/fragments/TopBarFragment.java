/*
 * Drives the header bar, which has a sound toggle for the notification stream and a settings
 * button that opens preferences through MainActivity. Tapping the sound button mutes the stream
 * after saving its current volume with PersistentDataUtils, or, when the volume is zero, restores
 * the saved volume. It then stores the on/off flag and redraws the button. The static helpers
 * decreaseVolume and increaseVolume step any stream with the system volume UI. For the
 * notification stream they act only in normal ringer mode, and increaseVolume restores the saved
 * level from zero. The button image is resynced from the real stream volume on each resume.
 */
package com.mivovik.activities.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mivovik.R;
import com.mivovik.activities.MainActivity;
import com.mivovik.utils.PersistentDataUtils;

public class TopBarFragment extends BaseFragment {

    public final static String TAG = TopBarFragment.class.getSimpleName();

    private ImageButton mSoundButton;
    private ImageButton mSettingsButton;

    /**
     * Lowers the volume by one system step and shows the volume UI; a null context makes it do
     * nothing.
     */
    public static void decreaseVolume(final Context context, final int streamType) {
        AudioManager audioManager = getAudioManager(context);
        if (audioManager != null) {
            // In silent or vibrate ringer mode the notification stream is left as it is.
            if (streamType == AudioManager.STREAM_NOTIFICATION) {
                // if audio manager manages the sound in silent mode, do not modify notification volume, otherwise, decrease it
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                }
            } else {
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    public static void increaseVolume(final Context context, final int streamType) {
        AudioManager audioManager = getAudioManager(context);
        if (audioManager != null) {
            if (streamType == AudioManager.STREAM_NOTIFICATION) {
                // if audio manager manages the sound in silent mode, do not modify notification volume, otherwise, increase it
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                    // if supposed sound is unmuted but volume is at zero, get the last used volume
                    int previousVolume = audioManager.getStreamVolume(streamType);
                    // From zero it jumps to the saved level instead of stepping once; for example,
                    // a saved 5 comes back as 5 rather than 1.
                    if (previousVolume == 0) {
                        // unmute system sound if it was muted
                        int toRestoreVolume = PersistentDataUtils.getSoundVolume(context);
                        audioManager.setStreamVolume(streamType, toRestoreVolume, AudioManager.FLAG_SHOW_UI);

                    } else {
                        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    }

                }
            } else {
                // Streams other than notification rise one step whatever the ringer mode is.
                audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    private static AudioManager getAudioManager(final Context context) {
        // Returns null for a null context, so the null check in the callers covers both cases.
        return (context == null) ? null : ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isResumed() && getActivity() != null) {
            updateSoundButtonView();
        }
    }

    public void updateSoundButtonView(final Context context) {
        int streamType = AudioManager.STREAM_NOTIFICATION;
        AudioManager audioManager = getAudioManager(context);
        // The button shows the "on" image whenever the notification volume is above zero, whatever
        // the stored on/off flag says.
        int volume = audioManager.getStreamVolume(streamType);

        setSoundButtonBackground(volume > 0);

    }

    public void updateSoundButtonView() {
        if (getActivity() != null) {
            updateSoundButtonView(getActivity());
        }
    }

    @Override
    protected View inflateView(final LayoutInflater inflater, final ViewGroup container) {

        // create the top bar
        View rootView = inflater.inflate(R.layout.header, container, false);
        mSoundButton = (ImageButton) rootView.findViewById(R.id.sound);
        mSettingsButton = (ImageButton) rootView.findViewById(R.id.settings);

        // Starts with the "on" image; onResume then corrects it from the actual volume.
        setSoundButtonBackground(true);

        mSoundButton.setOnClickListener(mSoundButtonOnClickListener);
        mSettingsButton.setOnClickListener(mSettingsButtonOnClickListener);

        return rootView;
    }

    @Override
    protected void deflateView() {
        unbindDrawables(getView());
        mSettingsButton = null;
        mSoundButton = null;
    }

    private View.OnClickListener mSoundButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchVolumeActivation();
        }
    };

    /**
     * Acts only while resumed and attached; the cast requires the host activity to be a
     * MainActivity.
     */
    private View.OnClickListener mSettingsButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // launch the preference activity
            if (isResumed() && getActivity() != null) {
                ((MainActivity) getActivity()).goToPreferencesActivity(false);
            }
        }
    };

    private void setSoundButtonBackground(boolean selected) {
        // selected picks button_mute_selector, and unselected picks button_mute_off_selector.
        int drawableResId = selected ? R.drawable.button_mute_selector : R.drawable.button_mute_off_selector;
        mSoundButton.setBackgroundResource(drawableResId);
    }

    /**
     * Disable or Set notifications volume
     */
    private void switchVolumeActivation() {

        if (getActivity() != null) {

            int streamType = AudioManager.STREAM_NOTIFICATION;
            AudioManager audioManager = getAudioManager(getActivity());
            // get the current volume
            int currentVolume = audioManager.getStreamVolume(streamType);

            // For example, a current volume of 4 gives false, so 4 is saved and the volume is set
            // to 0; the next tap sees 0, gives true, and restores 4.
            boolean newSoundState = currentVolume <= 0;
            // If the saved volume is itself 0, the stream stays silent and the button keeps the
            // "off" image even though the flag says on.
            int newVolume = 0;

            // if previous state was false, try to restore last volume set
            if (newSoundState) {

                // unmute system sound 
                newVolume = PersistentDataUtils.getSoundVolume(getActivity());

            } else {
                // save the volume value to restore it later 
                PersistentDataUtils.setSoundVolume(getActivity(), currentVolume);
                // The final setStreamVolume passes flags 0, so unlike the static helpers this
                // toggle shows no system volume UI.
                newVolume = 0;
            }

            // set the new sound state in persistent memory
            PersistentDataUtils.setSoundActivated(getActivity().getApplicationContext(), newSoundState);

            // set the new stream volume
            audioManager.setStreamVolume(streamType, newVolume, 0);
            // change button background
            setSoundButtonBackground(newVolume > 0);

        }

    }

}
