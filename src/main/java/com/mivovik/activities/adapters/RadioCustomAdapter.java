/*
 * Marks one row of a string list as checked, keeping the checked position in the adapter and
 * applying it in getView.
 */
package com.mivovik.activities.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.mivovik.R;

/**
 * A single choice list: each entry is a CheckedTextView (android.R.id.text1 in
 * settings_list_item_single_choice), and only the selected one is checked.
 */
public class RadioCustomAdapter extends ArrayAdapter<String> {

    /**
     * -1, or any value outside the list, leaves every row unchecked.
     */
    private int mSelected;

    /**
     * @param selected the checked position, or -1 for none
     */
    public RadioCustomAdapter(Context context, String[] items, int selected) {
        super(context, R.layout.settings_list_item_single_choice, android.R.id.text1, items);
        mSelected = selected;
    }

    /**
     * Checks this position, unchecks the others and repaints the list.
     */
    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the row and sets its text from the item.
        View view = super.getView(position, convertView, parent);
        CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
        // Set on every bind, because a recycled row keeps the check state of the item it showed
        // before.
        text.setChecked(position == mSelected);
        return view;
    }
}
