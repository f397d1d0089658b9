package it.drabevan.itineraria.lf;

import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.GAnalytics;
import it.drabevan.semcaskel.data.NavigationHelper;

import android.graphics.Typeface;

/**
 * The app's Application: sets the AppConfig values that App.onCreate reads, the features its
 * screens use and the content server endpoint (a setting: the string semca_endpoint, or the
 * system property semca.endpoint), then hands over to App.
 */
public class LfApp extends App {

    @Override
    public void onCreate() {
        AppConfig.IS_DEBUG = false;
        AppConfig.DEFAULT_LOCALE = "it";
        AppConfig.SUPPORTED_LOCALES = new String[]{"it", "en"};
        super.onCreate();
    }

    @Override
    protected void initFeature() {
        APP_NAME = getString(R.string.app_name);
        AppConfig.SH_PREFS = "lf_prefs";
        AppConfig.IMG_PLACEHOLDER = R.drawable.cover_default;
        AppConfig.MAP_MAPBOX_TOKEN = "";

        AppConfig.FEAT_USER = true;
        AppConfig.FEAT_USER_PRIVACY2 = true;
        AppConfig.FEAT_REVIEW_POINT = true;
        AppConfig.FEAT_REVIEW_RELEASE = true;
        AppConfig.FEAT_ISSUE_ROUTE = true;
        AppConfig.FEAT_SUGGESTION = true;
        AppConfig.FEAT_NAVIGATOR = true;
        AppConfig.FEAT_AR = true;
        AppConfig.FEAT_RELEASE_PREMIUM = true;
        AppConfig.FEAT_DEEP_LINKING = true;
        AppConfig.FEAT_ROUTE_PROMOTIONS = true;
        AppConfig.FEAT_FAVORITES = false;

        SEMCAInterface.init(System.getProperty("semca.endpoint", getString(R.string.semca_endpoint)), "lf", "lf");
        GAnalytics.initGA(this);
        SEMCAVolatileCache.setEventsCategory(this, new ContentCategory("eventi", "event", getString(R.string.events_title),
                "drawable://" + R.drawable.cover_default, "drawable://" + R.drawable.marker_generic, "drawable://" + R.drawable.ar_generic));
    }

    @Override
    protected void initFont() {
        AppConfig.STD_FONT = Typeface.SANS_SERIF;
        AppConfig.AB_FONT = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    @Override
    protected void initTheme() {
        super.initTheme();
        AppTheme.COLOR_ACCENT_R = R.color.colorAccent;
    }

    @Override
    protected NavigationHelper initNavigation() {
        return new LfNavigationHelper();
    }
}
