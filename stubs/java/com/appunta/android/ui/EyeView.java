// Stand-in for Appunta EyeView (com.appunta.android.ui): places points in a 60 x 45 degree field of view around the azimuth and pitch.
package com.appunta.android.ui;

import android.content.Context;

import com.appunta.android.point.Point;

public class EyeView extends AppuntaView {
	private static final double H_FOV = 60, V_FOV = 45;
	private int phoneRotation;

	public EyeView(Context context) {
		super(context);
	}

	public void setPhoneRotation(int phoneRotation) {
		this.phoneRotation = phoneRotation;
	}

	@Override
	protected boolean placePoint(Point point, double bearing, double distance) {
		double dh = ((bearing - azimuth()) % 360 + 540) % 360 - 180;
		if (Math.abs(dh) > H_FOV / 2)
			return false;
		double elevation = Math.toDegrees(Math.atan2(point.getLocation().getAltitude() - location.getAltitude(), Math.max(distance, 1)));
		double pitch = orientation == null ? 0 : orientation.getPitch();
		point.setX((float) (getWidth() / 2.0 + dh / H_FOV * getWidth()));
		point.setY((float) (getHeight() / 2.0 - (elevation - pitch) / V_FOV * getHeight()));
		return true;
	}
}
