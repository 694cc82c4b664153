/*
 * Lists every song in a flat ListFragment and lets a tap change a song's selection.
 * onActivityCreated creates an empty SongsAdapter, publishes it on MusicPickerActivity, gives it
 * the host activity as SongSelector, installs it as the list adapter and starts Song.findAll. The
 * load listener fetches the adapter back through getListAdapter and hands it the songs. Clicks
 * look up the song by position and pass it to the selector, whose state each row consults when
 * drawn.
 */
package com.mivovik.activities.fragments.music_picker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MusicPickerActivity;
import com.mivovik.models.songs.Song;

import java.util.List;

public class SongsFragment extends ListFragment {

    private Song.OnSongLoadCompleteListener mOnSongLoadCompleteListener = new Song.OnSongLoadCompleteListener() {

        @Override
        public void onSongLoadComplete(List<Song> songs) {

            // The adapter is read from the fragment rather than a field, so results arriving
            // before setListAdapter, or after it is cleared, find null and are dropped.
            SongsAdapter adapter = (SongsAdapter) getListAdapter();

            if (adapter != null)
                adapter.setSongs(songs);
        }
    };

    /*************************************************************************
     * lifecycle
     *************************************************************************/

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        FragmentActivity act = getActivity();
        // The host activity must be a MusicPickerActivity implementing SongSelector, or the casts
        // below throw ClassCastException.
        SongsAdapter adapter = new SongsAdapter(act, null);

        ((MusicPickerActivity) act).songsFragmentAdapter = adapter;
        adapter.setSongSelector((SongSelector) act);
        setListAdapter(adapter);
        // Loading starts only after the adapter is installed, so completion always has an adapter
        // to fill.
        loadSongs(getActivity());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        SongsAdapter adapter = (SongsAdapter) getListAdapter();
        // getItem returns null for a position at or past the end of the list.
        Song s = (Song) adapter.getItem(position);
        adapter.getSongSelector().changeSelected(s);
    }

    /*************************************************************************
     * load data
     *************************************************************************/

    private void loadSongs(Context context) {

        // A null context means no attached activity, and the load is skipped.
        if (context != null)
            Song.findAll(context, mOnSongLoadCompleteListener);
    }

    /*************************************************************************
     * SongsAdapter
     *************************************************************************/

    public static class SongsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private SongSelector mSongSelector;

        /**
         * Null until setSongs runs; the getters treat null as an empty list.
         */
        private List<Song> mSongs;

        public SongsAdapter(Context context, List<Song> songs) {

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSongs = songs;
        }

        public void setSongs(List<Song> songs) {

            mSongs = songs;
            // notifyDataSetChanged makes the list redraw with the new songs.
            notifyDataSetChanged();
        }

        public void setSongSelector(SongSelector selector) {

            mSongSelector = selector;
        }

        public SongSelector getSongSelector() {

            return mSongSelector;
        }

        /*************************************************************************
         * getters
         *************************************************************************/

        public int getCount() {

            // Null songs count as zero rows, which is the state right after construction.
            return mSongs != null ? mSongs.size() : 0;
        }

        public Object getItem(int position) {

            // With three songs, position 3 or more yields null instead of throwing.
            return mSongs != null && mSongs.size() > position ? mSongs.get(position) : null;
        }

        public long getItemId(int position) {

            // Row ids are the songs' own ids, or -1 outside the list.
            return (mSongs != null && position < mSongs.size()) ? mSongs.get(position).getId() : -1;
        }

        /*************************************************************************
         * views
         *************************************************************************/

        public View getView(int position, View convertView, ViewGroup parentView) {

            // Title "Intro" by "Band" on album "Live" builds "Intro - Band (Live)"; missing artist
            // or album parts are simply left out.
            Song song = mSongs.get(position);

            String content = song.getTitle();

            if (song.getArtist() != null)
                content += " - " + song.getArtist();

            if (song.getAlbum() != null)
                content += " (" + song.getAlbum() + ")";

            /** RECYCLING VIEWS **/
            View contentView = convertView;

            // A recycled row is reused, so its background must be set again for this song.
            if (contentView == null)
                contentView = mInflater.inflate(R.layout.music_picker_songs_row, null, false);

            // Needs setSongSelector to have been called; selected rows are teal and others black.
            if (mSongSelector.isSelected(song))
                contentView.setBackgroundColor(Color.rgb(0, 104, 130));
            else
                contentView.setBackgroundColor(Color.BLACK);

            ((TextView) contentView).setText(content);

            return contentView;
        }
    }
}
