/*
 * Lets adapters ask whether a song is selected and change that.
 */
package com.mivovik.activities.fragments.music_picker;

import com.mivovik.models.songs.Song;

public interface SongSelector {

    public boolean isSelected(Song song);

    public void changeSelected(Song song);
}
