/*
 * Keeps a map from position to state. A position gets a visible check box only once setChecked has
 * given it a state, and getView reads the map on every bind so recycled rows match their position.
 */
package com.mivovik.activities.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.models.SettingsRow;

/**
 * A list of titles where only the rows given a state through setChecked show a check box; the
 * others are plain rows. Rows are list_item_multichoice: a TextView android.R.id.text1 and a
 * CheckBox android.R.id.checkbox.
 */
public class SometimesCheckableCustomAdapter extends ArrayAdapter<SettingsRow> {

    private final LayoutInflater mInflater;
    /**
     * Keyed by list position. An entry is never removed, so a row stays checkable once it has been
     * set.
     */
    private final SparseBooleanArray mCheckedStates = new SparseBooleanArray();

    public SometimesCheckableCustomAdapter(Context context, SettingsRow[] rows) {
        super(context, R.layout.list_item_multichoice, rows);
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Makes the row checkable, sets its state and repaints the list.
     */
    public void setChecked(int position, boolean checked) {
        mCheckedStates.put(position, checked);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Focus and click are turned off only here, when the row is created; recycled rows
            // keep those settings.
            view = mInflater.inflate(R.layout.list_item_multichoice, parent, false);
            // The box only shows the state: taps must reach the list's item click listener.
            CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).title);

        CheckBox checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        // indexOfKey tells a row with no state from a row set to false, which get alone would both
        // report as false.
        if (mCheckedStates.indexOfKey(position) >= 0) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(mCheckedStates.get(position));
        } else {
            // Hidden on every bind, so a row reused from a checkable position shows no box.
            checkBox.setVisibility(View.GONE);
        }
        return view;
    }
}
