/*
 * Static theme values that other classes read: mostly drawable and colour resource ids, plus a
 * toolbar alpha and an animation flag. None is final, so any value can be reassigned before it is
 * used.
 */
package it.drabevan.semcaskel.data;

import it.drabevan.semcaskel.R;

public class AppTheme {

    public static int NAV_MARKER_BG_DRW = R.drawable.marker_navigator_circle;
    public static int NAV_MARKER_DRW = R.drawable.marker_navigator;
    public static int NAV_TRACK_CLR = R.color.quasinero;
    public static int NAV_DIR_ALERT_BG = R.color.quasigrigio;

    public static int MAP_ATTR_CLR = android.R.color.black;     // Map Attribution color
    public static int MAP_MARKER_CLR = android.R.color.black;   // User Marker tint
    public static int MAP_ACCURACY_CLR = android.R.color.black; // Accuracy drawable color
    public static int MARKER_MAP_COLOR_MASK_R = -1;

    public static int COLOR_ACCENT_R = -1;

    public static int TOOLBAR_ALPHA = 180;

    public static boolean GLR_ANIM_BREATH = true;

}
