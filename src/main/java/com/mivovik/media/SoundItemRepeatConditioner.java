package com.mivovik.media;

import android.os.Parcelable;

/**
 * Conditioner on the repeat of a {@link SoundItem}
 */
public interface SoundItemRepeatConditioner extends Parcelable {

    /**
     * Check if the {@link SoundItem} should repeat.
     *
     * @param _soundItem The {@link SoundItem}
     *
     * @return true if the {@link SoundItem} should repeat; false otherwise
     */
    public boolean shouldRepeat(SoundItem _soundItem);

}
