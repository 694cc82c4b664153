/*
 * Image button that shows an alert's icon on the zone map and stores that alert for the popup.
 * updateView sets the icon and places the button at the given origin in a RelativeLayout, using
 * one shared size. That size is computed on first use from the density ratio and cached: a ratio
 * of 1.5 gives 95 by 128.
 */
package com.mivovik.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivovik.WikangoAndroidApp;
import com.mivovik.models.alerts.Alert;

public class ZoneOverlayView extends ImageButton {

  private static Point sSize;

  public static Point size() {
    if (sSize == null) {
      double ratio = WikangoAndroidApp.getRationalIconSizeByDensity();
      sSize = new Point((int) (142.5 / ratio), (int) (192 / ratio));
    }
    return sSize;
  }

  private Alert mAlert;

  public ZoneOverlayView(Context context) {
    super(context);
    setBackgroundDrawable(null);
    setAdjustViewBounds(true);
  }

  /**
   * Only this constructor sets the alert, and getId and updateView both read it.
   */
  public ZoneOverlayView(Context context, Alert alert) {
    this(context);
    mAlert = alert;
    setIcon();
  }

  public Alert getAlert() {
    return mAlert;
  }

  /**
   * Reports the alert's identifier as the view id, so lookups by id find overlays by alert.
   */
  public int getId() {
    return mAlert.getIdentifier();
  }

  private void setIcon() {
    Drawable icon = mAlert.getIcon(getContext());
    if (icon != null) setImageDrawable(icon);
  }

  /**
   * When the alert has no icon, the view keeps its old image and layout params and is not moved.
   */
  public void updateView(Point origin) {
    Drawable icon = mAlert.getIcon(getContext());
    if (icon != null) {
      setImageDrawable(icon);
      Point size = size();
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
      params.leftMargin = origin.x;
      params.topMargin = origin.y;
      setLayoutParams(params);
    }
  }

}
