/*
 * Adapts a list of song groups (albums, artists or other SongsWrapper types) to an
 * ExpandableListView, with one group per wrapper and one child per song. Subclasses supply the row
 * views through getInflater, getContent and getSongSelector. Content starts as whatever the
 * constructor gets, may be null, and is replaced wholesale by setContent; every getter treats null
 * content or a position past the end as empty.
 */
package com.mivovik.activities.fragments.music_picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

import com.mivovik.models.songs.Song;
import com.mivovik.models.songs.SongsWrapper;

import java.util.List;

public abstract class SongsWrapperAdapter<T extends SongsWrapper> extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;

    private List<T> mContent;
    private SongSelector mSongSelector;

    public SongsWrapperAdapter(Context context, List<T> content) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContent = content;
    }

    public void setSongSelector(SongSelector selector) {

        mSongSelector = selector;
    }

    protected SongSelector getSongSelector() {

        return mSongSelector;
    }

    public void setContent(List<T> content) {

        mContent = content;
        notifyDataSetChanged();
    }

    protected LayoutInflater getInflater() {

        return mInflater;
    }

    protected List<T> getContent() {

        return mContent;
    }

    /*************************************************************************
     * getters
     *************************************************************************/

    @Override
    public int getGroupCount() {

        return mContent != null ? mContent.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // With two groups of 3 and 5 songs, getChildrenCount(1) is 5 and getChildrenCount(2) is 0.
        return (mContent != null && groupPosition < mContent.size()) ? mContent.get(groupPosition).getSongs().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {

        return (mContent != null && groupPosition < mContent.size()) ? mContent.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {

        // Both positions are range-checked against the end; a position past either end yields
        // null.
        return (mContent != null && groupPosition < mContent.size() && childPosition < mContent.get(groupPosition).getSongs()
                .size()) ? mContent.get(groupPosition).getSongs().get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {

        // Group ids come from the wrapper's getId, or -1 when the position is out of range.
        return (mContent != null && groupPosition < mContent.size()) ? mContent.get(groupPosition).getId() : -1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {

        // Child ids are the songs' ids, so the same song in two groups shares one id.
        return (mContent != null && groupPosition < mContent.size() && childPosition < mContent.get(groupPosition).getSongs()
                .size()) ? mContent.get(groupPosition).getSongs().get(childPosition).getId() : -1;
    }

    @Override
    public boolean hasStableIds() {

        // Stable ids tell the list that an id keeps naming the same item across setContent calls.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        // Every song row can be selected, which is what lets child clicks reach the fragments'
        // listeners.
        return true;
    }
}
