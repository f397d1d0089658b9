package it.drabevan.itineraria.lf.components;

import android.content.Context;

import it.drabevan.semcaskel.components.profile.ProfileView;

/** The app's ProfileView, with the skeleton's drawing. */
public class InstanceProfileView extends ProfileView {

	public InstanceProfileView(Context context) {
		super(context);
	}
}
