/*
 * Keeps a list of Alerts as map items, each drawn with the IconOverlay its alert supplies. Callers
 * add or remove alerts and then call refresh(), which makes the base ItemizedOverlay rebuild its
 * items through size() and createItem(). A tap on an item notifies the listener. It also shows a
 * popup above that item's icon and pans the map so the popup has room. The popup is created on the
 * first tap and reused afterwards.
 */
package com.mivovik.models.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.activities.fragments.map.OnOverlayTapListener;
import com.mivovik.models.alerts.Alert;
import com.mivovik.ui.OverlayPopup;

import java.util.ArrayList;

public class IconOverlayList extends ItemizedOverlay {

	private OverlayPopup mOverlayPopup;
	private OnOverlayTapListener mTapListener;

	private Context mContext;
	private MapView mMapView;
	private ArrayList<Alert> mAlerts;

	private int mBottomOffset; 
	/**
	 * Pixel lifts for the popup: LDPI -20, HDPI 10, every other density 0.
	 */
	private static final int POPUP_SMALL_BOTTOM_OFFSET = -20;
	private static final int POPUP_MEDIUM_BOTTOM_OFFSET = 0;
	private static final int POPUP_HIGH_BOTTOM_OFFSET = 10;
	
	public IconOverlayList(final Context context, final MapView mapView) {
		
		// No default marker is given, so each item has to carry its own, which IconOverlay sets.
		super(null);
		this.mContext = context;
		this.mMapView = mapView;
		
		mBottomOffset = getPopupBottomOffsetForDensity();

		mAlerts = new ArrayList<Alert>();
	}

	/**
	 * Add an alert and return true if it was added, false if it was already present
	 */
	public boolean addOverlay(Alert alert) {
		
		// Add the overlay if it hasn't been added before
		boolean result = false;
		
		// Duplicates are detected with Alert equality through a linear scan, so adding the same
		// alert twice returns false.
		if (!mAlerts.contains(alert))
			result = mAlerts.add(alert);
		
		return result;
	}

	/**
	 * Remove an alert and return true if it was removed
	 */
	public boolean removeOverlay(Alert alert) {
		return mAlerts.remove(alert);
	}

	public ArrayList<Alert> getAlerts() {
		// Returns the live list, so changes made through it skip the duplicate check and still
		// need refresh().
		return mAlerts;
	}

	/**
	 * Reset the focused item to null and recalls to populate.
	 * 
	 * So when updating the collection, colors could be refreshed
	 */
	public void refresh() {
		// Clears the last focused index before rebuilding, because the previously focused index
		// may no longer point to the same alert.
		setLastFocusedIndex(-1);
		populate();
	}

	public void setOnTapListener(OnOverlayTapListener tapListener) {
		this.mTapListener = tapListener;
	}
	
	private int getPopupBottomOffsetForDensity() {
		
		final WikangoAndroidApp.Density screenDensity = WikangoAndroidApp.getScreenDensity();
		
		int bottomOffset = 0;
		
		switch (screenDensity) {

			case LDPI:
				bottomOffset = POPUP_SMALL_BOTTOM_OFFSET;
				break;

			case HDPI: 
				bottomOffset = POPUP_HIGH_BOTTOM_OFFSET;
				break;

			default:
				bottomOffset = POPUP_MEDIUM_BOTTOM_OFFSET;
				break;
		}
		
		return bottomOffset;
	}

	@Override
	public int size() {
		return mAlerts.size();
	}

	@Override
	public boolean onTap(int index) {

		// Indexes line up with mAlerts because createItem builds item i from mAlerts.get(i).
		Alert alert = mAlerts.get(index);
		
		if (mTapListener != null) 
			mTapListener.onOverlayTap(alert);

		// init or update the popup
		boolean initialized = mOverlayPopup != null;
		if (!initialized)
			mOverlayPopup = new OverlayPopup(mContext, mMapView);

		IconOverlay alertIconOverlay = alert.getIconOverlay(mContext); 
		// Must run after the popup exists, because popupLayoutParams reads the popup's width.
		MapView.LayoutParams params = popupLayoutParams(alertIconOverlay);
		
		mOverlayPopup.updateView(alert, params);
		showPopup();
		
		Projection proj = mMapView.getProjection();
		
		Point mapCenter = proj.toPixels(alertIconOverlay.getPoint(), null);
		
		// The target pixel is moved up by the popup height minus twice the offset. For example,
		// icon at y=300, HDPI offset 10 and popup height 200 give y=120. Centring the map there
		// pushes the icon down, leaving space for the popup above it.
		mapCenter.offset(0, (2*mBottomOffset) - mOverlayPopup.getHeight());

		MapController controller = mMapView.getController();
		GeoPoint asGeoPoint = proj.fromPixels(mapCenter.x, mapCenter.y);
				
		controller.animateTo(asGeoPoint);
		
		return super.onTap(index);
	}

	@Override
	protected OverlayItem createItem(int index) {
		Alert alert = mAlerts.get(index);
		// A new overlay item is asked of the alert for each index whenever the base class
		// repopulates.
		return alert.getIconOverlay(mContext);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView,
			boolean shadow) {
		// Passes false whatever pass is requested, so markers never get a shadow.
		super.draw(canvas, mapView, false); // Ignore the "shadow"
	}
	
	public void hidePopup() {
		// Safe to call before any tap, when no popup exists yet.
		if (mOverlayPopup != null) mOverlayPopup.hideView();
	}

	private void showPopup() {
		if (mOverlayPopup != null) mOverlayPopup.showView();
	}
	
	private MapView.LayoutParams popupLayoutParams(IconOverlay item) {

		// Anchors the popup's bottom centre at the item's point, raised by the marker height plus
		// the density offset. For example, a 60px marker on HDPI gives a y offset of -70. MODE_MAP
		// keeps the popup attached to that map point while panning.
		MapView.LayoutParams params = new MapView.LayoutParams(
				mOverlayPopup.getWidth(),
				MapView.LayoutParams.WRAP_CONTENT, 
				item.getPoint(), 0,
				-item.getMarker(0).getIntrinsicHeight() - mBottomOffset,
				MapView.LayoutParams.BOTTOM_CENTER);

		params.mode = MapView.LayoutParams.MODE_MAP;
		
		return params;
	}
}
