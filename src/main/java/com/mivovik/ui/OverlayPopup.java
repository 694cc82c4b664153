/*
 * Shows a detail popup for an alert above the zone overlay icon it belongs to. The constructor
 * inflates the layout once, keeps references to its child views, hides it and adds it to the given
 * parent. Each later updateView call fills the text, medal and visibility from an Alert, then
 * places the popup over the overlay: centred horizontally, moved back inside the screen, with its
 * arrow moved to point at the overlay's centre. Only the close button hides it again from inside;
 * showView and hideView only toggle visibility.
 */
package com.mivovik.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.models.SmartDriver;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.alerts.RealTimeAlert;
import com.mivovik.utils.DebugUtils;

import java.lang.ref.WeakReference;

public class OverlayPopup {

  /**
   * Weak reference to popup view for management
   */
  private WeakReference<View> mPopupViewReference;

  /**
   * Used for resources and the inflater; the popup is built against this context even when
   * updateView receives another one.
   */
  private Context mContext;

  private ImageView mArrowImageView;
  private ImageButton mCloseButton;
  private TextView mTitleTextView;
  private TextView mDeclaredByTextView;
  private TextView mTimeHoursTextView;
  private TextView mTimeHoursUnitTextView;
  private TextView mTimeValueTextView;
  private TextView mTimeUnitTextView;
  private TextView mConfirmationsTextView;
  private TextView mConfirmationsXTextView;
  private ImageView mTimeImageView;
  private ImageView mConfImageView;
  private ImageView mDeclarerImageView;

  public OverlayPopup(Context context, ViewGroup parentView) {
    mContext = context;
    inflateViews(parentView);
  }

  public void showView() {
    mPopupViewReference.get().setVisibility(View.VISIBLE);
  }

  public void hideView() {
    mPopupViewReference.get().setVisibility(View.GONE);
  }

  public int getWidth() {
    return getViewWidth(mPopupViewReference.get());
  }

  public int getHeight() {
    return getViewHeight(mPopupViewReference.get());
  }

