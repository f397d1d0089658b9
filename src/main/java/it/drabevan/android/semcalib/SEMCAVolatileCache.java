package it.drabevan.android.semcalib;

import android.content.Context;
import android.location.Location;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.contents.ContentCategory;

import java.util.List;

import org.json.JSONObject;

public class SEMCAVolatileCache {


	/**
	 * Static and in memory only, so everything here is lost with the process.
	 */
	private static List<Event> events = null;
	private static long eventsTS = 0L;
	private static ContentCategory eventsCat = null;


	/** Timeout in ms - Events */
	private static long VOLATILE_CACHE_TIMEOUT = 15 * 60 * 1000;


	/**
	 * Retrieves state of Cache for Events Timeout-Wise
	 * @return True if cached events are still available after method call
	 */
	public static boolean areEventsAvailable() {
		// The cached events expire 15 minutes after they were fetched, however often this is checked.
		if (eventsTS < System.currentTimeMillis() - VOLATILE_CACHE_TIMEOUT) {
			events = null;
			eventsTS = 0L;
		}
		return eventsTS != 0L;
	}


	public static List<Event> getCachedEvents() {
		// Applies expiry only and never fetches, so it may return null.
		areEventsAvailable();
		return events;
	}


	/**
	 * Retrieve the Stored Events or Update them
	 * if we go after Timeout Value since last cached value
	 * @param hereNow The current user location (optional)
	 * @return List of All Stored Events (May be Null)
	 */
	public static List<Event> getEvents(Location hereNow) {
		if (!areEventsAvailable()) {
			// The fetch runs on the calling thread.
			retrieveEvents(hereNow);
		}
		return events;
	}


	/**
	 * Request for Events
	 * @param hereNow Position
	 */
	private static void retrieveEvents(Location hereNow) {
		try {
			events = SEMCAInterface.getEvents((hereNow != null) ? new MyLatLng(hereNow) : null);
			eventsTS = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
			events = null;
			eventsTS = 0L;
		}
	}



	/**
	 * Whether the Events Category has been memorized
	 */
	public static boolean isEventsCatAvailable() {
		return eventsCat != null;
	}


	public static ContentCategory getEventsCategory() {
		return eventsCat;
	}


	public static void setEventsCategory(Context ctx, ContentCategory eventsCat) {
		SEMCAVolatileCache.eventsCat = eventsCat;
		// eventsCat must not be null; all three icons are loaded right away.
		SEMCAVolatileCache.eventsCat.loadIcon(ctx.getResources());
		SEMCAVolatileCache.eventsCat.loadMarker(ctx.getResources());
		SEMCAVolatileCache.eventsCat.loadARMarker(ctx.getResources());
	}


	/**
	 * Check if any DB category is Events Category
	 * @param category
	 * @return true if it is.
	 */
	public static boolean isEventsCat(ContentCategory category) {
		// Categories match by slug. category must not be null once an events category is set.
		return isEventsCatAvailable() && eventsCat.slug.equals(category.slug);
	}


	/**
	 * Timeout in ms - App Metas
	 * Roughly 1h
	 */
	private static long APPMETAS_CACHE_TIMEOUT = 60 * 60 * 1000;


	private static JSONObject appMetas = null;
	private static long appMetasTS = 0L;


	/**
	 * Retrieves state of Cache for App MetaData Timeout-Wise
	 * @return True if cached metas are still available after method call
	 */
	public static boolean areMetasAvailable() {
		// Same fixed expiry as the events, an hour after the fetch.
		if (appMetasTS < System.currentTimeMillis() - APPMETAS_CACHE_TIMEOUT) {
			appMetas = null;
			appMetasTS = 0L;
		}
		return appMetasTS != 0L;
	}


	public static JSONObject getAppMetas() {
		areMetasAvailable();
		return appMetas;
	}


	/**
	 * Retrieve metadata or update them
	 * if we go after Timeout Value since last cached value
	 */
	public static JSONObject getOrRetrieveAppMetas() {
		if (!areMetasAvailable()) {
			retrieveAppMetas();
		}
		return appMetas;
	}


	/**
	 * Request for App Metas (Support Data, etc.)
	 */
	private static void retrieveAppMetas() {
		try {
			appMetas = SEMCAInterface.getInstanceMetas();
			// Only a non-null result starts the timer, so a failed fetch is retried on the next
			// request.
			appMetasTS = (appMetas != null) ? System.currentTimeMillis() : 0L;
		} catch (Exception e) {
			e.printStackTrace();
			appMetas = null;
			appMetasTS = 0L;
		}
	}



}
