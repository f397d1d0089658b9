package it.drabevan.itineraria.lf;

import android.content.Context;

import it.drabevan.itineraria.lf.components.InstanceProfileViewWindow;
import it.drabevan.semcaskel.CycleNaviActivitySkel;
import it.drabevan.semcaskel.components.profile.ProfileViewWindow;

/** Navigator that follows a route's track, with its altitude profile window. */
public class LfCycleNaviActivity extends CycleNaviActivitySkel {

	@Override
	protected ProfileViewWindow getProfileViewWindow(Context ctx) {
		return new InstanceProfileViewWindow(ctx);
	}
}
