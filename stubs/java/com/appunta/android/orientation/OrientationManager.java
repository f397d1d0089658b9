// Stand-in for Appunta OrientationManager (com.appunta.android.orientation): reports the device orientation from the rotation-vector sensor.
package com.appunta.android.orientation;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationManager implements SensorEventListener {

	public enum AxisMode { MODE_COMPASS, MODE_AR }

	public interface OnOrientationChangedListener {
		void onOrientationChanged(Orientation orientation);
	}

	private final SensorManager sensorManager;
	private final AxisMode mode;
	private final OnOrientationChangedListener listener;

	public OrientationManager(Context context, AxisMode mode, OnOrientationChangedListener listener) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.mode = mode;
		this.listener = listener;
	}

	public void startSensor() {
		Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public void stopSensor() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	/** One of Surface.ROTATION_0/90/180/270. */
	public static int getPhoneRotation(Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getRotation();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] r = new float[9], remapped = new float[9], o = new float[3];
		SensorManager.getRotationMatrixFromVector(r, event.values);
		if (mode == AxisMode.MODE_AR)
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
		else
			remapped = r;
		SensorManager.getOrientation(remapped, o);
		listener.onOrientationChanged(new Orientation((float) Math.toDegrees(o[0]), (float) Math.toDegrees(o[1]), (float) Math.toDegrees(o[2])));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
