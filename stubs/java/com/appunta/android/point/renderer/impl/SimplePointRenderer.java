// Stand-in for Appunta SimplePointRenderer (com.appunta.android.point.renderer.impl): a small dot.
package com.appunta.android.point.renderer.impl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.appunta.android.orientation.Orientation;
import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;

public class SimplePointRenderer implements PointRenderer {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SimplePointRenderer() {
		paint.setColor(Color.WHITE);
	}

	@Override
	public void drawPoint(Point point, Canvas canvas, Orientation orientation) {
		canvas.drawCircle(point.getX(), point.getY(), 5, paint);
	}
}
