/*
 * Tests of the premium release 5: its cover stays locked with a price and a buy button until a
 * purchase for the logged-in user is reported. The first test goes through the buy button, which
 * asks for a login and then meets no store. The second feeds purchases straight into
 * IAPServiceHelper.onPurchasesUpdated and checks that only a completed purchase tagged with the
 * current user unlocks the cover and the route link. awaitLockedCover is the shared check that the
 * cover shows the buy button and hides the release content.
 */
package it.drabevan.itineraria.lf;

import static it.drabevan.itineraria.lf.UserAccountTest.awaitForm;
import static it.drabevan.itineraria.lf.UserAccountTest.expect;
import static it.drabevan.itineraria.lf.UserAccountTest.fill;
import static it.drabevan.itineraria.lf.UserAccountTest.newUser;
import static it.drabevan.itineraria.lf.UserAccountTest.str;
import static it.drabevan.itineraria.lf.UserAccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.user.UserLoginFragment;
import it.drabevan.itineraria.lf.fragments.user.UserProfileFragment;
import it.drabevan.semcaskel.service.IAPServiceHelper;

/** Job 22: the premium release 5; the real billing client finds no store here, so nothing is paid. */
public class PremiumReleaseTest extends AppTestBase {

	/**
	 * Deep links used to launch the app straight on release 5's cover and on its route.
	 */
	private static final String COVER = "lfitineraria://release/5";
	private static final String ROUTE = "lfitineraria://content/route/r5";

	@Test
	public void buyingAsksForLoginThenFindsNoStoreAndTheReleaseStaysLocked() {
		LfMainActivity main = launch(COVER);
		View v = awaitLockedCover(main);
		// The price as the cover shows it.
		assertEquals("2,99 €", text(v, R.id.txtPrice));
		click(v.findViewById(R.id.btStartIAP));
		View l = awaitForm(main, UserLoginFragment.class);
		// The login uses a newly created user from UserAccountTest.
		fill(l, R.id.edUsername, newUser(true), R.id.edPassword, "secret1");
		click(l.findViewById(R.id.btLogin));
		// After login, the profile screen comes up, and its refresh button is checked against the
		// store-unavailable message.
		expect(awaitFragment(main, UserProfileFragment.class).getView().findViewById(R.id.btRefreshIAP), R.string.iap_playstore_unaval);
		main.onBackPressed();
		// Going back shows the cover still locked, and its buy button is checked against the
		// cannot-start message.
		expect(awaitLockedCover(main).findViewById(R.id.btStartIAP), R.string.iap_cannot_start);
		awaitLockedCover(main);
	}

	@Test
	public void aPurchasePresentedByTheTestUnlocksTheReleaseOnlyForItsBuyer() throws Exception {
		// its route's content link stays locked for a guest, then for a user who has not bought it
		awaitRouteLinkRefused();
		// The test expects login to return null for the new user.
		assertNull(SEMCAUser.login(newUser(true), "secret1"));
		awaitRouteLinkRefused();
		String me = SEMCAUser.getUserProfile().getId();
		LfMainActivity main = launch(COVER);
		awaitLockedCover(main);
		// A completed purchase tagged with another user's id, then a pending one (state 4) for
		// this user; neither may unlock the cover.
		IAPServiceHelper.onPurchasesUpdated(main, ok(), Collections.singletonList(purchase("u1", 0)));
		IAPServiceHelper.onPurchasesUpdated(main, ok(), Collections.singletonList(purchase(me, 4)));
		// Relaunching shows the cover still locked, with the pending text in place of the price.
		assertEquals(str(R.string.iap_pending_bt), text(awaitLockedCover(main = launch(COVER)), R.id.txtPrice));

		ShadowToast.reset();
		// A completed purchase (state 0) tagged with this user.
		IAPServiceHelper.onPurchasesUpdated(main, ok(), Collections.singletonList(purchase(me, 0)));
		// posted to the server; consuming it needs the store, which is not here
		await(() -> str(R.string.iap_store_consume_failed).equals(ShadowToast.getTextOfLatestToast()));
		LfMainActivity again = launch(COVER);
		await(() -> current(again) instanceof ReleaseCoverDetailFragment
				&& current(again).getView().findViewById(R.id.boxReleaseContent).getVisibility() == View.VISIBLE);
		// With the release unlocked, the buy button is gone and the content box shows.
		assertEquals(View.GONE, current(again).getView().findViewById(R.id.btStartIAP).getVisibility());
		LfMainActivity route = launch(ROUTE);
		await(() -> current(route) instanceof RouteDetailFragment
				&& current(route).getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		// The route link that was refused before now opens the route page.
		assertEquals("Snowshoeing to Panarotta", text(current(route).getView(), R.id.txtTitle));
	}

	private void awaitRouteLinkRefused() {
		// Clears old toasts so only the toast from this launch can satisfy the wait.
		ShadowToast.reset();
		LfMainActivity main = launch(ROUTE);
		await(() -> str(R.string.generic_comm_error).equals(ShadowToast.getTextOfLatestToast()));
		// The refused link must not leave a route page on screen.
		assertFalse(current(main) instanceof RouteDetailFragment);
	}

	/** A purchase as the store reports it: state 0 purchased, 4 pending; tagged with the buyer and release 5. */
	private static Purchase purchase(String userId, int state) throws Exception {
		return new Purchase(new JSONObject().put("orderId", "GPA.test").put("productId", "it.semca.release5")
				.put("purchaseState", state).put("purchaseToken", "tok-" + userId)
				.put("obfuscatedProfileId", IAPServiceHelper.obfuscateString(userId + "_5")).toString(), "");
	}

	private static BillingResult ok() {
		// A billing result with response code OK, passed with each reported purchase.
		return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
	}

	private static View awaitLockedCover(LfMainActivity main) {
		// Waits until the current fragment is a cover whose content shows, then checks that it is
		// locked.
		await(() -> current(main) instanceof ReleaseCoverDetailFragment && current(main).getView() != null
				&& current(main).getView().findViewById(R.id.content).getVisibility() == View.VISIBLE);
		View v = current(main).getView();
		assertEquals(View.VISIBLE, v.findViewById(R.id.btStartIAP).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.boxReleaseContent).getVisibility());
		return v;
	}
}
