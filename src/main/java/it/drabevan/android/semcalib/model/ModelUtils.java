package it.drabevan.android.semcalib.model;

import it.drabevan.android.midalib.mapbox.MyLatLng;

/**
 * Helper class for model utilities.
 */
public class ModelUtils {


    /*
        METHODS
     */
    /** Converts a 0,0 MyLatLng into null. */
    public static MyLatLng normalizeGeoPoint(MyLatLng value) {
        if (value == null) return null;

        // Only an exact 0,0 counts as missing. Nearby values such as 0.0001,0 are kept.
        if (value.getLatitude() == 0 && value.getLongitude() == 0)
            return null;
        return value;
    }
}
