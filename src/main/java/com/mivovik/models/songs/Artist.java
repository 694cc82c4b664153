/*
 * Groups the device's music tracks by artist using an asynchronous MediaStore query, much as Album
 * does for albums. Each track becomes a Song filed under its artist id, and the same object also
 * goes, through MusicUtils, into a map keyed by album id. When any album ids were seen,
 * Album.findCoverById looks up their covers. MusicUtils.fillCoversInAlbumsMap then applies them
 * before the artist list goes to the listener.
 */
package com.mivovik.models.songs;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.mivovik.utils.DebugUtils;
import com.mivovik.utils.MusicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Artist implements SongsWrapper
{
    private long mId;
    private String mName;
    private List<Song> mSongs;

    public Artist(String name)
    {
        // -1 until setId is called with the MediaStore artist id.
        mId = -1;
        mName = name;
        mSongs = new ArrayList<>();
    }

    public static void findAll(final Context context, final OnArtistLoadCompleteListener listener)
    {
        final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // Columns are read by position: 0 _ID, 1 ARTIST_ID, 2 ARTIST, 3 TITLE, 4 ALBUM, 5 DATA, 6
        // DURATION, 7 ALBUM_ID. This order differs from Album's projection, so the two
        // createSongFromCursor methods are not interchangeable.
        final String[] projection = new String[]
                {
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.ALBUM_ID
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
                // A null cursor ends the load without calling the listener.
                if (cursor == null)
                {
                    return;
                }

                final List<Artist> artists = new ArrayList<>();
                final Map<Long, List<Song>> albumsMap = new HashMap<>();

                while(cursor.moveToNext())
                {
                    long artistId = cursor.getLong(1);
                    String artistName = cursor.getString(2);
                    long albumId = cursor.getLong(7);

                    Song s = createSongFromCursor(cursor);
                    s.setArtist(artistName);

                    addSongToArtists(artists, s, artistId, artistName);
                    // The Song added to the artist is the same instance placed in albumsMap, so
                    // anything fillCoversInAlbumsMap sets on it is visible through the artist
                    // list.
                    MusicUtils.addSongToAlbumsMap(albumsMap, s, albumId);
                }
                // Read in full: the reset closes the cursor and stops the loader.
                cursorLoader.reset();

                if(albumsMap.size() > 0)
                {
                    // The album ids come from the map's key set, so each id appears once in the IN
                    // clause.
                    Long[] ids = albumsMap.keySet().toArray(new Long[albumsMap.size()]);
                    Album.findCoverById(context, ids, new Album.OnAlbumCoverLoadCompleteListener()
                    {
                        @Override
                        public void onAlbumCoverLoadComplete(Map<Long, String> covers)
                        {
                            MusicUtils.fillCoversInAlbumsMap(albumsMap, covers);
                            // Runs inside the cover callback, so the covers are applied before the
                            // listener sees the artists.
                            listener.onArtistLoadComplete(artists);

                            DebugUtils.log("Artist", "artists:" + String.valueOf(artists));
                        }
                    });
                }
                else listener.onArtistLoadComplete(artists);
            }
        });
        cursorLoader.startLoading();
    }

    private static Song createSongFromCursor(Cursor cursor)
    {
        long songId = cursor.getLong(0);
        // Unlike Album's version, this reads the album title here from column 4 rather than
        // leaving the caller to set it.
        String title = cursor.getString(3);
        String album = cursor.getString(4);
        String data = cursor.getString(5);
        int duration = cursor.getInt(6);

        Song s = new Song(title, duration, data);
        s.setId(songId);
        s.setAlbum(album);

        return s;
    }

    private static void addSongToArtists(List<Artist> artists, Song s, long artistId, String artistName)
    {
        Artist artist = null;
        // A linear search by artist id. The first track of an artist supplies the name, and a
        // track with a new id creates a new Artist.
        for(Artist a : artists)
        {
            if(a.getId() == artistId)
            {
                artist = a;
                break;
            }
        }

        if(artist == null)
        {
            artist = new Artist(artistName);
            artist.setId(artistId);
            artists.add(artist);
        }

        artist.addSong(s);
    }

    @Override
    public String toString()
    {
        return "id:" + mId + ", name:" + mName;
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

    public void setName(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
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

    public interface OnArtistLoadCompleteListener
    {
        void onArtistLoadComplete(List<Artist> artists);
    }
}
