/*
 * Reads localized strings out of an app-metas JSON object. Each lookup checks that its key exists,
 * takes the nested object stored under that key, and asks getTextFromJSON for a field whose name
 * is a base name followed by the upper-cased current language, so "text" with language "it"
 * becomes "textIT". A missing metas object, an absent key or any exception ends as null.
 */
package it.drabevan.android.semcalib.model;

import it.drabevan.android.semcalib.SEMCAInterface;

import org.json.JSONObject;

/**
 * Helper class for app metas.
 */
public class AppMetas {


    /*
        FIELDS
     */
    public static String PRIVACY_POLICY_URL = "privacyURL";
    public static String USER_LOGIN_HEADER_MESSAGE = "user_login_header_message";
    public static String USER_REGISTRATION_HEADER_MESSAGE = "user_registration_header_message";



    /*
        METHODs
     */
    public static String hadUserLoginHeaderMessage(JSONObject metas) {
        String value = null;
        // Null metas or an absent key returns null before any lookup is attempted.
        if (metas == null || !metas.has(USER_LOGIN_HEADER_MESSAGE))
            return null;

        // optJSONObject gives null when the value under the key is not an object; getTextFromJSON
        // then fails on it and returns null.
        JSONObject jsonMeta = metas.optJSONObject(USER_LOGIN_HEADER_MESSAGE);
        try {
            value = getTextFromJSON(jsonMeta, "text");
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static String hadUserRegistrationHeaderMessage(JSONObject metas) {
        String value = null;
        if (metas == null || !metas.has(USER_REGISTRATION_HEADER_MESSAGE))
            return null;

        JSONObject jsonMeta = metas.optJSONObject(USER_REGISTRATION_HEADER_MESSAGE);
        try {
            value = getTextFromJSON(jsonMeta, "text");
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static String hasPrivacyPolicyURL(JSONObject metas) {
        String value = null;
        if (metas == null || !metas.has(PRIVACY_POLICY_URL))
            return null;

        JSONObject jsonMeta = metas.optJSONObject(PRIVACY_POLICY_URL);
        try {
            // The privacy entry reads the "url" field with the same language suffix, e.g. "url"
            // plus "IT" gives "urlIT".
            value = getTextFromJSON(jsonMeta, "url");
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    public static String getTextFromJSON(JSONObject json, String field) {
        try {
            // optString returns an empty string, not null, when the suffixed field is absent, so a
            // present meta without that translation yields ""; only a null object or a failing
            // language lookup yields null.
            return json.optString(field + SEMCAInterface.getLanguage().toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
