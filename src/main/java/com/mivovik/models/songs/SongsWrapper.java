/*
 * Contract for an item with a settable id that supplies songs.
 */
package com.mivovik.models.songs;

import java.util.List;

public interface SongsWrapper {

  void setId(long id);

  long getId();

  List<Song> getSongs();
}
