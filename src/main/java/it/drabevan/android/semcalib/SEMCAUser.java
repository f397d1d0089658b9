package it.drabevan.android.semcalib;

import android.content.SharedPreferences;

import it.drabevan.android.semcalib.model.MyUser;

import java.util.UUID;

import org.json.JSONObject;

public class SEMCAUser {
	
	
	private static final String SH_PREFS_KEY = "semca_user";
	private static final String SH_PREFS_UID = "semca_user_uid";


	private static String USER_UID = null;
	private static MyUser CURRENT_PROFILE = null;
	private static SharedPreferences shPrefs;


	/**
	 * 15 minutes, i.e. 900,000 ms between background profile checks.
	 */
	private static long USER_CACHE_TIMEOUT = 15*60*1000;
	/**
	 * Starts at 0, so the first refresh after start always runs.
	 */
	private static long userCheckTs;



	/**
	 * Initialize the user profile from an open prefs instance
	 * @param prefs
	 */
	public static void initProfile(SharedPreferences prefs) {
		// prefs is needed further down, where the uid is read regardless of any stored profile.
		shPrefs = prefs;
		if (prefs != null && prefs.contains(SH_PREFS_KEY)) {
			// A stored profile that no longer validates is dropped, leaving the user logged out.
			CURRENT_PROFILE = MyUser.forgeFromJSON(prefs.getString(SH_PREFS_KEY, null));
			if (!CURRENT_PROFILE.isValid()) CURRENT_PROFILE = null;
		} else {
			CURRENT_PROFILE = null;
		}
		USER_UID = prefs.getString(SH_PREFS_UID, null);
		if (USER_UID==null) {
			// The uid is generated once and persisted, so it stays the same across launches and
			// across logins.
			USER_UID = UUID.randomUUID().toString();
			shPrefs.edit().putString(SH_PREFS_UID, USER_UID).apply();
		}
		refreshLocalProfile();
	}

	
	/**
	 * Saves the new logged (or updated) profile
	 * @param profile MyUser instance
	 */
	private static void persistProfile(MyUser profile) {
		CURRENT_PROFILE = profile;
		if (CURRENT_PROFILE != null) {
			shPrefs.edit().putString(SH_PREFS_KEY, CURRENT_PROFILE.toJsonPref()).apply();
		} else {
			shPrefs.edit().remove(SH_PREFS_KEY).apply();
		}
	}
	
	/**
	 * Refresh locally saved MyUserProfile
	 */
	public static void refreshLocalProfile() {
		if (CURRENT_PROFILE != null && userCheckTs < System.currentTimeMillis() - USER_CACHE_TIMEOUT) {
			doRefreshLocalProfile();
		}
	}

	private static void doRefreshLocalProfile() {
		// The check is a network call, so it runs off the calling thread.
		new Thread(() -> {
			final MyUser res = SEMCAInterface.postLoginUser_Check(
					CURRENT_PROFILE.getId(),
					CURRENT_PROFILE.getToken()
			);
			if (shPrefs != null) {
				if (res != null) {
					userCheckTs = System.currentTimeMillis();
					// The server answered but rejected the stored profile, so the local session is
					// ended.
					if (res.isValid()) {
						persistProfile(res);
					} else {
						logout();
					}
				} else {
					// A failed check moves the last-check time forward by 3 minutes (15/5). From a
					// stale timestamp, several failures are needed before checks pause.
					userCheckTs += USER_CACHE_TIMEOUT/5;
				}
			}

		}).start();
	}

	
	public static boolean isLoggedIn() {
		return CURRENT_PROFILE != null;
	}

	public static MyUser getUserProfile() {
		return CURRENT_PROFILE;
	}


	/**
	 * User Login
	 * @param uid User Id
	 * @param pwd User Password
	 * @return String containing error text (or internal code) or null if no error
	 */
	public static String login(String uid, String pwd) {
		MyUser res = SEMCAInterface.postLoginUser(uid, pwd);
		if (res==null) {
			// "COMM" is the internal code for a communication failure. Other errors come from the
			// server response.
			return "COMM";
		} else if (res.isValid()) {
			persistProfile(res);
			return null;
		} else {
			return res.getError();
		}
	}
	
	/**
	 * Password Reset Action
	 * @param uid User Id
	 * @return String containing error text (or internal code) or null if no error
	 */
	public static String passwordRecovery(String uid) {
		return SEMCAInterface.postRecoveryPasswordUser(uid);
	}
	
	/**
	 * Password Change Action
	 * @param oldPW Old Password
	 * @param newPW New Password
	 * @return Outcome of the change, false if no user is logged in
	 */
	public static Boolean passwordChange(String oldPW, String newPW) {
		if (getUserProfile() == null) return false;
		return SEMCAInterface.postChangePasswordUser(CURRENT_PROFILE, newPW);
	}

	/**
	 * User Update Action
	 */
	@Deprecated
	public static Boolean update(String firstName, String lastName, String username, JSONObject extra) {
		return update(firstName, lastName, username, extra, false, false);
	}


	/**
	 * User Update Action (Supporting also Privacy Info)
	 */
	public static Boolean update(String firstName,
								 String lastName,
								 String username,
								 JSONObject extra,
								 boolean privacyOK,
	                             boolean marketingOK
	) {
		// Tri-state result: null on communication failure, false on no user or rejection, true on
		// success. extra must not be null.
		if (getUserProfile() == null) return false;
		MyUser res = SEMCAInterface.postUpdateUser(CURRENT_PROFILE,
				firstName, lastName, username, extra.toString(), privacyOK, marketingOK);
		if (res==null) {
			return null;
		} else if (res.isValid()) {
			// Marking the profile as just checked defers the next background check by the full
			// timeout.
			userCheckTs = System.currentTimeMillis();
			persistProfile(res);
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * User Registration Action
	 */
	@Deprecated
	public static String register(String email,
	                              String passwd,
	                              String firstName,
	                              String lastName,
	                              String username,
	                              JSONObject extra
	){
		return register(firstName, lastName, email, passwd, username, extra, false, false);
	}


	/**
	 * User Registration Action (Supporting also Privacy Info)
	 */
	public static String register(String firstName,
	                              String lastName,
	                              String email,
	                              String passwd,
	                              String username,
	                              JSONObject extra,
	                              boolean privacyOK,
	                              boolean marketingOK
	){
		MyUser res = SEMCAInterface.postRegisterUser(firstName, lastName, email, passwd, username,
				extra.toString(), privacyOK, marketingOK);
		if (res==null) {
			return "COMM";
		} else if (res.isValid()) {
			userCheckTs = System.currentTimeMillis();
			persistProfile(res);
			return null;
		} else {
			return res.getError();
		}
	}


	/**
	 * Refresh User Privacy Action
	 */
	public static Boolean privacyRefresh(boolean privacyOK, boolean marketingOK) {
		// Returns the server outcome as is: null on communication failure, false on refusal. On
		// success the profile is re-read and stored, unless that read fails.
		Boolean res = SEMCAInterface.postPrivacyUser(CURRENT_PROFILE, privacyOK, marketingOK);
		if (res != null && res) {
			final MyUser p = SEMCAInterface.postLoginUser_Check(
					CURRENT_PROFILE.getId(),
					CURRENT_PROFILE.getToken()
			);
			if (p != null) {
				userCheckTs = System.currentTimeMillis();
				persistProfile(p);
			}
			res = true;
		}
		return res;
	}

	
	/**
	 * Logout
	 */
	public static void logout() {
		// Only the stored profile is cleared; the device uid stays.
		persistProfile(null);
	}

	
	
}
