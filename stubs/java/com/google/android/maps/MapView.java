// Stand-in for the Google Maps v1 add-on (com.google.android.maps, not served by any registry):
// no tiles, a plain background, and a real Mercator projection that the overlays draw through.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A map with no tiles: a plain background, then the overlays in list order, then the child views,
 * each placed by its MapView.LayoutParams. The projection is Web Mercator: at zoom z the world is
 * 256 * 2^(z-1) px wide. A drag pans the map; a tap (a release without much movement) goes to the
 * overlays, topmost (last) first, until one handles it. XML attributes such as android:apiKey are
 * accepted and ignored.
 */
public class MapView extends ViewGroup {

	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND_COLOR = 0xFFE5E3DF;

	private final List<Overlay> mOverlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final int mTouchSlop;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			final double world = worldSize();
			double dx = (mercatorX(in) - mercatorX(mCenter)) * world;
			// Takes the short way round the date line.
			if (dx > world / 2) dx -= world;
			else if (dx < -world / 2) dx += world;
			final double dy = (mercatorY(in) - mercatorY(mCenter)) * world;
			if (out == null) out = new Point();
			out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			final double world = worldSize();
			final double mx = mercatorX(mCenter) + (x - getWidth() / 2.0) / world;
			final double my = Math.max(0, Math.min(1, mercatorY(mCenter) + (y - getHeight() / 2.0) / world));
			double lon = mx * 360 - 180;
			lon = ((lon + 180) % 360 + 360) % 360 - 180;
			final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};

	/**
	 * Unlike the add-on, which throws when its context is not a MapActivity, this stub accepts any
	 * context.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		if (getBackground() == null)
			setBackgroundColor(BACKGROUND_COLOR);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	/** A live projection: it always uses the current centre, zoom and size. */
	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** The overlays, drawn in list order, so the last one is on top. */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	void moveTo(GeoPoint center) {
		mCenter = center;
		mapChanged();
	}

	int zoomTo(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapChanged();
		return mZoom;
	}

	private void mapChanged() {
		// Children in MODE_MAP follow their geo point.
		requestLayout();
		invalidate();
	}

	private double worldSize() {
		return 256.0 * (1 << (mZoom - 1));
	}

	/** Longitude as a fraction of the world width, 0 at 180W. */
	private static double mercatorX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180) / 360;
	}

	/** Latitude as a fraction of the world height, 0 at the top (about 85N). */
	private static double mercatorY(GeoPoint p) {
		final double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, true);
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only one-finger drags and taps are handled here: there is no pinch or double-tap zoom,
		// which the add-on's map does.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = event.getX();
				mDownY = mLastY = event.getY();
				mDragging = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop)
					mDragging = true;
				if (mDragging) {
					// The point under the finger stays under it.
					moveTo(mProjection.fromPixels(Math.round(getWidth() / 2f - (event.getX() - mLastX)),
							Math.round(getHeight() / 2f - (event.getY() - mLastY))));
					mLastX = event.getX();
					mLastY = event.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					final GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
					for (int i = mOverlays.size() - 1; i >= 0; i--)
						if (mOverlays.get(i).onTap(p, this))
							break;
				}
				break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** A child is aligned on its point: in MODE_MAP the projected geo point plus (x, y), else (x, y) itself. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
				continue;
			int alignment = Gravity.TOP | Gravity.LEFT;
			at.set(0, 0);
			if (child.getLayoutParams() instanceof LayoutParams) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.mode == LayoutParams.MODE_MAP && lp.point != null)
					mProjection.toPixels(lp.point, at);
				at.offset(lp.x, lp.y);
				alignment = lp.alignment;
			}
			final int w = child.getMeasuredWidth();
			final int h = child.getMeasuredHeight();
			switch (alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
				case Gravity.CENTER_HORIZONTAL: at.x -= w / 2; break;
				case Gravity.RIGHT: at.x -= w; break;
			}
			switch (alignment & Gravity.VERTICAL_GRAVITY_MASK) {
				case Gravity.CENTER_VERTICAL: at.y -= h / 2; break;
				case Gravity.BOTTOM: at.y -= h; break;
			}
			child.layout(at.x, at.y, at.x + w, at.y + h);
		}
	}

	/** Places a child view relative to a geo point (MODE_MAP) or to the view's own pixels (MODE_VIEW). */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		/** The child's bottom centre sits on the point. */
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		/** Starts in MODE_MAP: (x, y) is a pixel offset from the projected point. */
		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
