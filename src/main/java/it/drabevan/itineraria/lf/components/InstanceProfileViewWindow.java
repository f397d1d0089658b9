package it.drabevan.itineraria.lf.components;

import android.content.Context;

import it.drabevan.semcaskel.components.profile.ProfileViewWindow;

/** The app's ProfileViewWindow, with the skeleton's drawing. */
public class InstanceProfileViewWindow extends ProfileViewWindow {

	public InstanceProfileViewWindow(Context context) {
		super(context);
	}
}
