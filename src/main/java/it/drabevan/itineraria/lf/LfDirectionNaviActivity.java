package it.drabevan.itineraria.lf;

import it.drabevan.semcaskel.DirectionNaviActivitySkel;

/** Turn-by-turn navigator of a route. */
public class LfDirectionNaviActivity extends DirectionNaviActivitySkel {

	@Override
	public String getPrivacyPolicyURL() {
		return getString(R.string.privacy_url);
	}
}
