package it.drabevan.itineraria.lf.components;

import android.content.Context;

import it.drabevan.semcaskel.components.profile.ProfileViewSmall;

/** The app's ProfileViewSmall, with the skeleton's drawing. */
public class InstanceProfileViewSmall extends ProfileViewSmall {

	public InstanceProfileViewSmall(Context context) {
		super(context);
	}
}
