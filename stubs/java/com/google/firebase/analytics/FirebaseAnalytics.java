// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): an analytics service; keeps the last 100 events in memory (tests read getEvents()).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private final List<Pair<String, Bundle>> events = new ArrayList<>();

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}

	/**
	 * Firebase sends events to its servers; this stub only keeps the newest 100.
	 */
	public synchronized void logEvent(String name, Bundle params) {
		if (events.size() == 100)
			events.remove(0);
		events.add(new Pair<>(name, params));
	}

	public synchronized List<Pair<String, Bundle>> getEvents() {
		return new ArrayList<>(events);
	}
}
