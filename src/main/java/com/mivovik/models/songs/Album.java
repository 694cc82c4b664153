/*
 * Groups the device's music tracks into albums using asynchronous MediaStore queries. findAll
 * reads every track marked as music, builds a Song for each and files it under its album id. It
 * then calls findCoverById with all album ids and attaches the cover paths before handing the list
 * to the listener. Artist also uses findCoverById to look up covers for its album ids. Each query
 * runs on its own CursorLoader, which is reset once its cursor is consumed.
 */
package com.mivovik.models.songs;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Album implements SongsWrapper
{
    private long mId;
    private String mArtist;
    private String mTitle;
    private String mCoverUri;
    private List<Song> mSongs;

    public Album(String title, String artist)
    {
        // -1 marks an album whose MediaStore id has not been set yet.
        mId = -1;
        mArtist = artist;
        mTitle = title;
        mSongs = new ArrayList<>();
    }

    public static void findAll(final Context context, final OnAlbumLoadCompleteListener listener)
    {
        final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // Columns are read by position: 0 _ID, 1 ALBUM_ID, 2 ALBUM, 3 ARTIST, 4 TITLE, 5 DATA, 6
        // DURATION. createSongFromCursor and the loop below depend on this order.
        final String[] projection = new String[]
        {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };

        CursorLoader cursorLoader = new CursorLoader(context);
        cursorLoader.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        cursorLoader.setProjection(projection);
        cursorLoader.setSelection(selection);
        cursorLoader.registerListener(1, new Loader.OnLoadCompleteListener<Cursor>()
        {
            @Override
            public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor)
            {
                // With a null cursor the method returns without calling the listener.
                if (cursor == null)
                {
                    return;
                }

                final List<Album> albums = new ArrayList<>();

                while(cursor.moveToNext())
                {
                    Song s = createSongFromCursor(cursor);

                    long albumId = cursor.getLong(1);
                    String albumTitle = cursor.getString(2);
                    String artist = cursor.getString(3);

                    s.setArtist(artist);
                    s.setAlbum(albumTitle);

                    // Albums are keyed by ALBUM_ID, so two tracks with the same album title but
                    // different ids form separate albums.
                    addSongToAlbums(albums, s, albumId, albumTitle, artist);
                }
                // Read in full: the reset closes the cursor and stops the loader.
                cursorLoader.reset();

                // Skipping the cover query when there are no albums avoids a selection with an
                // empty IN list; the listener then receives the empty list.
                if(albums.size() > 0)
                {
                    Long[] ids = new Long[albums.size()];
                    for (int i = 0, k = albums.size(); i < k; i++)
                    {
                        ids[i] = albums.get(i).getId();
                    }

                    findCoverById(context, ids, new OnAlbumCoverLoadCompleteListener()
                    {
                        @Override
                        public void onAlbumCoverLoadComplete(Map<Long, String> covers)
                        {
                            // Albums without an entry in covers keep their cover unchanged, which
                            // is null from construction.
                            for(Album a : albums)
                            {
                                long id = a.getId();
                                if(covers.containsKey(id))
                                {
                                    a.setCover(covers.get(id));
                                }
                            }
                            // Runs in the cover loader's callback, so the listener fires only
                            // after both queries have completed.
                            listener.onAlbumLoadComplete(albums);
                        }
                    });
                }
                else listener.onAlbumLoadComplete(albums);
            }
        });
        cursorLoader.startLoading();
    }

    public static void findCoverById(Context context, Long[] ids, final OnAlbumCoverLoadCompleteListener listener)
    {
        // Builds an IN clause from the ids: for ids {3, 7} the selection is "_id in ( 3, 7 )". An
        // empty array would leave the list empty, which is why both callers first check for at
        // least one id.
        String selection = MediaStore.Audio.Albums._ID + " in ( ";
        for(int i = 0, k = ids.length; i < k ; i++)
        {
            if(i > 0)
            {
                selection += ", ";
            }
            selection += ids[i];
        }
        selection += " )";

        final String[] projection = new String[]
                {
                     MediaStore.Audio.Albums._ID,
                     MediaStore.Audio.Albums.ALBUM_ART
                };

        CursorLoader cursorLoader = new CursorLoader(context);
        cursorLoader.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
        cursorLoader.setProjection(projection);
        cursorLoader.setSelection(selection);
        cursorLoader.registerListener(2, new Loader.OnLoadCompleteListener<Cursor>()
        {
            @Override
            public void onLoadComplete(Loader<Cursor> cursorLoader, Cursor cursor)
            {
                // Keyed by album id. ALBUM_ART can be null for albums that have no art. A null
                // cursor gives no covers.
                Map<Long, String> covers = new HashMap<>();
                while(cursor != null && cursor.moveToNext())
                {
                    long albumId = cursor.getLong(0);
                    String cover = cursor.getString(1);

                    covers.put(albumId, cover);
                }
                cursorLoader.reset();
                listener.onAlbumCoverLoadComplete(covers);
            }
        });
        cursorLoader.startLoading();
    }

    private static Song createSongFromCursor(Cursor cursor)
    {
        // The indices follow the findAll projection: 0 is the track id, 4 the title, 5 the data
        // path and 6 the duration.
        long id = cursor.getLong(0);
        String title = cursor.getString(4);
        String data = cursor.getString(5);
        int duration = cursor.getInt(6);

        Song s = new Song(title, duration, data);
        s.setId(id);

        return s;
    }

    private static void addSongToAlbums(List<Album> albums, Song s, long id, String title, String artist)
    {
        // A linear search by id, so grouping n tracks into m albums costs about n times m
        // comparisons.
        Album album = null;
        for(Album a : albums)
        {
            if(a.getId() == id)
            {
                album = a;
                break;
            }
        }

        if(album == null)
        {
            // The first track seen for an album supplies its title and artist; later tracks do not
            // change them.
            album = new Album(title, artist);
            album.setId(id);
            albums.add(album);
        }

        album.addSong(s);
    }

    @Override
    public String toString()
    {
        return "id:" + mId + ", title:" + mTitle + ", cover:" + mCoverUri;
    }

    @Override
    public void setId(long id)
    {
        mId = id;
    }

    @Override
    public long getId()
    {
        return mId;
    }

    public void setCover(String cover)
    {
        mCoverUri = cover;
    }

    public String getCover()
    {
        return mCoverUri;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getArtist()
    {
        return mArtist;
    }

    @Override
    public List<Song> getSongs()
    {
        return mSongs;
    }

    public void addSong(Song song)
    {
        mSongs.add(song);
    }

    public interface OnAlbumLoadCompleteListener
    {
        void onAlbumLoadComplete(List<Album> albums);
    }

    public interface OnAlbumCoverLoadCompleteListener
    {
        void onAlbumCoverLoadComplete(Map<Long, String> covers);
    }
}
