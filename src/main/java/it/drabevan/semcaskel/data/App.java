/*
 * Sets up the whole app when its process starts: AppCenter (debug builds only), language, push,
 * the saved user profile, map, map and AR paints, the image loader and navigation, in that order.
 * The prefs and navigation helper are kept in static fields so other classes can read them.
 * Several steps are protected methods a subclass can override; the base initFeature and initFont
 * are empty and initNavigation returns null. initWithPermission is not called from onCreate; it
 * must be called separately to set up storage paths and the content cache and to start the SOS
 * page download.
 */
package it.drabevan.semcaskel.data;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.onesignal.OneSignal;

import it.drabevan.android.midalib.helpers.InitHelpers;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.drawables.TextedDrawable;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.ARMixDrawable;
import it.drabevan.semcaskel.service.StaticPageDownloaderService;

import java.util.Locale;

public class App extends Application {

    /**
     * Set at the end of onCreate from initNavigation, so it stays null unless a subclass overrides
     * that method.
     */
    public static NavigationHelper navigation;
    /**
     * Assigned in onCreate just before SEMCAUser.initProfile, which takes it as its argument.
     */
    public static SharedPreferences shPrefs;
    public static String APP_NAME;


    @Override
    public void onCreate() {
        super.onCreate();

        // AppCenter with Distribute and Crashes starts only when AppConfig.IS_DEBUG is true.
        if (AppConfig.IS_DEBUG) {
            // AppCenter Logger
            AppCenter.setLogLevel(Log.VERBOSE);
            // AppCenter Start
            AppCenter.start(this, AppConfig.APPCENTER_KEY, Distribute.class, Crashes.class);
        }

        // Init base localization
        initLocale();

        // Init feature
        initFeature();

        // Init theme properties
        initTheme();

        // Init push
        initPush();

        // Init Profile handler
        shPrefs = getSharedPreferences(AppConfig.SH_PREFS, Context.MODE_PRIVATE);
        SEMCAUser.initProfile(shPrefs);

        // Init font
        initFont();

        // Init map
        initMap();

        // Init Map Paint
        initMapPaints();

        // Init AR Paint
        initARPaints();

        // Init Image Loader
        ImageLoader.getInstance().init(setupImageLoader());

        // Init NavigationHelper
        navigation = initNavigation();

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext so the base context exists when the extra dex files
        // are loaded.
        MultiDex.install(this);
    }

    /**
     * Data and cache paths are set before SEMCACache.init runs, then the SOS page refresh is
     * queued.
     */
    public void initWithPermission() {
        InitHelpers.initEXTDATAPATH(this);
        InitHelpers.initCACHEDATAPATH(this);

        SEMCACache.init(this);

        refreshSOSCache();
    }

    protected void refreshSOSCache() {
        refreshStaticPageCache(AppConfig.SOS_PAGE_SLUG);
    }

    /**
     * A null slug, the default for AppConfig.SOS_PAGE_SLUG, starts nothing; otherwise the slug
     * goes to StaticPageDownloaderService as arguments built by forgeArguments.
     */
    private void refreshStaticPageCache(String slug) {
        if (slug == null)
            return;

        Context ctx = this.getApplicationContext();
        Intent mIntent = new Intent(ctx, StaticPageDownloaderService.class);
        mIntent.putExtra(StaticPageDownloaderService.BUNDLE_IDENTIFIER,
                StaticPageDownloaderService.forgeArguments(slug));
        ctx.startService(mIntent);
    }

    protected void initTheme() {
        MyMapViewHelper.INFOW_LAYOUT = R.layout.map_infowindow_image;
    }

    public void initPush() {
        // Both the flag and a non-empty app id are needed, so the default empty ONESIGNAL_APP_ID
        // keeps push off even with FEAT_PUSH on.
        if (AppConfig.FEAT_PUSH && !AppConfig.ONESIGNAL_APP_ID.isEmpty()) {
            // Init OneSignal notification system
            OneSignal.initWithContext(this);
            OneSignal.setAppId(AppConfig.ONESIGNAL_APP_ID);
            OneSignal.sendTag("IS_DEBUG", AppConfig.IS_DEBUG ? "true" : "false");
        }
    }

    /**
     * Does nothing unless both push and user features are on. Otherwise it sets the UserID tag to
     * the profile id when a user is logged in and removes it when not.
     */
    public static void refreshPushTags() {
        if (AppConfig.FEAT_PUSH && AppConfig.FEAT_USER) {
            if (SEMCAUser.isLoggedIn()) {
                OneSignal.sendTag("UserID", SEMCAUser.getUserProfile().getId());
            } else {
                OneSignal.deleteTag("UserID");
            }
        }
    }

    /**
     * Sets the default language first, then switches to the first supported locale that matches
     * the device language, ignoring case. Example: device "en" with {"it"} keeps "it"; with
     * {"it","en"} it becomes "en".
     */
    public void initLocale() {
        // Default locale
        SEMCAInterface.setLanguage(AppConfig.DEFAULT_LOCALE.toLowerCase());

        // Supported locale
        String dl = Locale.getDefault().getLanguage().toLowerCase();
        for (String i : AppConfig.SUPPORTED_LOCALES)
            if (i.toLowerCase().equals(dl)) {
                SEMCAInterface.setLanguage(i.toLowerCase());
                break;
            }
    }

    protected void initMap() {
        MapViewHelper.initMap(this, AppConfig.MAP_MAPBOX_TOKEN);
    }

    protected void initMapPaints() {
        TextedDrawable.initPaint(getResources(), R.dimen.texted_drawable_text_size, android.R.color.white, true);
    }

    protected void initARPaints() {
        ARMixDrawable.initPaint(this);
    }

    /**
     * Every image state (loading, empty URI, failure) shows IMG_PLACEHOLDER. RGB_565 uses two
     * bytes per pixel. Images fade in over 400 ms when they come from network or disk, but not
     * from memory. The memory cache is capped at 5 * 1024 * 1024 = 5,242,880 bytes, and the disk
     * cache in the app cache directory has no size limit.
     */
    protected ImageLoaderConfiguration setupImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageForEmptyUri(AppConfig.IMG_PLACEHOLDER)
                .showImageForEmptyUri(AppConfig.IMG_PLACEHOLDER).showImageOnFail(AppConfig.IMG_PLACEHOLDER)
                .showImageOnLoading(AppConfig.IMG_PLACEHOLDER)
                .displayer(new FadeInBitmapDisplayer(400, true, true, false)).build();

        return new ImageLoaderConfiguration.Builder(this.getApplicationContext()).defaultDisplayImageOptions(options)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(this.getApplicationContext())))
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024)).build();
    }

    /**
     * Empty hook; a subclass can override it to set feature values before the later steps read
     * them.
     */
    protected void initFeature() {

    }

    protected void initFont() {

    }

    protected NavigationHelper initNavigation() {
        return null;
    }
}
