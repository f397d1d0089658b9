package it.drabevan.android.semcalib.model;

import it.drabevan.android.midalib.helpers.JSONHelpers;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAVolatileCache;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers to deal with user fields and validation.
 */
public class MyUserUtils {

    /** The APPmetas field containing the user profile definition. */
    private static final String USER_PROFILE_APP_META = "userProfile";


    /**
     * Returns the user profile definition from app metas.
     */
    public static JSONArray getUserProfileFromAppMeta() {
        // Gives null when the app metas have no "userProfile" array, or when getAppMetas fails.
        try {
            JSONObject appMeta = SEMCAVolatileCache.getAppMetas();
            return appMeta.getJSONArray(USER_PROFILE_APP_META);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a JSONObject (field definition) by name (if present in app metas).
     */
    public static JSONObject getFieldByName(String name) {
        // The profile definition must be present and name must be non-null. When several entries
        // share the same field, the first one wins.
        JSONArray metas = getUserProfileFromAppMeta();

        JSONObject fieldMeta;
        for (int i = 0; i < metas.length(); i++) {
            fieldMeta = metas.optJSONObject(i);
            if (name.equals(fieldMeta.optString("field")))
                return fieldMeta;
        }

        // No entry has this field name.
        return null;
    }

    /**
     * Returns the name of a field, as defined in app metas.
     */
    public static String getFieldName(JSONObject fieldMeta) {
        return fieldMeta.optString("field");
    }

    /**
     * Returns the localized label of a field from its definition.
     */
    public static String getFieldLabel(JSONObject fieldMeta) {
        // The key is "label" plus the upper-cased language, for example "labelEN". A missing key
        // yields "", not null.
        return fieldMeta.optString("label" + SEMCAInterface.getLanguage().toUpperCase());
    }

    /**
     * Returns the field select value index, from its definition and values of enum.
     */
    public static int getSelectValueIndex(JSONObject fieldMeta, String input) {
        // Returns the position in "values" of the entry whose "value" equals input. Returns -1
        // when there is no match, "values" is missing, or input is null.
        try {
            JSONArray vals = fieldMeta.getJSONArray("values");

            for (int i = 0; i< vals.length(); i++) {
                if (input.equals(vals.getJSONObject(i).optString("value")))
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the label for a value of an enum field.
     */
    public static String getSelectValueLabel(JSONObject fieldMeta, String value) {
        try {
            JSONArray vals = fieldMeta.getJSONArray("values");
            // An unknown value gives index -1, getJSONObject then throws, and the method returns
            // null.
            return vals.getJSONObject(getSelectValueIndex(fieldMeta, value)).optString("label" + SEMCAInterface.getLanguage().toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the array of values for an enum field.
     */
    public static List<JSONObject> getSelectValues(JSONObject fieldMeta) {
        try {
            // Any exception while converting the array gives null.
            return JSONHelpers.toJObjectList(fieldMeta.optJSONArray("values"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
