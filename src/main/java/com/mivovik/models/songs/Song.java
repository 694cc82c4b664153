/*
 * Loads music tracks from the device media store and carries one track's metadata between
 * components. findAll runs a CursorLoader over the external audio table and turns each row into a
 * Song through createFromCursor. It then collects the album ids and asks Album for their covers
 * before handing the list to the caller. writeToParcel, readFromParcel and CREATOR let a Song be
 * passed through a Parcel, and the time helpers turn millisecond positions into display text.
 */
package com.mivovik.models.songs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.mivovik.media.Playable;
import com.mivovik.utils.MusicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Song implements Parcelable, Playable {

  public interface OnSongLoadCompleteListener {
    void onSongLoadComplete(List<Song> songs);
  }

  private long mId;
  private int mDuration;

  private String mArtist, mAlbum, mTitle, mCoverUri;
  private String mUri;

  /**
   * Takes milliseconds and returns minutes with zero-padded seconds; leftover milliseconds are
   * dropped, so 125900 gives timeS 125, min 2, sec 5 and "2:05".
   */
  public static String formatTime(int time) {
    int timeS = time / 1000;
    int min = (int) (timeS / 60.0);
    int sec = timeS - min * 60;
    return min + ":" + String.format("%02d", sec);
  }

  /**
   * Reads columns by position, so the indexes here must match the order of the projection array
   * built in findAll.
   */
  private static Song createFromCursor(Cursor cursor) {
    long id = cursor.getLong(0);
    String artist = cursor.getString(1);
    String title = cursor.getString(2);
    String album = cursor.getString(3);
    String data = cursor.getString(4);
    int duration = cursor.getInt(5);

    Song s = new Song(title, duration, data);
    s.setId(id);
    s.setArtist(artist);
    s.setAlbum(album);
    return s;
  }

  /**
   * Runs asynchronously: the listener is called from the loader callback, or later from the cover
   * callback when any albums were found. When the loader delivers a null cursor, no callback is
   * made.
   */
  public static void findAll(final Context context,
                             final OnSongLoadCompleteListener listener) {
    // Only this one loader listener is registered, so the id simply labels it.
    final int CONTENT_URI_QUERY_ID = 1;
    final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
    final String[] projection = new String[]{
      // i . e . SQL columns
      MediaStore.Audio.Media._ID, // 0
      MediaStore.Audio.Media.ARTIST, // 1
      MediaStore.Audio.Media.TITLE, // 2
      MediaStore.Audio.Media.ALBUM, // 3
      MediaStore.Audio.Media.DATA, // 4
      MediaStore.Audio.Media.DURATION, // 5
      MediaStore.Audio.Media.ALBUM_ID // 6
    };
    CursorLoader cursorLoader = new CursorLoader(context);
    cursorLoader.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    cursorLoader.setProjection(projection);
    cursorLoader.setSelection(selection);
    cursorLoader.registerListener(CONTENT_URI_QUERY_ID, new Loader.OnLoadCompleteListener<Cursor>() {
      @Override
      public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Column 6, the album id, is not stored on the Song but is read here to key albumsMap for
        // the cover lookup.
        final List<Song> songs;
        if (cursor != null) {
          songs = new ArrayList<Song>();
          final Map<Long, List<Song>> albumsMap = new HashMap<Long, List<Song>>();
          while (cursor.moveToNext()) {
            Song s = createFromCursor(cursor);
            songs.add(s);
            long albumId = cursor.getLong(6);
            MusicUtils.addSongToAlbumsMap(albumsMap, s, albumId);
          }
          cursor.close();
          // With no rows there are no album ids to look up, so the empty list is reported at once
          // instead of calling Album.
          if (albumsMap.size() > 0) {
            final Long[] ids = albumsMap.keySet().toArray(new Long[albumsMap.size()]);
            Album.findCoverById(context, ids, new Album.OnAlbumCoverLoadCompleteListener() {
              @Override
              public void onAlbumCoverLoadComplete(Map<Long, String> covers) {
                MusicUtils.fillCoversInAlbumsMap(albumsMap, covers);
                // The list is reported only after fillCoversInAlbumsMap has run on the cover
                // results, so the caller gets songs after the cover step has finished.
                listener.onSongLoadComplete(songs);
              }
            });
          } else {
            listener.onSongLoadComplete(songs);
          }
        }
      }
    });
    cursorLoader.startLoading();
  }

  public Song(Parcel in) {
    readFromParcel(in);
  }

  public Song(String title, int duration) {
    // -1 marks a song that has no media store id yet; createFromCursor replaces it through setId.
    mId = -1;
    mTitle = title;
    mDuration = duration;
  }

  public Song(String title, int duration, String uri) {
    this(title, duration);
    mUri = uri;
  }

  @Override
  public Uri getPath() {
    return Uri.parse(mUri);
  }

  @Override
  public float getSilenceAfterPlay() {
    return 0;
  }

  @Override
  public boolean shouldRepeat() {
    return false;
  }

  @Override
  public String toString() {
    return "id:" + mId +
      ", title:" + mTitle +
      ", uri:" + mUri +
      ", coverUri:" + mCoverUri +
      ", duration:" + mDuration +
      ", artist:" + mArtist +
      ", album:" + mAlbum;
  }

  public void setId(long id) {
    mId = id;
  }

  public long getId() {
    return mId;
  }

  public void setUri(String uri) {
    mUri = uri;
  }

  public String getUri() {
    return mUri;
  }

  public void setCover(String cover) {
    mCoverUri = cover;
  }

  public String getCover() {
    return mCoverUri;
  }

  public void setTitle(String title) {
    mTitle = title;
  }

  public String getTitle() {
    return mTitle;
  }

  public void setDuration(int duration) {
    mDuration = duration;
  }

  public int getDuration() {
    return mDuration;
  }

  /**
   * Caps a position at the track length; with a duration of 180000, a position of 200000 gives
   * 180000.
   */
  public int getValidPosition(int currentPosition){
    return currentPosition > mDuration ? mDuration: currentPosition;
  }

  public String getRemainingTime(int elapsed) {
    // Clamping first keeps the remainder from going negative: a duration of 180000 and elapsed
    // 60000 give "-2:00", and elapsed 200000 gives "-0:00".
    return "-" + formatTime(mDuration - getValidPosition(elapsed));
  }

  public int getElapsedPercent(int elapsed) {
    // Uses double division so that, for example, 45000 of 180000 gives 25 instead of 0 from
    // integer division.
    return (int) (((double) elapsed / mDuration) * 100);
  }

  public void setArtist(String artist) {
    mArtist = artist;
  }

  public String getArtist() {
    return mArtist;
  }

  public void setAlbum(String album) {
    mAlbum = album;
  }

  public String getAlbum() {
    return mAlbum;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order here must stay exactly the read order in readFromParcel, since Parcel fields
    // have no names.
    dest.writeLong(mId);
    dest.writeString(mUri);
    dest.writeString(mCoverUri);
    dest.writeString(mTitle);
    dest.writeInt(mDuration);
    dest.writeString(mArtist);
    dest.writeString(mAlbum);
  }

  protected void readFromParcel(Parcel in) {
    mId = in.readLong();
    mUri = in.readString();
    mCoverUri = in.readString();
    mTitle = in.readString();
    mDuration = in.readInt();
    mArtist = in.readString();
    mAlbum = in.readString();
  }

  /**
   * The Parcelable machinery uses this creator to rebuild Songs through the Parcel constructor.
   */
  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    public Song createFromParcel(Parcel in) {
      return new Song(in);
    }

    public Song[] newArray(int size) {
      return new Song[size];
    }
  };
}
