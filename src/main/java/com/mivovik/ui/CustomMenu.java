/*
 * Callers set the options and items while the menu is closed, then call show with a view of the
 * target window. show inflates the layout, fills a table with one view per item and opens a new
 * PopupWindow each time. hide dismisses the popup and drops it. A tap on an item hides the menu
 * when mHideOnSelect is set, then passes the item to the listener given at construction.
 */
package com.mivovik.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivovik.R;

import java.util.ArrayList;

/**
 * The panel opened by the Menu key: a popup at the bottom of the window holding a table of items,
 * an image over a caption each, so many per row by orientation.
 *
 * The popup does not take focus, so the activity keeps receiving the Menu and Back keys and
 * closes it with hide().
 */
public class CustomMenu {

  public interface OnMenuItemSelectedListener {
    void MenuItemSelectedEvent(CustomMenuItem selection);
  }

  private final Context mContext;
  private final OnMenuItemSelectedListener mListener;
  private final LayoutInflater mLayoutInflater;

  /**
   * Replaced as a whole by setMenuItems. The list is read again on each show, so changes made to
   * it between shows are picked up.
   */
  private ArrayList<CustomMenuItem> mMenuItems = new ArrayList<CustomMenuItem>();
  private PopupWindow mPopupWindow;
  private boolean mHideOnSelect;
  /**
   * Items per row. A value of 0 or less is treated as 1 when the table is built.
   */
  private int mItemsPerLinePortrait;
  private int mItemsPerLineLandscape;

  public CustomMenu(Context context, OnMenuItemSelectedListener listener, LayoutInflater layoutInflater) {
    mContext = context;
    mListener = listener;
    mLayoutInflater = layoutInflater;
  }

  public void setHideOnSelect(boolean hideOnSelect) {
    mHideOnSelect = hideOnSelect;
  }

  public void setItemsPerLineInPortraitOrientation(int count) {
    mItemsPerLinePortrait = count;
  }

  public void setItemsPerLineInLandscapeOrientation(int count) {
    mItemsPerLineLandscape = count;
  }

  /**
   * The items are read when the menu is next shown.
   *
   * @throws Exception while the menu is showing, and the items are left as they were
   */
  public void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
    // Checked so that the table on screen keeps matching mMenuItems.
    if (isShowing()) {
      throw new Exception("Menu items cannot be changed while the menu is showing");
    }
    mMenuItems = items;
  }

  public boolean isShowing() {
    return mPopupWindow != null && mPopupWindow.isShowing();
  }

  /**
   * Builds the table for the current orientation and shows it along the bottom of the anchor's
   * window.
   */
  public void show(View anchor) {
    // A second show while open is ignored, and so is a null or empty item list, which would give
    // an empty popup.
    if (isShowing() || mMenuItems == null || mMenuItems.isEmpty()) {
      return;
    }

    View menuView = mLayoutInflater.inflate(R.layout.custom_menu, null, false);
    TableLayout table = (TableLayout) menuView.findViewById(R.id.custom_menu_table);
    fillTable(table);

    // Spans the full window width and is only as tall as its rows.
    mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
    mPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
  }

  public void hide() {
    if (mPopupWindow != null) {
      mPopupWindow.dismiss();
      // Cleared so that isShowing reports false and the next show builds a fresh popup.
      mPopupWindow = null;
    }
  }

  private void fillTable(TableLayout table) {
    boolean landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // Worked: 7 items at 3 per line give rows of 3, 3 and 1. A setting of 0 becomes 1, giving one
    // item per row.
    int itemsPerLine = Math.max(1, landscape ? mItemsPerLineLandscape : mItemsPerLinePortrait);

    table.removeAllViews();
    table.setStretchAllColumns(true);

    TableRow row = null;
    for (int i = 0, count = mMenuItems.size(); i < count; ++i) {
      // i starts at 0, so the first pass creates a row before any addView. A new row then starts
      // at every multiple of itemsPerLine.
      if (i % itemsPerLine == 0) {
        row = new TableRow(mContext);
        table.addView(row);
      }
      row.addView(createItemView(row, mMenuItems.get(i)));
    }
  }

  private View createItemView(ViewGroup row, final CustomMenuItem item) {
    // Inflated against the row so the item gets TableRow layout parameters, but not attached until
    // fillTable adds it.
    View itemView = mLayoutInflater.inflate(R.layout.custom_menu_item, row, false);
    ((ImageView) itemView.findViewById(R.id.custom_menu_item_icon)).setImageResource(item.getImageResourceId());
    ((TextView) itemView.findViewById(R.id.custom_menu_item_caption)).setText(item.getCaption());
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hidden first, so an item that closes the activity leaves no popup window behind.
        if (mHideOnSelect) {
          hide();
        }
        mListener.MenuItemSelectedEvent(item);
      }
    });
    return itemView;
  }
}
