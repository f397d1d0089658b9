// Stand-in for Appunta CameraView (com.appunta.android.ui): the camera preview is a device; this is a plain black View.
package com.appunta.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class CameraView extends View {

	public CameraView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}

	public void stopCamera() {
	}
}
