/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), a map renderer that
 * comes with Google Play services and is served by no Maven registry.
 * A plain renderer in place of map tiles: a sea-coloured plane in Web Mercator projection with a
 * 10-degree graticule, the markers (their icon, or a plain pin) anchored at their bottom middle,
 * the my-location dot, and the open info window above its marker. A tap hits the info window,
 * then the topmost marker, else the map; a long press and a drag (which pans) act on the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Draws a GoogleMap's camera view and feeds its gestures back to that map: the map calls
 * mapChanged after each change, which swaps the info window child and requests layout and a
 * redraw, while toScreen and fromScreen convert points through the camera target and zoom, at 256
 * dp across the whole world at zoom 0.
 */
final class MapRendererView extends FrameLayout {
	private static final int TILE_SIZE = 256;
	private static final int SEA_COLOR = 0xFFAAD3DF;
	private static final int GRID_COLOR = 0xFF8FBCC8;
	private static final int PIN_COLOR = 0xFFE53935;
	private static final int MY_LOCATION_COLOR = 0xFF1E88E5;

	private final GoogleMap mMap;
	private final float mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector mGestureDetector;
	private View mInfoWindow;
	private Marker mInfoWindowMarker;

	MapRendererView(Context context, GoogleMap map) {
		super(context);
		mMap = map;
		mDensity = context.getResources().getDisplayMetrics().density;
		setWillNotDraw(false);
		setBackgroundColor(SEA_COLOR);
		// Only taps, long presses and one-finger drags are recognized here; the Google Maps view
		// also zooms by pinch and double tap by default, which this stub does not.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				tap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				mMap.mapLongPressed(fromScreen(e.getX(), e.getY()));
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				LatLng target = fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
				mMap.moveCamera(new CameraUpdate(target, mMap.getCameraPosition().zoom));
				return true;
			}
		});
	}

	/**
	 * Called by the map after each change: opens or closes the info window view and redraws.
	 */
	void mapChanged() {
		Marker marker = mMap.getInfoWindowMarker();
		if (marker != mInfoWindowMarker) {
			if (mInfoWindow != null) {
				removeView(mInfoWindow);
				mInfoWindow = null;
			}
			mInfoWindowMarker = marker;
			if (marker != null) {
				mInfoWindow = makeInfoWindow(marker);
				if (mInfoWindow.getParent() != null) {
					((ViewGroup) mInfoWindow.getParent()).removeView(mInfoWindow);
				}
				// The info window is added as a live child view, so its contents take touches and
				// redraw; Google Maps instead renders that view once as an image and reports taps
				// only through its info window click listener.
				addView(mInfoWindow, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
		}
		requestLayout();
		invalidate();
	}

	private View makeInfoWindow(Marker marker) {
		View window = mMap.makeInfoWindow(marker);
		if (window != null) {
			return window;
		}
		TextView text = new TextView(getContext());
		text.setBackgroundColor(Color.WHITE);
		text.setTextColor(Color.BLACK);
		int padding = (int) (8 * mDensity);
		text.setPadding(padding, padding, padding, padding);
		String title = marker.getTitle() == null ? "" : marker.getTitle();
		text.setText(marker.getSnippet() == null ? title : title + "\n" + marker.getSnippet());
		return text;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mInfoWindow != null && mInfoWindowMarker != null) {
			PointF point = toScreen(mInfoWindowMarker.getPosition());
			Rect marker = markerBounds(mInfoWindowMarker, point);
			int width = mInfoWindow.getMeasuredWidth();
			int height = mInfoWindow.getMeasuredHeight();
			int x = (int) point.x - width / 2;
			mInfoWindow.layout(x, marker.top - height, x + width, marker.top);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(GRID_COLOR);
		mPaint.setStrokeWidth(mDensity);
		for (int lng = -180; lng <= 180; lng += 10) {
			float x = toScreen(new LatLng(0, lng == 180 ? 179.999999 : lng)).x;
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}
		for (int lat = -80; lat <= 80; lat += 10) {
			float y = toScreen(new LatLng(lat, 0)).y;
			canvas.drawLine(0, y, getWidth(), y, mPaint);
		}

		for (Marker marker : mMap.getMarkers()) {
			if (!marker.isVisible()) {
				continue;
			}
			Rect bounds = markerBounds(marker, toScreen(marker.getPosition()));
			Drawable icon = markerIcon(marker);
			if (icon != null) {
				icon.setBounds(bounds);
				icon.draw(canvas);
			} else {
				mPaint.setColor(PIN_COLOR);
				canvas.drawLine(bounds.centerX(), bounds.bottom, bounds.centerX(), bounds.top + bounds.width() / 2f, mPaint);
				canvas.drawCircle(bounds.centerX(), bounds.top + bounds.width() / 2f, bounds.width() / 2f, mPaint);
			}
		}

		Location myLocation = mMap.getMyLocation();
		if (myLocation != null) {
			PointF point = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			mPaint.setColor(MY_LOCATION_COLOR);
			canvas.drawCircle(point.x, point.y, 6 * mDensity, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	private void tap(float x, float y) {
		if (mInfoWindow != null && x >= mInfoWindow.getLeft() && x < mInfoWindow.getRight()
				&& y >= mInfoWindow.getTop() && y < mInfoWindow.getBottom()) {
			mMap.infoWindowTapped(mInfoWindowMarker);
			return;
		}
		List<Marker> markers = mMap.getMarkers();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (marker.isVisible() && markerBounds(marker, toScreen(marker.getPosition())).contains((int) x, (int) y)) {
				mMap.markerTapped(marker);
				return;
			}
		}
		mMap.mapTapped(fromScreen(x, y));
	}

	private Drawable markerIcon(Marker marker) {
		if (marker.getIcon() == null) {
			return null;
		}
		return getContext().getResources().getDrawable(marker.getIcon().getResourceId());
	}

	/**
	 * The icon's size (a plain pin is 16 x 24 dp), its bottom middle on the marker's point.
	 */
	private Rect markerBounds(Marker marker, PointF point) {
		Drawable icon = markerIcon(marker);
		int width = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : (int) (16 * mDensity);
		int height = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : (int) (24 * mDensity);
		int left = (int) point.x - width / 2;
		return new Rect(left, (int) point.y - height, left + width, (int) point.y);
	}

	private double worldSize() {
		return TILE_SIZE * mDensity * Math.pow(2, mMap.getCameraPosition().zoom);
	}

	private static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	PointF toScreen(LatLng point) {
		LatLng center = mMap.getCameraPosition().target;
		double size = worldSize();
		float x = (float) ((worldX(point.longitude) - worldX(center.longitude)) * size + getWidth() / 2.0);
		float y = (float) ((worldY(point.latitude) - worldY(center.latitude)) * size + getHeight() / 2.0);
		return new PointF(x, y);
	}

	LatLng fromScreen(float x, float y) {
		LatLng center = mMap.getCameraPosition().target;
		double size = worldSize();
		double wx = worldX(center.longitude) + (x - getWidth() / 2.0) / size;
		double wy = worldY(center.latitude) + (y - getHeight() / 2.0) / size;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new LatLng(latitude, wx * 360.0 - 180.0);
	}
}
