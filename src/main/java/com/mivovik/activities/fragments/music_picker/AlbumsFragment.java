/*
 * Shows albums as expandable groups whose children are each album's songs, and lets a tap on a
 * song change its selection. onActivityCreated builds an empty AlbumsAdapter, gives it the host
 * activity as its SongSelector, publishes it on MusicPickerActivity and attaches it to the list
 * that inflateView created. It then starts Album.findAll, whose listener later swaps the loaded
 * albums into the adapter. Selection state is held by the activity and read by each song row
 * whenever it is drawn.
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
import com.mivovik.models.songs.Album;
import com.mivovik.models.songs.Song;

import java.util.List;

public class AlbumsFragment extends BaseFragment {


    private SongsWrapperAdapter<Album> mAdapter;
    private ExpandableListView mListView;
    /*************************************************************************
     * load data
     *************************************************************************/

    private Album.OnAlbumLoadCompleteListener mOnAlbumLoadCompleteListener = new Album.OnAlbumLoadCompleteListener() {

        @Override
        public void onAlbumLoadComplete(List<Album> albums) {

            // When no adapter exists the results are dropped; otherwise setContent replaces the
            // whole list and tells the view to redraw.
            if (mAdapter != null) {

                mAdapter.setContent(albums);
            }
        }
    };

    /*************************************************************************
     * lifecycle
     *************************************************************************/

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {

        super.onActivityCreated(saveInstanceState);

        // The host activity must be a MusicPickerActivity and also implement SongSelector, or the
        // casts below throw ClassCastException.
        FragmentActivity act = getActivity();

        // Starting with null content is allowed: the base adapter reports zero groups until
        // loading completes.
        mAdapter = new AlbumsAdapter(act, null);
        mAdapter.setSongSelector((SongSelector) act);

        ((MusicPickerActivity) act).albumsFragmentAdapter = mAdapter;
        // mListView comes from inflateView, so that must have run before this point or this call
        // throws NullPointerException.
        mListView.setAdapter(mAdapter);

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition,
                    long id) {

                // Returning true tells ExpandableListView the child click was consumed.
                Song s = (Song) mAdapter.getChild(groupPosition, childPosition);
                mAdapter.getSongSelector().changeSelected(s);
                return true;
            }
        });

        loadAlbums(getActivity());
    }

    private void loadAlbums(Context context) {

        // Without an attached activity the context is null, so loading is skipped.
        if (context != null)
            Album.findAll(context, mOnAlbumLoadCompleteListener);
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {

        mListView = (ExpandableListView) inflater.inflate(R.layout.music_picker_expandable_list, container, false);
        return mListView;
    }

    @Override
    protected void deflateView() {

        // Dropping the reference lets the destroyed view go; onActivityCreated depends on a new
        // inflateView having set it again.
        mListView = null;
    }

    /*************************************************************************
     * AlbumsAdapter
     *************************************************************************/

    public static class AlbumsAdapter extends SongsWrapperAdapter<Album> {

        public AlbumsAdapter(Context context, List<Album> content) {

            super(context, content);
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parentView) {

            // A fresh group row is inflated on every call; convertView is not reused here.
            TextView groupView = (TextView) getInflater().inflate(R.layout.music_picker_expandable_list_group_row, parentView, false);
            Album album = getContent().get(groupPosition);
            String content = album.getTitle();

            // Group text is the title plus " - " and the artist when one is known: title Live with
            // artist Band shows "Live - Band", with no artist just "Live".
            if (album.getArtist() != null) {

                content += " - " + album.getArtist();
            }

            groupView.setText(content);
            return groupView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parentView) {

            Song s = getContent().get(groupPosition).getSongs().get(childPosition);
            View childView = convertView;

            // Recycled rows keep whatever background they last had, so the colour is always set
            // below for the current song.
            if (childView == null) {

                childView = getInflater().inflate(R.layout.music_picker_expandable_list_child_row, parentView, false);
            }

            // Selected songs get a teal background and all others black, and the value is
            // recomputed on each draw from the shared selector.
            childView.setBackgroundColor(getSongSelector().isSelected(s) ? Color.rgb(0, 104, 130) : Color.BLACK);
            ((TextView) childView).setText(s.getTitle());
            return childView;
        }
    }
}
