// Stand-in for Appunta Point (com.appunta.android.point): a located point the AR views place on screen.
package com.appunta.android.point;

import android.location.Location;

import com.appunta.android.point.renderer.PointRenderer;

public interface Point {
	Location getLocation();

	PointRenderer getRenderer();

	double getDistance();

	void setDistance(double distance);

	float getX();

	float getY();

	void setX(float x);

	void setY(float y);

	boolean isSelected();

	void setSelected(boolean selected);

	boolean isHit(float x, float y);
}
