/*
 * Groups songs into lists keyed by album id, then copies each album's cover onto every song in
 * that list.
 */
package com.mivovik.utils;

import com.mivovik.models.songs.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicUtils
{
	public static void addSongToAlbumsMap(Map<Long, List<Song>> albumsMap, Song s, long albumId)
	{
		List<Song> albumSongs;
		// The list is created the first time an album appears. Adding the same song twice stores
		// it twice.
		if (!albumsMap.containsKey(albumId))
		{
			albumSongs = new ArrayList<Song>();
			albumsMap.put(albumId, albumSongs);
		}
		else
		{
			albumSongs = albumsMap.get(albumId);
		}
		albumSongs.add(s);
	}

	public static void fillCoversInAlbumsMap(Map<Long, List<Song>> albumsMap, Map<Long, String> covers)
	{
		for (Map.Entry<Long, String> entry : covers.entrySet())
		{
			// Every cover key needs a list in albumsMap, or the loop below dereferences null and
			// throws.
			List<Song> albumSongs = albumsMap.get(entry.getKey());
			for (Song s : albumSongs)
			{
				s.setCover(entry.getValue());
			}
		}
	}
}
