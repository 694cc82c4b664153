/*
 * Binds SettingsRow items into a row layout chosen by the caller, reusing recycled rows and
 * setting the icon and title on each bind.
 */
package com.mivovik.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.models.SettingsRow;

/**
 * Settings rows with an icon and a title. The row layout holds an ImageView R.id.icon and a
 * TextView R.id.title; the icon is hidden when the row has none (-1) or it was not found (0).
 */
public class SettingsViewAdapter extends ArrayAdapter<SettingsRow> {

    private final LayoutInflater mInflater;
    private final int mRowLayout;

    public SettingsViewAdapter(Context context, int rowLayout, SettingsRow[] rows) {
        super(context, rowLayout, rows);
        mInflater = LayoutInflater.from(context);
        mRowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Inflated against the parent for its layout params but not attached; the list adds
            // it.
            view = mInflater.inflate(mRowLayout, parent, false);
        }

        SettingsRow row = getItem(position);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        // Both values mean there is no drawable, so the icon view is removed from the layout
        // instead of being left empty.
        if (row.icon == -1 || row.icon == 0) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setImageResource(row.icon);
            // Made visible again, because a recycled row may have been hidden by an earlier row
            // without an icon.
            icon.setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.title)).setText(row.title);
        return view;
    }
}
