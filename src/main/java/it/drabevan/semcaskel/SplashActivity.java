package it.drabevan.semcaskel;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen that keeps the user here until every permission in PERMS() is granted, then starts
 * the main activity; subclasses supply the main activity and the privacy policy URL.
 */
public abstract class SplashActivity extends Activity {

	public static final String DEEP_LINK_EXTRA_KEY = "deepLinkURI";

	/********************************************************************************/
	protected boolean prePermission = false;
	protected int PERM_REQ_CODE = 123;
	protected Thread as;

	/**
	 * The list is rebuilt on each call; at API 33 it swaps the storage permission for the
	 * notification one.
	 */
	protected String[] PERMS() {
		List<String> result = new ArrayList<String>();

		result.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		result.add(Manifest.permission.ACCESS_FINE_LOCATION);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
			result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE); // NOSONAR never used on devices above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			result.add(Manifest.permission.POST_NOTIFICATIONS); // NOSONAR never used on devices below

		return result.toArray(new String[]{});
	}

	/********************************************************************************/


	protected String deepLinkStart = null; // NOSONAR not always used


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); // start setup surface

		// Decoded before the cache check so startMain can forward the link even when the splash is
		// skipped.
		decodeDeepLink(getIntent());

		//if the Volatile Cache is already valid
		if(SEMCAVolatileCache.areMetasAvailable())
			//skip the entire splash
			startMain(); // get out
		else
			//otherwise show the splash
			setupView();  // else, go on and immediately populate the UI surface while initializing data
	}


	private void decodeDeepLink(Intent intent) {
		// Cleared first so a stale link is never forwarded.
		deepLinkStart = null;
		if(intent!=null && AppConfig.FEAT_DEEP_LINKING && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) 
			deepLinkStart = intent.getData().toString();
	}

	/********************************************************************************/

	/**
	 * Reapplies the locale and checks the permissions again on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((App)getApplication()).initLocale();

		// Every resume where all permissions are granted starts a new splash thread.
		checkPermissions();
	}

	protected void startMain() {
		Intent i = new Intent(SplashActivity.this, getMainActivity());

		if(deepLinkStart!=null) i.putExtra(DEEP_LINK_EXTRA_KEY, deepLinkStart);

		startActivity(i);
		finish();
	}

	/** 
	 * Interrupts the splash thread so the splash delay is cut short when the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (as != null) {
			as.interrupt();
		}
	}


	/********************************************************************************/
	/* SPLASH STARTS HERE 																				*/
	/********************************************************************************/


	/** 
	 * Runs on the splash thread: initializes the app now that permissions are granted
	 * and loads the app metas.
	 */
	protected void initBackground() {
		// Exceptions are printed and swallowed so the splash thread still reaches startMain when
		// initialization or the metas download fails.
		try{
			((App)getApplication()).initWithPermission();
			loadForcedAppMetas();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 
	 * Tries up to three times to retrieve the app metas until they are available
	 * in the VolatileCache.
	 */
	protected void loadForcedAppMetas () {
		// download app metas and wait until they are loaded.
		short i = 0;
		// At most three calls to getOrRetrieveAppMetas; it stops early once metas are available,
		// and it may also finish without them.
		while(!SEMCAVolatileCache.areMetasAvailable() && i < 3){
			SEMCAVolatileCache.getOrRetrieveAppMetas();
			i++;
		}
	}

	/********************************************************************************/
	/* PERMISSIONS STARTS HERE 																				*/
	/********************************************************************************/

	/** Finishes with a message if any requested permission was denied, otherwise leaves the check to the following onResume. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==PERM_REQ_CODE){
			for(int grant : grantResults){
				if(grant != PackageManager.PERMISSION_GRANTED){
					Toast.makeText(this, R.string.app_permission, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			// All granted: the onResume that follows the request checks again and starts the splash.
		} else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** Shows a pre-message (with a privacy policy button when the background navigator is enabled)
	 * before requesting the missing permissions; once all are granted, starts the splash thread. */
	protected void checkPermissions() {
		boolean hadAtLeastOneDenied = false;
		for(String p : PERMS())
			if(ContextCompat.checkSelfPermission(this,p)!=PackageManager.PERMISSION_GRANTED)
				hadAtLeastOneDenied = true;

		if(hadAtLeastOneDenied) {
			// The two branches differ only in the neutral privacy policy button.
			if(!AppConfig.FEAT_NAVIGATOR_BACKGROUND) {

				// The pre-message appears once per activity instance; after that any call with
				// permissions still missing goes straight to the system request.
				if(!prePermission) {
					//Display Pre-Message
					new AlertDialog.Builder(this)
					.setMessage(R.string.permission_premessage)
					.setPositiveButton(R.string.next, (dialog, which) -> {
						// Re-enters with prePermission already true, so this call requests the
						// permissions.
						checkPermissions();
					}).create().show();

					prePermission = true;
				} else
					//In case no permission granted display Popup
					ActivityCompat.requestPermissions(this, PERMS(), PERM_REQ_CODE);

			} else {

				if(!prePermission) {
					//Display Pre-Message
					new AlertDialog.Builder(this)
					.setMessage(R.string.permission_premessage)
					.setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> {
						IntentHelper.openWeb(this, getPrivacyPolicyURL());
					})
					.setPositiveButton(R.string.next, (dialog, which) -> {
						checkPermissions();
					}).create().show();

					prePermission = true;
				} else
					//In case no permission granted display Popup
					ActivityCompat.requestPermissions(this, PERMS(), PERM_REQ_CODE);
			}
		} else {
			//On Permission granted

			onPreSetup();

			// --- run initialization and the splash delay off the UI thread ---
			as = new Thread(() -> {
				initBackground(); // Initialize in the background
				// An interrupt from onPause lands in this catch, so the delay is cut short but
				// startMain still runs.
				try {Thread.sleep(AppConfig.SPLASH_DELAY, 0);} catch (Exception ignored) { } //keep the splash visible for SPLASH_DELAY milliseconds
				// startActivity and finish go through the UI thread, not the splash thread.
				runOnUiThread(() -> startMain()); // let's move on
			});
			as.start();
		}	
	}

	/**
	 * Hook run on the UI thread just before the splash thread starts; it does nothing by default.
	 */
	protected void onPreSetup() {
		return;
	}

	/********************************************************************************/
	/* ---------------------------- BASIC CONFIG ---------------------------------- */
	/********************************************************************************/

	// Should return the primary activity to start into.
	protected abstract Class<? extends MainActivity> getMainActivity();

	// Should return the privacy policies website URL.
	public abstract String getPrivacyPolicyURL();


	/**
	 * Default is R.layout.splash_main.
	 */
	protected void setupView() {
		// Only called when the metas were not already cached.
		setContentView(R.layout.splash_main);
	}

}
