/*
 * Holds app-wide settings as mutable static fields: service keys, map, route and AR drawing
 * values, locales and feature flags, which App and the other classes read directly. Fields without
 * an initialiser (IS_DEBUG, SH_PREFS, IMG_PLACEHOLDER, MAP_MAPBOX_TOKEN, the fonts) start as
 * false, null or 0. They take effect in App.onCreate only if they are assigned before it runs.
 */
package it.drabevan.semcaskel.data;

import android.graphics.PointF;
import android.graphics.Typeface;

import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;

import it.drabevan.semcaskel.R;

public class AppConfig {

    public static boolean IS_DEBUG;
    public static String APPCENTER_KEY = "";

    /**
     * App.initPush checks isEmpty on this value, so it must not be null. Left empty, it keeps push
     * off.
     */
    public static String ONESIGNAL_APP_ID = "";
    public static String SH_PREFS;
    public static long SPLASH_DELAY = 2000;

    public static int IMG_PLACEHOLDER;
    // Map
    public static String MAP_MAPBOX_TOKEN;


    // Map Navi Renderer
    public static double MAP_NAVI_TILT = 30;
    public static int MAP_NAVI_Z = 17;

    public static int MAP_ROUTE_DRW = R.drawable.marker_itinerario;
    public static int MAP_BASE_DRW = R.drawable.marker_generic;

    public static PointF MAP_DRW_POINT = new PointF(0.65F, 0.4F);
    public static IconAnchor MAP_DRW_ANCHOR = IconAnchor.BOTTOM;
    public static float MAP_DRW_SIZE = 0.35F;
    public static int MAP_ROUTE_COLOR = R.color.quasinero;
    public static int MAP_ROUTE_CHILD_COLOR = R.color.quasigrigio;
    public static int MAP_ROUTE_WIDTH = 4;
    public static int MAP_ROUTE_NAV_WIDTH = 6;

    // Map Release Marker
    public static PointF MAP_RELEASE_MRKIDX_ANCHOR = new PointF(0.65F, 0.4F);
    public static int MAP_WPT_TEXT_COLOR = R.color.quasinero;

    // Map Navigation
    public static int MAP_NAVI_ALERT_THRESH = 50;

    public static String MAP_DEFAULT_LAYER = "mapbox://styles/mapbox/outdoors-v12";
    public static String MAP_SERVICE_LAYER = "mapbox://styles/mapbox/streets-v12";

    // Offline Maps
    public static int MAP_OFFLINE_MINZ = 1;
    public static int MAP_OFFLINE_MAXZ = 15;
    public static boolean MAP_OFFLINE_DYNAMIC_ZOOM = false;

    /**
     * Null means App.refreshStaticPageCache returns at once and no SOS page is downloaded.
     */
    public static String SOS_PAGE_SLUG = null;
    public static long STATICPAGE_EXPIRING_PERIOD = 86400;  // one day in seconds

    public static Typeface STD_FONT;
    public static Typeface AB_FONT;

    /**
     * App.initLocale lowercases this value and each SUPPORTED_LOCALES entry before comparing or
     * applying them, so letter case here has no effect.
     */
    public static String DEFAULT_LOCALE = "it";
    public static String[] SUPPORTED_LOCALES = {"it"};

    public static boolean FEAT_AR = true;
    public static boolean FEAT_DEEP_LINKING = false;
    public static boolean FEAT_SINGLEPAGE_PROFILE = false;
    public static boolean FEAT_FAVORITES = false;
    public static boolean FEAT_USER = false;
    public static boolean FEAT_USER_PRIVACY2 = false;
    public static boolean FEAT_USER_NONICK = false;
    public static boolean FEAT_USER_NO_PUBLIC_RELEASES = false;
    public static boolean FEAT_PUSH = false;
    public static boolean FEAT_NAVIGATOR = false; // Enable navigator feature
    public static boolean FEAT_NAVIGATOR_BACKGROUND = false;
    public static boolean FEAT_HIDE_SERVICES_IN_ROUTE_MAP = false;
    public static boolean FEAT_SHOW_ROUTE_CHILDREN_IN_ROUTE_MAP = false;
    /**
     * Boxed Integer so it can hold null, its default, besides a number.
     */
    public static Integer FEAT_SERVICES_ROUTE_RADIUS_FILTER = null;

    public static boolean FEAT_ROUTE_PROMOTIONS = false;
    public static boolean FEAT_IMAGE_CAPTIONS = false;
    public static boolean FEAT_RELEASE_PREMIUM = false;
    public static boolean FEAT_DWN_RESTRICTED = false;

    // Review functions
    public static boolean FEAT_REVIEW_POINT = false;
    public static boolean FEAT_REVIEW_ROUTE = false;
    public static boolean FEAT_REVIEW_RELEASE = false;
    public static boolean FEAT_ISSUE_ROUTE = false;
    public static boolean FEAT_SUGGESTION = false;
    public static boolean FEAT_DIRECTION_ROUTE = false;

    /**
     * 16.0 / 9 ≈ 1.778 and 4.0 / 3 ≈ 1.333; the ".0" keeps the division in floating point, where
     * 16 / 9 would give 1.
     */
    public static double IMG_RATIO = 16.0 / 9;
    public static double IMG_RATIO_FULL = 4.0 / 3;
    public static int AR_BASE_DRW = R.drawable.ar_generic;
    public static PointF AR_DRW_POINT = new PointF(0.5F, 0.5F);
    public static float AR_DRW_SIZE = 0.5F;

}
