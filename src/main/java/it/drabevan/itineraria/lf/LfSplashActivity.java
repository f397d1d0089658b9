/*
 * Points the shared splash at LfMainActivity as its next screen and takes the privacy policy
 * address from the app's string resources.
 */
package it.drabevan.itineraria.lf;

import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.SplashActivity;

/** The launcher: the splash that starts LfMainActivity. */
public class LfSplashActivity extends SplashActivity {

	@Override
	protected Class<? extends MainActivity> getMainActivity() {
		return LfMainActivity.class;
	}

	@Override
	public String getPrivacyPolicyURL() {
		return getString(R.string.privacy_url);
	}
}
