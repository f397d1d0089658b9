// Stand-in for Appunta AppuntaView (com.appunta.android.ui): a View that places points by distance and bearing from the location and calls OnPointPressedListener for a touched point.
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AppuntaView extends View {

	public interface OnPointPressedListener {
		void onPointPressed(Point point);
	}

	private List<? extends Point> points = Collections.emptyList();
	private final List<Point> drawn = new ArrayList<>();
	private double maxDistance = 1000;
	private OnPointPressedListener onPointPressedListener;
	protected Location location;
	protected Orientation orientation;

	public AppuntaView(Context context) {
		super(context);
	}

	public void setPoints(List<? extends Point> points) {
		this.points = points;
		invalidate();
	}

	public double getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(double maxDistance) {
		this.maxDistance = maxDistance;
	}

	public void setLocation(Location location) {
		this.location = location;
		invalidate();
	}

	public void setPosition(Location location) {
		setLocation(location);
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		invalidate();
	}

	public void setOnPointPressedListener(OnPointPressedListener listener) {
		this.onPointPressedListener = listener;
	}

	public void startView() {
		invalidate();
	}

	public void stopView() {
	}

	protected float azimuth() {
		return orientation == null ? 0 : orientation.getAzimuth();
	}

	/** Sets the point's screen x,y; false when it falls outside this view. */
	protected abstract boolean placePoint(Point point, double bearing, double distance);

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawn.clear();
		if (location == null)
			return;
		synchronized (points) {
			for (Point p : points) {
				double distance = location.distanceTo(p.getLocation());
				if (p.getDistance() != distance)
					p.setDistance(distance);
				if (distance > maxDistance || !placePoint(p, location.bearingTo(p.getLocation()), distance))
					continue;
				if (p.getRenderer() != null)
					p.getRenderer().drawPoint(p, canvas, orientation);
				drawn.add(p);
			}
		}
	}

	/** A lifted finger over a drawn point (the last drawn on top) presses it. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && onPointPressedListener != null) {
			for (int i = drawn.size() - 1; i >= 0; i--)
				if (drawn.get(i).isHit(event.getX(), event.getY())) {
					onPointPressedListener.onPointPressed(drawn.get(i));
					break;
				}
		}
		return true;
	}
}