  /**
   * Inflates with a null root so the view gets no parent layout params; updateView later gives it
   * RelativeLayout params, which assumes parentView is a RelativeLayout.
   */
  private void inflateViews(ViewGroup parentView) {
    /** inflate popup layout **/
    LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mPopupViewReference = new WeakReference<View>(layoutInflater.inflate(R.layout.overlay_popup, null, false));
    mPopupViewReference.get().setVisibility(View.GONE);
    /** get refs to views in popup **/
    mArrowImageView = (ImageView) mPopupViewReference.get().findViewById(R.id.arrow);
    mCloseButton = (ImageButton) mPopupViewReference.get().findViewById(R.id.close);
    mTitleTextView = (TextView) mPopupViewReference.get().findViewById(R.id.title);
    mDeclaredByTextView = (TextView) mPopupViewReference.get().findViewById(R.id.declared_by);
    mDeclarerImageView = (ImageView) mPopupViewReference.get().findViewById(R.id.declarer_quality);
    mTimeHoursTextView = (TextView) mPopupViewReference.get().findViewById(R.id.time_hours);
    mTimeHoursUnitTextView = (TextView) mPopupViewReference.get().findViewById(R.id.time_hours_unit);
    mTimeValueTextView = (TextView) mPopupViewReference.get().findViewById(R.id.time);
    mTimeUnitTextView = (TextView) mPopupViewReference.get().findViewById(R.id.time_unit);
    mConfirmationsTextView = (TextView) mPopupViewReference.get().findViewById(R.id.confirm);
    mConfirmationsXTextView = (TextView) mPopupViewReference.get().findViewById(R.id.confirm_x);
    mTimeImageView = (ImageView) mPopupViewReference.get().findViewById(R.id.time_icon);
    mConfImageView = (ImageView) mPopupViewReference.get().findViewById(R.id.confirm_icon);
    /** set listeners **/
    mCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        hideView();
      }
    });
    // Adding to the parent gives the popup view a strong holder besides the weak reference kept
    // here.
    parentView.addView(mPopupViewReference.get());
  }

  /**
   * Fills the content before measuring, because the popup's height depends on which rows are
   * visible, and the height is needed to put the popup above the overlay. The content is applied a
   * second time with the final margins.
   */
  public void updateView(Context context, ZoneOverlayView overlay, Display display) {
    if (context != null) {
      if (overlay != null) {
        if (overlay.getAlert() != null) {
          /** calculate overlay origin and width **/
          RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
          int overlayOrigX = layoutParams.leftMargin;
          int overlayOrigY = layoutParams.topMargin;
          int overlayWidth = layoutParams.width;
          /** create the popup dynamic layout params **/
          int width = context.getResources().getDimensionPixelSize(R.dimen.overlay_popup_width);
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
          updateView(overlay.getAlert(), params);
          /** calculate popup height **/
          int height = getViewHeight(mPopupViewReference.get());
          /** calculate screen width and height **/
          Point size = WikangoAndroidApp.getDisplaySize(display);
          int displayWidth = size.x;
          int displayHeight = size.y;
          /** update popup origin to be centered with overlay **/
          params.leftMargin = (overlayWidth / 2) + overlayOrigX - (width / 2);
          /** shift by 45, scaled for density, to place popup over overlay **/
          params.topMargin = overlayOrigY - height + (int) (45 / WikangoAndroidApp.getRationalIconSizeByDensity());
          params.leftMargin = validOrigin(params.leftMargin, width, displayWidth);
          params.topMargin = validOrigin(params.topMargin, height, displayHeight);
          updateView(overlay.getAlert(), params);

          // The arrow is placed at the overlay's centre measured from the popup's left edge; in
          // the example above the popup sits at 0 and the centre is at 140, so the arrow origin is
          // 140.
          int arrowOrigin = Math.abs(params.leftMargin - ((overlayWidth / 2) + overlayOrigX));
          setArrowOrigin(arrowOrigin);
        }
      }
    }
  }

  /**
   * Looks up the title by the alert's resource name as a string resource, so that name must match
   * a string in this package. Alerts that are not real-time leave every field except the title
   * null, so only the title shows.
   */
  public void updateView(Alert alert, ViewGroup.LayoutParams layoutParams) {
    int alertNameResId = mContext.getResources().getIdentifier(alert.getResourceName(),
      "string", mContext.getPackageName());
    String alertName = mContext.getString(alertNameResId);
    String declaredBy = null;
    SmartDriver.Quality declaredByQuality = SmartDriver.Quality.UNDEFINED;
    String timeHourValue = null;
    String timeMinValue = null;
    String timeHourUnit = null;
    String timeMinUnit = null;
    String confirmations = null;
    if (alert instanceof RealTimeAlert) {
      RealTimeAlert realTimeAlert = (RealTimeAlert) alert;
      declaredByQuality = realTimeAlert.getDeclaredBy().getQuality();
      declaredBy = mContext.getString(R.string.FSAlertDeclaredBy,
        realTimeAlert.getDeclaredBy().getName());
      // Splits age into hours and remaining minutes only when there is at least one hour: 135
      // gives 2 h 15 min, while 45 gives no hour value and 45 min.
      int minutes = realTimeAlert.getAgeInMinutes();
      int hours = minutes / 60;
      if (hours > 0) minutes = minutes % 60;
      timeHourValue = hours > 0 ? String.valueOf(hours) : null;
      timeMinValue = String.valueOf(minutes);
      timeHourUnit = "h";
      timeMinUnit = "min";
      confirmations = String.valueOf(realTimeAlert.getConfirmations());
      updateView(alertName, declaredBy, declaredByQuality, timeHourValue, timeMinValue,
        timeHourUnit, timeMinUnit, confirmations);
    } else {
      updateView(alertName, declaredBy, SmartDriver.Quality.UNDEFINED, timeHourValue, timeMinValue,
        timeHourUnit, timeMinUnit, confirmations);
    }
    mPopupViewReference.get().setLayoutParams(layoutParams);
  }

  /**
   * showWithValueOrHide only fills and shows views whose value is non-null, so the visibility
   * lines at the end are what hide rows whose value is null and must stay after those calls.
   */
  private void updateView(String title, String declaredBy, SmartDriver.Quality declaredByQuality,
                          String timeHourValue, String timeMinValue, String timeHourUnit,
                          String timeMinUnit, String confirmations) {

    mTitleTextView.setText(title);
    showWithValueOrHide(mDeclaredByTextView, declaredBy, declaredByQuality);
    if (mTimeHoursTextView != null && mTimeHoursUnitTextView != null) {
      if (timeHourValue != null) {
        mTimeHoursTextView.setText(timeHourValue);
        mTimeHoursTextView.setVisibility(View.VISIBLE);
        mTimeHoursUnitTextView.setVisibility(View.VISIBLE);
      } else {
        mTimeHoursTextView.setVisibility(View.GONE);
        mTimeHoursUnitTextView.setVisibility(View.GONE);
      }
    }
    showWithValueOrHide(mTimeValueTextView, timeMinValue, SmartDriver.Quality.UNDEFINED);
    showWithValueOrHide(mTimeUnitTextView, timeMinUnit, SmartDriver.Quality.UNDEFINED);
    showWithValueOrHide(mConfirmationsTextView, confirmations, SmartDriver.Quality.UNDEFINED);
    DebugUtils.log("trololo", "Declarer quality : "+declaredByQuality);
    mConfirmationsXTextView.setVisibility(confirmations != null ? View.VISIBLE : View.GONE);
    mConfirmationsTextView.setVisibility(confirmations != null ? View.VISIBLE : View.GONE);
    mConfImageView.setVisibility(confirmations != null ? View.VISIBLE : View.GONE);
    // Repeats the hour row setting from above, but also requires a unit, so a value without a unit
    // stays hidden.
    mTimeHoursTextView.setVisibility(timeHourValue != null && timeHourUnit != null ? View.VISIBLE : View.GONE);
    mTimeHoursUnitTextView.setVisibility(timeHourValue != null && timeHourUnit != null ? View.VISIBLE : View.GONE);
    mTimeValueTextView.setVisibility(timeMinValue != null && timeMinUnit != null ? View.VISIBLE : View.GONE);
    mTimeUnitTextView.setVisibility(timeMinValue != null && timeMinUnit != null ? View.VISIBLE : View.GONE);
    mTimeImageView.setVisibility(timeMinValue != null && timeMinUnit != null ? View.VISIBLE : View.GONE);
    mDeclaredByTextView.setVisibility(declaredBy != null ? View.VISIBLE : View.GONE);
    // The medal image is shown only for a known quality, whatever text the declarer row has.
    mDeclarerImageView.setVisibility(declaredByQuality != SmartDriver.Quality.UNDEFINED ? View.VISIBLE : View.GONE);
  }

  /**
   * Removes the CENTER_HORIZONTAL rule because it would override the left margin, then offsets by
   * half the arrow width so the arrow's middle lands on the origin.
   */
  private void setArrowOrigin(int origin) {
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mArrowImageView.getLayoutParams();
    layoutParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
    layoutParams.leftMargin = origin - getViewWidth(mArrowImageView) / 2;
    mArrowImageView.setLayoutParams(layoutParams);
    mArrowImageView.invalidate();
  }

  /**
   * Besides filling the view, picks the declarer's medal drawable from the quality: bronze and
   * silver get their own images, gold the plain medal, and any other defined quality the generic
   * popup icon.
   */
  private void showWithValueOrHide(TextView v, String value, SmartDriver.Quality quality) {
    if (value != null) {
      v.setText(value);
      v.setVisibility(View.VISIBLE);
      if (quality != SmartDriver.Quality.UNDEFINED) {
        int qualityResId;
        switch (quality) {
          case BRONZE:
            qualityResId = R.drawable.mode_route_board_medal_bronze;
            break;
          case SILVER:
            qualityResId = R.drawable.mode_route_board_medal_silver;
            break;
          case GOLD:
            qualityResId = R.drawable.mode_route_board_medal;
            break;
          default:
            qualityResId = R.drawable.alert_popup_icon;
            break;
        }
        if(mDeclarerImageView != null) mDeclarerImageView.setBackgroundResource(qualityResId);

      }
    }
  }

  /**
   * Keeps a span inside the screen: a negative origin becomes 0, and one that would overflow is
   * pulled back, so a 300 wide popup at 250 on a 480 wide screen moves to 180.
   */
  private int validOrigin(int origin, int size, int screenSize) {
    return origin < 0 ? 0 : origin + size > screenSize ? screenSize - size: origin;
  }

  /**
   * A view that has not been laid out yet reports 0, so it is measured without constraints to get
   * the height its content wants.
   */
  private int getViewHeight(View view) {
    int height = view.getHeight();
    if (height == 0) {
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(widthMeasureSpec, heightMeasureSpec);
      height = view.getMeasuredHeight();
    }
    return height;
  }

  /**
   * Same fallback as getViewHeight, used for the popup and for the arrow before they have been
   * laid out.
   */
  private int getViewWidth(View view) {
    int width = view.getWidth();
    if (width == 0) {
      int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(widthMeasureSpec, heightMeasureSpec);
      width = view.getMeasuredWidth();
    }
    return width;
  }

}
