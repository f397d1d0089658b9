/*
 * Opens the events list from the drawer and an event's page, checking row texts, the analytics
 * event logged on opening, the intents that buttons and menu items start, and the temporary image
 * file that is shared. One test instead rewrites the volatile cache timestamps by reflection to
 * check expiry timing. The started helper reads outside intents from the activity shadow's queue.
 */
package it.drabevan.itineraria.lf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.fragments.events.EventiDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.events.EventiListFragmentSkel;

/** Job 13: the events list from the drawer and an event's page with its actions. */
public class EventsTest extends AppTestBase {

	private ListView openList(LfMainActivity main) {
		click(main.findViewById(R.id.mnEventi));
		ListView lv = awaitFragment(main, EventiListFragmentSkel.class).getView().findViewById(R.id.lvList);
		await(() -> lv.getAdapter() != null && lv.getVisibility() == View.VISIBLE);
		return lv;
	}

	private View openEvent(LfMainActivity main, ListView lv, int position) {
		// The row view is built fresh from the adapter, and the position serves as both position
		// and id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		View v = awaitFragment(main, EventiDetailFragmentSkel.class).getView();
		// The page counts as loaded once its content container becomes visible.
		await(() -> v.findViewById(R.id.content).getVisibility() == View.VISIBLE);
		return v;
	}

	/** The last outside activity (an implicit intent) the app started. */
	private static Intent started(LfMainActivity main) {
		Intent i, last = null;
		while ((i = shadowOf(main).getNextStartedActivity()) != null) if (i.getComponent() == null) last = i;
		return last;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void cachedEventsAndMetasExpireOnTimeHoweverOftenChecked() throws Exception {
		openList(launch(null));
		// Fetches the app metas first, so there is a cached value whose timestamp can be
		// rewritten.
		SEMCAVolatileCache.getOrRetrieveAppMetas();
		// both fetched as long ago as their lifetime (15 minutes, an hour) less 5 s
		for (String[] f : new String[][]{{"eventsTS", "VOLATILE_CACHE_TIMEOUT"}, {"appMetasTS", "APPMETAS_CACHE_TIMEOUT"}})
			cacheField(f[0]).setLong(null, System.currentTimeMillis() - cacheField(f[1]).getLong(null) + 5000);
		// Repeated checks within the lifetime must neither extend it nor clear it early.
		for (int i = 0; i < 5; i++)
			assertTrue(SEMCAVolatileCache.areEventsAvailable() && SEMCAVolatileCache.areMetasAvailable());
		// Sleeping 5.5 s passes the 5 s left, so both must now report expired.
		Thread.sleep(5500);
		assertFalse(SEMCAVolatileCache.areEventsAvailable());
		assertFalse(SEMCAVolatileCache.areMetasAvailable());
	}

	private static Field cacheField(String name) throws Exception {
		Field f = SEMCAVolatileCache.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void eventListAndPageActions() {
		LfMainActivity main = launch(null);
		ListView lv = openList(main);
		// active events only, in the server's order (by start without a location)
		assertEquals(3, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("musica ", text(row, R.id.txtCategory));
		assertEquals("LAKE FESTIVAL", text(row, R.id.txtTitle));
		assertEquals("Calceranica al Lago - Lakefront", text(row, R.id.txtPlace));
		assertTrue(text(row, R.id.txtDate).contains(" dalle "));

		View v = openEvent(main, lv, 1);
		assertEquals("LAKE FESTIVAL", text(v, R.id.txtTitle));
		// Opening the page logs an analytics event; the newest one recorded must carry the
		// event_detail category and the event id e1.
		java.util.List<android.util.Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(main).getEvents();
		Bundle last = logged.get(logged.size() - 1).second;
		assertEquals("event_detail", last.getString("category"));
		assertEquals("e1", last.getString("action"));

		click(v.findViewById(R.id.btNavigate));
		// started drains the queue on each call, so each assertion sees only the intent from the
		// button just pressed.
		assertEquals("google.navigation:q=46.03,11.25", started(main).getDataString());
		click(v.findViewById(R.id.btWeb));
		assertEquals("https://www.example.org/eventi", started(main).getDataString());
		click(v.findViewById(R.id.btPhone));
		// The phone button asks for confirmation first; the dial intent starts only after the
		// dialog's positive button.
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		Intent dial = started(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("+39 0461 000201", dial.getData().getSchemeSpecificPart());

		// Menu items are clicked through the activity shadow, which runs the options-menu handling
		// as a toolbar tap would.
		shadowOf(main).clickMenuItem(R.id.mnAddCalendar);
		Intent cal = started(main);
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		assertEquals("LAKE FESTIVAL", cal.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Lakefront", cal.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

		// the image goes along as a temporary copy, removed when the share chooser returns
		String img = ((Event) lv.getAdapter().getItem(1)).getImages()[0];
		// Waits until the image is in the ImageLoader disk cache before share is tapped.
		await(() -> ImageLoader.getInstance().getDiskCache().get(img).exists());
		shadowOf(main).clickMenuItem(R.id.mnShare);
		// The chooser is started for a result; the wrapped send intent is in its EXTRA_INTENT.
		Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("LAKE FESTIVAL\nhttps://www.example.org/eventi/lago", send.getStringExtra(Intent.EXTRA_TEXT));
		File tmp = new File(InitHelpers.getCACHEDATAPATH(main) + "evento_share.jpg");
		assertTrue(tmp.exists());
		// Delivering the chooser's result back to the activity triggers the temporary file's
		// deletion.
		shadowOf(main).receiveResult(share, Activity.RESULT_OK, null);
		assertFalse(tmp.exists());
	}

	@Test
	public void eventPageShowsOnlyWhatTheEventHas() {
		LfMainActivity main = launch(null);
		ListView lv = openList(main);
		// e3: one afternoon, no phone or web
		View v = openEvent(main, lv, 0);
		assertEquals(View.VISIBLE, v.findViewById(R.id.boxTime).getVisibility());
		assertTrue(text(v, R.id.txtTimes).startsWith("dalle "));
		assertEquals(View.VISIBLE, v.findViewById(R.id.btNavigate).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btPhone).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.btWeb).getVisibility());
		// Popping returns to the list, but openList is called again below to get the list view
		// shown after the return.
		main.getSupportFragmentManager().popBackStackImmediate();
		// e2: a month long, a date range and no time
		v = openEvent(main, openList(main), 2);
		assertTrue(text(v, R.id.txtDate).contains(" - "));
		assertEquals(View.GONE, v.findViewById(R.id.boxTime).getVisibility());
	}
}
