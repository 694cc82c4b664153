/*
 * Shows artists as expandable groups whose children are the artist's songs, with the album name
 * added after each song title. The fragment wires an initially empty ArtistsAdapter to the list
 * from inflateView, connects it to the host activity as SongSelector, publishes it on
 * MusicPickerActivity and then loads artists through Artist.findAll. The load listener replaces
 * the adapter content, and a tap on a song row passes that song to the selector's changeSelected.
 */
package com.mivovik.activities.fragments.music_picker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.activities.MusicPickerActivity;
import com.mivovik.activities.fragments.BaseFragment;
import com.mivovik.models.songs.Artist;
import com.mivovik.models.songs.Song;

import java.util.List;

public class ArtistsFragment extends BaseFragment {

    private ExpandableListView mListView;
    private SongsWrapperAdapter<Artist> mAdapter;

    /*************************************************************************
     * load data
     *************************************************************************/

    private Artist.OnArtistLoadCompleteListener mOnArtistLoadCompleteListener = new Artist.OnArtistLoadCompleteListener() {
        @Override
        public void onArtistLoadComplete(List<Artist> artists) {

            // Loaded artists are ignored if no adapter has been created; setContent otherwise
            // swaps the list and triggers a redraw.
            if (mAdapter != null)
                mAdapter.setContent(artists);
        }
    };

    /*************************************************************************
     * lifecycle
     *************************************************************************/

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {

        super.onActivityCreated(saveInstanceState);

        // Both casts below require the activity to be a MusicPickerActivity that implements
        // SongSelector.
        FragmentActivity act = getActivity();

        mAdapter = new ArtistsAdapter(act, null);
        mAdapter.setSongSelector((SongSelector) act);

        ((MusicPickerActivity) act).artistsFragmentAdapter = mAdapter;
        // Relies on inflateView having already assigned mListView; a null list view would throw
        // here.
        mListView.setAdapter(mAdapter);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition,
                    long id) {

                // getChild resolves the song by group and child position; returning true marks the
                // click as handled.
                Song s = (Song) mAdapter.getChild(groupPosition, childPosition);
                mAdapter.getSongSelector().changeSelected(s);
                return true;
            }
        });

        loadArtists(getActivity());
    }

    private void loadArtists(Context context) {

        // A fragment not yet attached, or already detached, has a null activity, so no load is
        // started.
        if (context != null)
            Artist.findAll(context, mOnArtistLoadCompleteListener);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {

        mListView = (ExpandableListView) inflater.inflate(R.layout.music_picker_expandable_list, container, false);
        return mListView;
    }

    @Override
    protected void deflateView() {

        // After this, mListView stays null until inflateView runs again.
        mListView = null;
    }

    /*************************************************************************
     * ArtistsAdapter
     *************************************************************************/

    public static class ArtistsAdapter extends SongsWrapperAdapter<Artist> {

        public ArtistsAdapter(Context context, List<Artist> content) {

            super(context, content);
        }

        @Override
        public boolean hasStableIds() {

            // Repeats the base class value: ids come from getId of each artist and song.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {

            // Each call inflates a new group row, even when convertView is supplied.
            TextView groupView = (TextView) getInflater().inflate(R.layout.music_picker_expandable_list_group_row, parentView,
                    false);

            groupView.setText(getContent().get(groupPosition).getName());
            return groupView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parentView) {
            
            View childView = convertView;

            // A recycled child row is reused as is, so every property that differs per song must
            // be set again below.
            if (childView == null)
                childView = getInflater().inflate(R.layout.music_picker_expandable_list_child_row, parentView, false);

            Song s = getContent().get(groupPosition).getSongs().get(childPosition);
            
            // Background is reset on both branches because a reused row may still show another
            // song's selected colour.
            childView.setBackgroundColor(getSongSelector().isSelected(s) ? Color.rgb(0, 104, 130) : Color.BLACK);
            
            String content = s.getTitle();
            
            // Title "Intro" with album "Live" shows "Intro (Live)"; with no album only the title
            // shows.
            if (s.getAlbum() != null)
                content += " (" + s.getAlbum() + ")";

            ((TextView) childView).setText(content);
            return childView;
        }
    }
}
