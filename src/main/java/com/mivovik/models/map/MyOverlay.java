/*
 * Replaces the default my-location marker with an arrow bitmap, scaled by screen density and
 * rotated to the heading of the latest fix. onLocationChanged stores the bearing in mBearing and
 * drawMyLocation reads it back. It can also pan the map to each new fix when moveToLocation is on.
 * Taps are never consumed.
 */
package com.mivovik.models.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;

public class MyOverlay extends MyLocationOverlay{
		
	private Bitmap mArrowBitmap;
	private float mBearing;	
	private boolean mMoveToLocation;
	private MapView mMapView;
	private Paint mArrowPaint;
	
	private final int mArrowLeftOffset;
	private final int mArrowTopOffset;
	
	public MyOverlay(Context context, MapView mapView) {
		// Map following is off unless turned on.
		this(context, mapView, false);
	}

	public MyOverlay(Context context, MapView mapView, boolean moveToLocation) {
		super(context, mapView);
		this.mMapView = mapView;
		
		mMoveToLocation = moveToLocation;
		
		Bitmap tmpArrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mode_map_arrow);
		float ratio = 1.8f;
		
		WikangoAndroidApp.Density dpi = WikangoAndroidApp.getScreenDensity();
		
		// Shrink ratio is 2.0 for LDPI and XHDPI and 1.8 otherwise. For example, a 90px arrow
		// becomes 45px or 50px.
		switch (dpi) {
			case LDPI:
				ratio = 2.0f;
				break;
			case HDPI:
				ratio = 1.8f;
				break;
			case XHDPI:
				ratio = 2.0f;
				break;
			default:
				ratio = 1.8f;
				break;
		}
		
		mArrowBitmap = Bitmap.createScaledBitmap(tmpArrowBitmap, (int)(tmpArrowBitmap.getWidth()/ratio), (int)(tmpArrowBitmap.getHeight()/ratio), false);
		
		mArrowPaint = new Paint();
		
		// Negative half-size offsets centre the arrow on the location pixel.
		mArrowLeftOffset = -mArrowBitmap.getWidth() / 2;
		mArrowTopOffset = -mArrowBitmap.getHeight() / 2;
	}
	
	public void setMoveToLocation(boolean activate){
		this.mMoveToLocation = activate;
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
	
		if (mArrowBitmap != null) {
			
			Point curLoc = mapView.getProjection().toPixels(myLocation, null);
			
			// Canvas.rotate turns around the origin, so the point is put through the inverse
			// rotation first. For bearing 90, (x, y) becomes (y, -x), which the 90° canvas
			// rotation carries back to (x, y).
			double cosRotation = Math.cos(Math.toRadians(mBearing));
			double sinRotation = Math.sin(Math.toRadians(mBearing));
	
			// position in the rotated canvas coordinates
			int x = (int) (curLoc.x * cosRotation + curLoc.y * sinRotation);
			int y = (int) (curLoc.y * cosRotation - curLoc.x * sinRotation);
	
			// save/restore keeps the rotation from reaching anything drawn later on this canvas.
			canvas.save();
			canvas.rotate(mBearing);
			canvas.drawBitmap(mArrowBitmap, mArrowLeftOffset + x, mArrowTopOffset + y, mArrowPaint);
			canvas.restore();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		
		super.onLocationChanged(location);
		
		// Location.getBearing gives 0 when the fix has no bearing, so the arrow then points up.
		mBearing = location.getBearing();
		
		if (mMoveToLocation) {
			
			GeoPoint geoPoint = null;
			
			// Prefers the overlay's own location and falls back to converting this fix into
			// microdegrees.
			if (getMyLocation() == null) 
				geoPoint = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
			else
				geoPoint = getMyLocation();
			
			final MapController mapController = mMapView.getController();
			mapController.animateTo(geoPoint);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Returning false lets other overlays handle the tap.
		return false;
	}
}
