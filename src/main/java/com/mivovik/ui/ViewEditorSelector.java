/*
 * Picks, from the screen's exact pixel size, an editor that resizes and moves views in the road
 * and zone fragments. Only 540x960 and 480x854 screens get changes; every other size gets the base
 * editor, whose methods do nothing. getEditor creates the editor on first use from the app's
 * stored metrics and then keeps it in the static field.
 */
package com.mivovik.ui;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.fragments.RoadFragment;
import com.mivovik.activities.fragments.ZoneFragment;

public class ViewEditorSelector {

  public static BasicViewEditor sViewEditor = null;

  public static BasicViewEditor setViewEditor(DisplayMetrics metrics) {
    // Matches width and height exactly, so the same device in the other orientation, or any other
    // size, falls through to BasicViewEditor.
    if (metrics.widthPixels == 540 && metrics.heightPixels == 960) sViewEditor = new QHDViewEditor();
    else if (metrics.widthPixels == 480 && metrics.heightPixels == 854) sViewEditor = new FWVGAViewEditor();
    else sViewEditor = new BasicViewEditor();
    return sViewEditor;
  }

  public static BasicViewEditor getEditor() {
    return sViewEditor == null ? setViewEditor(WikangoAndroidApp.sMetrics) : sViewEditor;
  }

  /**
   * Replaces the view's size with raw pixel values; these are not scaled for density.
   */
  private static void setBox(int width, int height, View v) {
    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
    layoutParams.width = width;
    layoutParams.height = height;
    v.setLayoutParams(layoutParams);
  }

  /**
   * Adds to the existing margins instead of setting them, so calling an editor twice on the same
   * views shifts them twice.
   */
  private static void moveRelativeBox(int top, int right, int bottom, int left, View v) {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
    layoutParams.topMargin += top;
    layoutParams.rightMargin += right;
    layoutParams.bottomMargin += bottom;
    layoutParams.leftMargin += left;
    v.setLayoutParams(layoutParams);
  }

  public static class BasicViewEditor {
    public void setRoadViews(RoadFragment fragment) {
    }

    public void setZoneViews(ZoneFragment fragment) {
    }
  }


  public static class FWVGAViewEditor extends BasicViewEditor {
    public FWVGAViewEditor() {
      super();
    }

    @Override
    public void setRoadViews(RoadFragment fragment) {
      super.setRoadViews(fragment);
      View rootView = fragment.getView();
      boolean isPortrait = fragment.isPortrait();
      if (isPortrait) {
        // The portrait road background is fixed at 480 by 560 pixels; in landscape only next_sd is
        // moved 25 pixels right.
        setBox(480, 560, rootView.findViewById(R.id.road_bg));
      } else {
        moveRelativeBox(0, 0, 0, 25, rootView.findViewById(R.id.next_sd));
      }
    }

    @Override
    public void setZoneViews(ZoneFragment fragment) {
      super.setZoneViews(fragment);
      View rootView = fragment.getView();
      boolean isPortrait = fragment.isPortrait();
      if (isPortrait) {
        // Sets the portrait background height to 345 pixels, written as 435 - 90.
        setBox(480, 435 - 90, rootView.findViewById(R.id.road_bg));
      }
    }
  }

  public static class QHDViewEditor extends BasicViewEditor {
    public QHDViewEditor() {
      super();
    }

    /**
     * Unlike the FWVGA editor this does not call the base method, which does nothing anyway. The
     * road background is always resized, and in landscape next_sd moves 75 pixels right and
     * next_sd_car 20 pixels left.
     */
    @Override
    public void setRoadViews(RoadFragment fragment) {
      View rootView = fragment.getView();
      boolean isPortrait = fragment.isPortrait();
      setBox(isPortrait ? 540 : 955, isPortrait ? 750 : 400, rootView.findViewById(R.id.road_bg));
      if (!isPortrait) {
        moveRelativeBox(0, 0, 0, 75, rootView.findViewById(R.id.next_sd));
        moveRelativeBox(0, 0, 0, -20, rootView.findViewById(R.id.next_sd_car));
      }
    }

    @Override
    public void setZoneViews(ZoneFragment fragment) {
      View rootView = fragment.getView();
      boolean isPortrait = fragment.isPortrait();
      setBox(isPortrait ? 540 : 920, isPortrait ? 693 : 443, rootView.findViewById(R.id.zone_waves));
      // In both orientations the zone background is sized for the screen: 540 by 450 in portrait
      // and 920 by 320 in landscape.
      setBox(!isPortrait ? 920 : 540, isPortrait ? 450 : 320, rootView.findViewById(R.id.road_bg));
    }
  }


}
