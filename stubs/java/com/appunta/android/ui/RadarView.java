// Stand-in for Appunta RadarView (com.appunta.android.ui): places points around the centre by bearing (relative to the azimuth) and distance / max distance.
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.appunta.android.point.Point;

public class RadarView extends AppuntaView {
	private Drawable rotableBackground;

	public RadarView(Context context) {
		super(context);
	}

	/** Drawn under the points, turned so that it points north. */
	public void setRotableBackground(int resId) {
		rotableBackground = getContext().getDrawable(resId);
		invalidate();
	}

	@Override
	protected boolean placePoint(Point point, double bearing, double distance) {
		double angle = Math.toRadians(bearing - azimuth());
		double r = Math.min(getWidth(), getHeight()) / 2.0 * distance / getMaxDistance();
		point.setX((float) (getWidth() / 2.0 + Math.sin(angle) * r));
		point.setY((float) (getHeight() / 2.0 - Math.cos(angle) * r));
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rotableBackground != null) {
			canvas.save();
			canvas.rotate(-azimuth(), getWidth() / 2f, getHeight() / 2f);
			rotableBackground.setBounds(0, 0, getWidth(), getHeight());
			rotableBackground.draw(canvas);
			canvas.restore();
		}
		super.onDraw(canvas);
	}
}
