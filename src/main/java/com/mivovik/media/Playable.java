/*
 * An item the media players queue: a URI, a repeat flag and the silence in milliseconds after it.
 */
package com.mivovik.media;

import android.net.Uri;

public interface Playable {
    public Uri getPath();

    public boolean shouldRepeat();

    public float getSilenceAfterPlay();
}
