// Stand-in for OneSignal 4.x (com.onesignal.OneSignal): a push service; keeps the app id and tags in memory (tests read getTags()).
package com.onesignal;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {
	private static final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<>());
	private static Context context;
	private static String appId;

	public static void initWithContext(Context context) {
		OneSignal.context = context.getApplicationContext();
	}

	public static void setAppId(String appId) {
		OneSignal.appId = appId;
	}

	public static String getAppId() {
		return appId;
	}

	public static void sendTag(String key, String value) {
		tags.put(key, value);
	}

	public static void deleteTag(String key) {
		tags.remove(key);
	}

	public static Map<String, String> getTags() {
		return tags;
	}
}
