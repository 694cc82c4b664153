// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. populate() builds the items from size() and createItem(); each marker is
 * drawn with its bounds around the item's projected point, the last focused item on top.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		final int size = size();
		for (int i = 0; i < size; i++)
			mItems.add(createItem(i));
	}

	protected void setLastFocusedIndex(int i) {
		mLastFocusedIndex = i;
	}

	/** Called when the item at index is tapped; returns whether the tap was handled. */
	protected boolean onTap(int index) {
		return false;
	}

	/** Hit-tests the markers, topmost first; a hit item gets the focus and onTap(index) answers. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		final Projection proj = mapView.getProjection();
		final Point tap = proj.toPixels(p, null);
		int hit = -1;
		if (hasFocus() && hits(mLastFocusedIndex, proj, tap))
			hit = mLastFocusedIndex;
		for (int i = mItems.size() - 1; hit < 0 && i >= 0; i--)
			if (hits(i, proj, tap))
				hit = i;
		if (hit < 0)
			return false;
		mLastFocusedIndex = hit;
		mapView.invalidate();
		return onTap(hit);
	}

	/** Draws the markers in index order, the focused one last; there are no shadows. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		final Projection proj = mapView.getProjection();
		final Point at = new Point();
		for (int i = 0; i < mItems.size(); i++)
			if (i != mLastFocusedIndex)
				drawItem(canvas, proj, i, at);
		if (hasFocus())
			drawItem(canvas, proj, mLastFocusedIndex, at);
	}

	private boolean hasFocus() {
		return mLastFocusedIndex >= 0 && mLastFocusedIndex < mItems.size();
	}

	private Drawable markerOf(int i) {
		final Drawable marker = mItems.get(i).getMarker(0);
		return marker != null ? marker : mDefaultMarker;
	}

	private boolean hits(int i, Projection proj, Point tap) {
		final Drawable marker = markerOf(i);
		if (marker == null)
			return false;
		final Point at = proj.toPixels(mItems.get(i).getPoint(), null);
		return marker.getBounds().contains(tap.x - at.x, tap.y - at.y);
	}

	private void drawItem(Canvas canvas, Projection proj, int i, Point at) {
		final Drawable marker = markerOf(i);
		if (marker == null)
			return;
		proj.toPixels(mItems.get(i).getPoint(), at);
		canvas.save();
		canvas.translate(at.x, at.y);
		marker.draw(canvas);
		canvas.restore();
	}
}
