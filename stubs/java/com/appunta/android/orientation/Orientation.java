// Stand-in for Appunta Orientation (com.appunta.android.orientation): azimuth, pitch and roll in degrees.
package com.appunta.android.orientation;

public class Orientation {
	private final float azimuth, pitch, roll;

	public Orientation(float azimuth, float pitch, float roll) {
		this.azimuth = azimuth;
		this.pitch = pitch;
		this.roll = roll;
	}

	public float getAzimuth() {
		return azimuth;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}
}
