/*
 * Account tests that drive the main activity's user screens from the drawer entry mnUser:
 * register, profile, update, password change, delete request, logout and login, plus the toasts of
 * refused forms and the session check at application start. No step touches a screen before
 * awaitForm, awaitFragment or expect has seen it appear. Addresses and nicknames built from
 * System.nanoTime in base 36 keep each run's accounts new. newUser registers without the UI, and
 * restartWith stores a session and reruns the application's onCreate.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.model.MyUser;
import it.drabevan.itineraria.lf.fragments.ReleasePagerFragment;
import it.drabevan.itineraria.lf.fragments.user.UserLoginFragment;
import it.drabevan.itineraria.lf.fragments.user.UserPassChangeFragment;
import it.drabevan.itineraria.lf.fragments.user.UserProfileFragment;
import it.drabevan.itineraria.lf.fragments.user.UserRegisterFragment;
import it.drabevan.itineraria.lf.fragments.user.UserUpdateFragment;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;

/** Job 16: the user account, from the drawer's user entry, against the server stand-in. */
public class UserAccountTest extends AppTestBase {

	@Test
	public void registerUpdateChangePasswordLogoutAndLoginAgain() {
		// Push is on with an app id so the UserID tag follows login and logout; the finally block
		// turns it off again and clears the tags for later tests.
		AppConfig.FEAT_PUSH = true;
		AppConfig.ONESIGNAL_APP_ID = "test-app";
		try {
			LfMainActivity main = launch(null);
			click(main.findViewById(R.id.mnUser));
			click(awaitForm(main, UserLoginFragment.class).findViewById(R.id.btRegister));
			View v = awaitForm(main, UserRegisterFragment.class);
			// One base-36 nanoTime string makes both address and nickname new, avoiding the
			// duplicate refusals.
			String s = Long.toString(System.nanoTime(), 36), email = s + "@example.org";
			fill(v, R.id.edFirstname, "Lia", R.id.edLastname, "Neri", R.id.edNickname, "n" + s, R.id.edUsername, email,
					R.id.edPassword, "secret1", R.id.edConfirmPassword, "secret1");
			((Spinner) v.findViewById(R.id.ddlSelect)).setSelection(1);
			((CheckBox) v.findViewById(R.id.chkCheck)).setChecked(true);
			((CheckBox) v.findViewById(R.id.chkPrivacyReq)).setChecked(true);
			click(v.findViewById(R.id.btRegister));
			v = awaitFragment(main, UserProfileFragment.class).getView();
			MyUser u = SEMCAUser.getUserProfile();
			// Spinner position 1 is read back as country DE, and chkCheck as the newsletter flag
			// of the profile JSON.
			assertEquals("DE", u.getProfile().optString("country"));
			assertTrue(u.getProfile().optBoolean("newsletter") && u.isPrivacyValid());
			assertEquals("Lia Neri", text(v, R.id.txtName));
			assertEquals(email, text(v, R.id.txtUsername));
			// Registration alone logs the user in and tags the new id.
			assertEquals(u.getId(), OneSignal.getTags().get("UserID"));

			click(v.findViewById(R.id.btUpdate));
			v = awaitFragment(main, UserUpdateFragment.class).getView();
			fill(v, R.id.edFirstname, "Lucia");
			((CheckBox) v.findViewById(R.id.chkPrivacyReq)).setChecked(true);
			click(v.findViewById(R.id.btUpdate));
			// The wait includes the shown name, so a profile view still showing the old one does
			// not end it.
			await(() -> current(main) instanceof UserProfileFragment && current(main).getView() != null
					&& "Lucia Neri".equals(text(current(main).getView(), R.id.txtName)));

			click(current(main).getView().findViewById(R.id.btPasswordChange));
			v = awaitFragment(main, UserPassChangeFragment.class).getView();
			fill(v, R.id.edCurrentPassword, "secret1", R.id.edPassword, "secret2", R.id.edConfirmPassword, "secret2");
			click(v.findViewById(R.id.btUpdate));
			v = awaitFragment(main, UserProfileFragment.class).getView();

			click(v.findViewById(R.id.btDeleteProfile));
			// The confirmed request is expected to open a mail rather than change screens, so v
			// still holds the profile view used for logout below.
			click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
			Intent mail = shadowOf(main).getNextStartedActivity();
			assertEquals(Intent.ACTION_SENDTO, mail.getAction());
			assertEquals("support@cycling-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

			click(v.findViewById(R.id.btLogout));
			// Logout lands on the release pager and removes both the session and the UserID tag.
			awaitFragment(main, ReleasePagerFragment.class);
			assertFalse(SEMCAUser.isLoggedIn() || OneSignal.getTags().containsKey("UserID"));

			click(main.findViewById(R.id.mnUser));
			v = awaitForm(main, UserLoginFragment.class);
			fill(v, R.id.edUsername, email, R.id.edPassword, "secret2");
			click(v.findViewById(R.id.btLogin));
			// Logging in with the new password shows the name saved by the update and puts back
			// the tag with the same id.
			assertEquals("Lucia Neri", text(awaitFragment(main, UserProfileFragment.class).getView(), R.id.txtName));
			assertEquals(u.getId(), OneSignal.getTags().get("UserID"));
		} finally {
			AppConfig.FEAT_PUSH = false;
			AppConfig.ONESIGNAL_APP_ID = "";
			OneSignal.getTags().clear();
		}
	}

	@Test
	public void registerShowsTheMessageOfEachRefusedField() {
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnUser));
		click(awaitForm(main, UserLoginFragment.class).findViewById(R.id.btRegister));
		View v = awaitForm(main, UserRegisterFragment.class), bt = v.findViewById(R.id.btRegister);
		String s = Long.toString(System.nanoTime(), 36);
		// Username is left empty and the confirmation differs; each later step fixes only the
		// field just reported, so the toasts trace the form's order of checks: username,
		// confirmation, privacy, e-mail format, length, then the duplicate address.
		fill(v, R.id.edFirstname, "Ugo", R.id.edLastname, "Bo", R.id.edNickname, "n" + s,
				R.id.edPassword, "secret1", R.id.edConfirmPassword, "secret9");
		expect(bt, R.string.user_register_nick_required);
		fill(v, R.id.edUsername, "no-mail");
		expect(bt, R.string.confirm_password_error);
		fill(v, R.id.edConfirmPassword, "secret1");
		expect(bt, R.string.privacy_req_error);
		((CheckBox) v.findViewById(R.id.chkPrivacyReq)).setChecked(true);
		expect(bt, R.string.user_register_invalid_email);
		fill(v, R.id.edUsername, s + "@example.org", R.id.edPassword, "abc", R.id.edConfirmPassword, "abc");
		// abc with a matching confirmation passes the checks before it and fails only on length.
		expect(bt, str(R.string.password_lenght_error, "6"));
		fill(v, R.id.edUsername, "mario.rossi@example.com", R.id.edPassword, "secret1", R.id.edConfirmPassword, "secret1");
		// An address that already has an account passes every local check and is refused as a
		// duplicate.
		expect(bt, R.string.user_register_duplicate_email);
		assertFalse(SEMCAUser.isLoggedIn());
	}

	@Test
	public void loginRefusesAWrongPasswordAndRecoveryAnUnknownEmail() {
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnUser));
		View v = awaitForm(main, UserLoginFragment.class);
		fill(v, R.id.edUsername, "mario.rossi@example.com", R.id.edPassword, "wrong-one");
		expect(v.findViewById(R.id.btLogin), R.string.login_failed);
		assertFalse(SEMCAUser.isLoggedIn());
		// Recovery on that same known address reports done; the unknown one after it reports
		// unknown, and the login form stays current.
		expect(v.findViewById(R.id.btPasswordRecovery), R.string.password_recovery_done);
		fill(v, R.id.edUsername, "nobody" + System.nanoTime() + "@example.org");
		expect(v.findViewById(R.id.btPasswordRecovery), R.string.password_recovery_unknown);
		assertTrue(current(main) instanceof UserLoginFragment);
	}

	@Test
	public void theStoredSessionIsCheckedAtTheNextStart() throws Exception {
		String email = newUser(true);
		MyUser u = SEMCAInterface.postLoginUser(email, "secret1");
		// A session with a bad token: the start check must drop it and remove the stored
		// semca_user preference.
		restartWith(new MyUser(u.getId(), "expired", "Ada", "Bo", email, u.getNick(), "{}", true));
		await(() -> !SEMCAUser.isLoggedIn() && !App.shPrefs.contains("semca_user"));
		// The real token with stale names: the check must keep the session and replace the names
		// with the server's.
		restartWith(new MyUser(u.getId(), u.getToken(), "Old", "Name", email, u.getNick(), "{}", true));
		await(() -> "Ada".equals(SEMCAUser.getUserProfile().getFirstName()));
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnUser));
		assertEquals("Ada Bo", text(awaitFragment(main, UserProfileFragment.class).getView(), R.id.txtName));
	}

	@Test
	public void aMissingPrivacyConsentIsAskedAgain() {
		// Without privacy consent, login brings up a dialog whose positive button leads to the
		// profile with consent recorded.
		String email = newUser(false);
		LfMainActivity main = launch(null);
		click(main.findViewById(R.id.mnUser));
		View v = awaitForm(main, UserLoginFragment.class);
		fill(v, R.id.edUsername, email, R.id.edPassword, "secret1");
		click(v.findViewById(R.id.btLogin));
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		awaitFragment(main, UserProfileFragment.class);
		assertTrue(SEMCAUser.getUserProfile().isPrivacyValid());

		// at start, the main activity asks the stored user who has not consented; logout ends the session
		ShadowAlertDialog.reset();
		// login is expected to return null, and the session it stores for a fresh unconsented user
		// is what the next launch asks about.
		assertNull(SEMCAUser.login(newUser(false), "secret1"));
		launch(null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox req = d.findViewById(R.id.chkPrivacyReq);
		assertTrue(req.isChecked() && !req.isEnabled());
		click(d.getButton(DialogInterface.BUTTON_NEUTRAL));
		assertFalse(SEMCAUser.isLoggedIn());
	}

	/** A new user on the server, consenting to the privacy terms or not; returns its e-mail (password secret1). */
	static String newUser(boolean privacy) {
		// Registers through SEMCAInterface directly, without the UI; the returned address is the
		// login name.
		String s = Long.toString(System.nanoTime(), 36);
		SEMCAInterface.postRegisterUser("Ada", "Bo", s + "@example.org", "secret1", "n" + s, "{}", privacy, false);
		return s + "@example.org";
	}

	/** The next start of the app (a new process: no check done yet) with this session stored. */
	private static void restartWith(MyUser stored) throws Exception {
		// commit writes synchronously, so onCreate below reads the new session.
		App.shPrefs.edit().putString("semca_user", stored.toJsonPref()).commit();
		// The field is private and static, hence setAccessible and a null target.
		Field ts = SEMCAUser.class.getDeclaredField("userCheckTs");
		ts.setAccessible(true);
		ts.setLong(null, 0);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * Also waits for scrollView to be visible, so fields are filled only once the form itself
	 * shows.
	 */
	static View awaitForm(LfMainActivity main, Class<? extends Fragment> c) {
		await(() -> c.isInstance(current(main)) && current(main).getView() != null
				&& current(main).getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
		return current(main).getView();
	}

	/**
	 * idText alternates Integer ids and String texts; an odd count throws
	 * ArrayIndexOutOfBoundsException and wrong types throw ClassCastException.
	 */
	static void fill(View root, Object... idText) {
		for (int i = 0; i < idText.length; i += 2)
			((TextView) root.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	static void expect(View button, int msg) {
		expect(button, str(msg));
	}

	/** Clicks and waits for the toast with this text. */
	static void expect(View button, String msg) {
		// Reset first so a toast left from an earlier step, even one with the same text, cannot
		// end the wait.
		ShadowToast.reset();
		click(button);
		await(() -> msg.equals(ShadowToast.getTextOfLatestToast()));
	}
}
