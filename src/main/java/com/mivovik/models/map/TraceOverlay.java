/*
 * Draws an alert's points as a translucent polyline in the order given by its sorted point keys,
 * coloured to match the alert. An arrow at the last point is rotated to the final heading. The
 * constructor does the work that does not change between frames: it converts points to GeoPoints,
 * builds the paints, scales the arrow and computes the cosine and sine of the arrow bearing. draw
 * only projects points to pixels and paints them. Taps are never consumed.
 */
package com.mivovik.models.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.mivovik.R;
import com.mivovik.WikangoAndroidApp;
import com.mivovik.models.alerts.Alert;
import com.mivovik.models.points.AlertPoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TraceOverlay extends Overlay {

	/**
	 * The first point is drawn this many pixels higher than its projected position.
	 */
	private final static int FIRST_POINT_BOTTOM_OFFSET = 6;
	/**
	 * Divisor for the arrow bitmap, e.g. a 60px arrow becomes 40px.
	 */
	private final static double ARROW_RATIO = 1.5;

	private List<GeoPoint> mPoints;

	private Paint mPathPaint;


	private Bitmap mArrowBitmap;
	private Paint mArrowPaint;
	
	private final float mArrowDegreesBearing;
	
	private final int mArrowLeftOffset;
	private final int mArrowTopOffset;
	
	private final double mArrowCosBearing;
	private final double mArrowSinBearing;
	
	public TraceOverlay(Context context, Alert alert) {

		Map<Integer, AlertPoint> mapPoints = alert.getPoints();
		List<Integer> keyPoints = alert.getSortedPointKeys();

		List<Location> locations = new ArrayList<Location>(mapPoints.size());

		mPoints = new ArrayList<GeoPoint>(mapPoints.size());
		
		// Each sorted key is looked up in the point map, so the key list and the map must agree.
		for (Integer key: keyPoints) {

			AlertPoint point = mapPoints.get(key);
			Location location = point.getLocation();

			locations.add(location);

			mPoints.add(new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6)));
		}

		final WikangoAndroidApp.Density screenDensity = WikangoAndroidApp.getScreenDensity();

		float lineWidth = 4;

		// Stroke width is 8 for XHDPI and HDPI, 3 for LDPI and 5 otherwise, so the initial 4 is
		// always replaced.
		switch (screenDensity) {

		case XHDPI: 
			lineWidth = 8;
			break;

		case HDPI: 
			lineWidth = 8;
			break;

		case LDPI:
			lineWidth = 3;
			break;

		default:
			lineWidth = 5;
			break;
		}

		mPathPaint = new Paint();
		mPathPaint.setStrokeWidth(lineWidth);

		int arrowResourceId;
		
		switch (alert.getColor()) {
			
		case Red:
			// Alpha 178 out of 255 makes the trace about 70% opaque.
			mPathPaint.setARGB(178, 255, 0, 0);
			arrowResourceId = R.drawable.mode_map_arrow_red;
			break;	
			
		case Blue:
			mPathPaint.setARGB(178, 36, 115, 214);
			arrowResourceId = R.drawable.mode_map_arrow_blue;
			break;
			
		// Any colour other than Red or Blue gets the orange trace and arrow.
		default:
			mPathPaint.setARGB(178, 248, 137, 2);
			arrowResourceId =  R.drawable.mode_map_arrow_orange;
			break;
		}

		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setAntiAlias(true);

		mArrowPaint = new Paint();
		
		Bitmap tmpArrowBitmap = BitmapFactory.decodeResource(context.getResources(), arrowResourceId);
		mArrowBitmap =  Bitmap.createScaledBitmap(tmpArrowBitmap, 
				(int)(tmpArrowBitmap.getWidth()/ARROW_RATIO), 
				(int)(tmpArrowBitmap.getHeight()/ARROW_RATIO), 
				false);
		
		// Negative half-size offsets centre the arrow on the last point.
		mArrowLeftOffset = - mArrowBitmap.getWidth() / 2;
		mArrowTopOffset = - mArrowBitmap.getHeight() / 2;
		
		// bearing of the arrow drawn at the end of the trace
		
		final int pointsCount = mPoints.size();
		
		// With one point, the arrow takes that fix's own bearing. With two or more, it takes the
		// bearing from the second-last point to the last one. An alert with no points makes
		// get(-1) throw.
		if (pointsCount < 2)
			mArrowDegreesBearing = locations.get(pointsCount - 1).getBearing();
		else 
			mArrowDegreesBearing = locations.get(pointsCount - 2).bearingTo(locations.get(pointsCount - 1));
		
		// Cosine and sine are computed once here, since the bearing is fixed for the life of the
		// overlay.
		final double arrowRadiansBearing = Math.toRadians(mArrowDegreesBearing);
		
		mArrowCosBearing = Math.cos(arrowRadiansBearing);
		mArrowSinBearing = Math.sin(arrowRadiansBearing);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		Projection proj = mapView.getProjection();

		// The path is rebuilt on every draw because pixel positions change with pan and zoom.
		Path path = new Path();

		Iterator<GeoPoint> pathIterator = mPoints.iterator();

		if (pathIterator.hasNext()) {

			Point firstPoint = proj.toPixels(pathIterator.next(), null);
			// Only the first point is lifted; later points use their projected pixels unchanged.
			firstPoint.y -= FIRST_POINT_BOTTOM_OFFSET;
			path.moveTo(firstPoint.x, firstPoint.y);
		
			// last point of the trace, where the arrow is drawn
			Point lastPoint = firstPoint;
			
			// lastPoint stays at the lifted first point when the trace has a single point.
			while (pathIterator.hasNext()) {
				
				lastPoint = proj.toPixels(pathIterator.next(), null);
				path.lineTo(lastPoint.x, lastPoint.y);
			}
	
			canvas.drawPath(path, mPathPaint);
			
			// position in the rotated canvas coordinates
			final int x = (int) (lastPoint.x * mArrowCosBearing + lastPoint.y * mArrowSinBearing);
			// Together with x, this inverse rotation puts the arrow back on lastPoint once the
			// canvas is rotated by the bearing.
			final int y = (int) (lastPoint.y * mArrowCosBearing - lastPoint.x * mArrowSinBearing);
	
			// save/restore keeps the rotation from reaching later drawing.
			canvas.save();
			canvas.rotate(mArrowDegreesBearing);
			canvas.drawBitmap(mArrowBitmap, mArrowLeftOffset + x, mArrowTopOffset + y, mArrowPaint);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Returning false lets other overlays handle the tap.
		return false;
	}
}
