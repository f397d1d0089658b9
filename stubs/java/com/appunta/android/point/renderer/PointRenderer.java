// Stand-in for Appunta PointRenderer (com.appunta.android.point.renderer): draws one point at its screen position.
package com.appunta.android.point.renderer;

import android.graphics.Canvas;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;

public interface PointRenderer {
	void drawPoint(Point point, Canvas canvas, Orientation orientation);
}
