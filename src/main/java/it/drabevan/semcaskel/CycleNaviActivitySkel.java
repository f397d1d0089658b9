/*
 * Runs the cycle-navigation screen for one route: it reads the route, an optional release page and
 * a list of issues from the launching intent, then draws them on a map with the user's location,
 * fills an altitude profile and can sound an alarm when the user strays from the track. onCreate
 * reads the data first (initData), then builds the action bar, the bottom panel and the profile.
 * onStart rebuilds the map. Location updates run only between onResume and onPause. Each update
 * feeds both the profile and the alert engine. The alert engine keeps the last accepted fix, the
 * position on the track and the time the user first left the track; its two synchronized methods
 * share these fields. Subclasses supply the profile window through getProfileViewWindow.
 */
package it.drabevan.semcaskel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationListener;
import com.mapbox.geojson.Point;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.drawables.TextDrawable;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.components.profile.AltimWindowView;
import it.drabevan.semcaskel.components.profile.ProfileViewWindow;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MapNaviHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.io.Serializable;
import java.util.List;

public abstract class CycleNaviActivitySkel extends AppCompatActivity {

    /**
     * Milliseconds the user must stay off the track before the alarm sounds: 15 × 1000 = 15000, so
     * 15 seconds.
     */
    public static final int ALERT_TIMEOUT = 15 * 1000;
    /**
     * A new fix at least this far from the last accepted one is always processed, however soon it
     * arrives.
     */
    public static final int ALERT_MINDIST = 5; //meters
    /**
     * A fix closer than ALERT_MINDIST is skipped if it comes less than this long after the last
     * accepted one.
     */
    public static final int ALERT_MINTIME = 2000; //milliseconds

    //SHARED DATA
    protected List<ContentIssue> issues;
    /**
     * Set by initData from the release page content when there is one, otherwise from the "route"
     * extra; the map, the profile and the alert engine all dereference it.
     */
    protected Route routeObj;
    protected ReleasePage relPage;

    /**
     * Becomes null when the profile view cannot be initialised, and refreshProfile then skips it.
     */
    protected ProfileViewWindow profView;
    /**
     * Created by initAlert and stopped, released and cleared by destroyAlert.
     */
    protected MediaPlayer alertTone;
    protected MapViewHelper mapView;

    //SWITCHES
    protected boolean naviForeground = false;
    /**
     * Read by initUI during onCreate: when false, the bottom navigation box with the distance and
     * alert controls is hidden.
     */
    protected boolean FEAT_ALERT = false;
    protected boolean SWITCH_DEFAULT_COLOR = true;

    /********************************* ENTRY POINTS ***************************/

    //start navigator with STORY data (single Route)
    public static void startForRoute(FragmentActivity ctx, ReleasePage relPage, List<ContentIssue> issues, boolean cache){
        // The route extra is null here, so initData takes the route from the release page content.
        Intent i = new Intent(ctx, App.navigation.getCycleNavigatorActivity());
        i.putExtra("relPage", relPage);
        i.putExtra("route", (Serializable) null);
        i.putExtra("issues", (Serializable) issues);
        i.putExtra("cached", cache);
        ctx.startActivity(i);
    }


    //start navigator directly with ROUTE data
    public static void startForRoute(FragmentActivity ctx, Route route, List<ContentIssue> issues, boolean cache){
        // The release page extra is null here, so initData reads the "route" extra, and initAB
        // takes the title from the route.
        Intent i = new Intent(ctx, App.navigation.getCycleNavigatorActivity());
        i.putExtra("relPage", (Serializable) null);
        i.putExtra("route", route);
        i.putExtra("issues", (Serializable) issues);
        i.putExtra("cached", cache);
        ctx.startActivity(i);
    }


    /***************************** INIT METHODS *****************************/
    protected boolean getCached() {
        // Missing extra means false, so the route is treated as online and not cached.
        return getIntent().getBooleanExtra("cached", false);
    }

    protected List<List<MyLatLng>> getTrack() {
        return routeObj.getTrackPoints(this, getCached());
    }


    //INIT COMPONENTS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView; afterwards the
        // call throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //no sleep during navigation

        //INIT FIELDS AND DATA
        initData();

        //INIT GUI
        setContentView(R.layout.cyclenavi_activity);
        // Needs the inflated layout for the toolbar, and initData must already have run because
        // the title comes from relPage or routeObj.
        initAB();
        initUI();

        //INIT ELEMENTS
        initProfile();
    }

    //INIT SHARED DATA (START DETAILS INTENT PARSE)
    protected void initData() {
        relPage = (ReleasePage) getIntent().getSerializableExtra("relPage");
        //if release PAGE data is used
        if (null != relPage)
            routeObj = (Route) relPage.getContent();
        else //if route object is used
            routeObj = (Route) getIntent().getSerializableExtra("route");
        //in all cases grabs issues data
        issues = (List<ContentIssue>) getIntent().getSerializableExtra("issues");
    }

    //INIT ACTION BAR
    protected void initAB() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The release page title wins when a page was passed; otherwise the route's own title is
        // used.
        ABSHelper.setTitleWithFont(this, AppConfig.AB_FONT, relPage!=null?relPage.getTitle(): routeObj.getTitle());
    }

    //INIT compunds (ALERT)
    protected void initUI() {
        // Sets up the alert panel: the font for the distance text, an optional accent colour for
        // the switch, the switch listener and the alert background.
        if (FEAT_ALERT) {
            findViewById(R.id.boxBottomNavi).setVisibility(View.VISIBLE);
            ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppConfig.AB_FONT);
            if (SWITCH_DEFAULT_COLOR)
                ViewHelper.setSwitchColor(findViewById(R.id.swAlert), AppTheme.COLOR_ACCENT_R);
            ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppConfig.AB_FONT);
            //alert switch
            ((Switch) findViewById(R.id.swAlert)).setOnCheckedChangeListener(switchListener);
            ViewHelper.setTextFont(findViewById(R.id.txtAlert), AppConfig.AB_FONT);
            //background color
            findViewById(R.id.boxAlert).setBackgroundResource(AppTheme.NAV_DIR_ALERT_BG);
        } else
            findViewById(R.id.boxBottomNavi).setVisibility(View.GONE);
    }

    //INIT MAP
    protected void initMap(){
        //destroy map if any
        if (mapView!=null) {
            // onStart calls this method each time the activity becomes visible again, so any
            // earlier map helper is destroyed before a new one replaces it.
            mapView.onDestroy();
            mapView = null;
        }
        //init map
        mapView = new MyMapViewHelper(this, findViewById(R.id.mapPlaceholder), AppConfig.MAP_DEFAULT_LAYER, mapCallback);
        // Swaps the location puck for the theme's navigation marker drawables.
        mapView.getKtMap().customizePuck(AppTheme.NAV_MARKER_BG_DRW, AppTheme.NAV_MARKER_DRW);
        //get last location
        LocationEngineHelpers.getLastLocationAsync(mapView.getContext(), location -> {
            // Centering needs a last known location; follow mode starts in both cases. getNaviZoom
            // uses mapView here, so it needs the map created first.
            if (location != null) mapView.centerTo(Point.fromLngLat(location.getLongitude(), location.getLatitude()), MapViewHelper.MAP_DEFAULT_ZOOM, true);
            mapView.getKtMap().getScaleBar().setEnabled(false);
            // Follow mode uses the navigation tilt and the zoom from getNaviZoom, chosen by the
            // cached flag.
            mapView.getKtMap().startFollowLocation(AppConfig.MAP_NAVI_TILT, getNaviZoom());
        });
    }

    //MAP CALLBACK
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {

        @Override
        public MapData loadMapData(MapViewHelper mapView) {
            // Builds every map layer in one pass: the track paths, text markers for waypoints,
            // markers for point children of the release page, and issue markers.
            MapData data = new MapData();
            final Context ctx = mapView.getMapView().getContext();

            //track points (MyLatLng!)
            if (routeObj.getTrackPoints(ctx, getCached())!=null)
                MapDataHelper.addPathsForNav(ctx, data,  routeObj.getTrackPoints(ctx, getCached()));

            //other waypoints
            if (routeObj.getWaypoints(ctx, getCached())!=null) {
                final Paint txtPaint = TextDrawable.forgeTextPaint(ctx.getResources(), AppConfig.STD_FONT, AppConfig.MAP_WPT_TEXT_COLOR, R.dimen.map_label_font_size);
                // Each waypoint becomes a bitmap of its description text, with id "waypoints_"
                // plus that description, so two waypoints sharing a description get the same id.
                for (GPXParser.Waypoint wpt : routeObj.getWaypoints(ctx, getCached()))
                    MapDataHelper.addSimpleMarker(data, TextDrawable.getTextMarkerBitmap(ctx.getResources(), wpt.description, txtPaint), "waypoints_" + wpt.description, wpt.point);
            }

            //poi relPage (direct children)
            if (relPage != null)
                for (ReleasePage child : relPage.getChildren())
                    if (child.getContent() instanceof PointLite) {
                        // Only direct children whose content is a PointLite with non-null geo get
                        // a marker; other children are skipped.
                        PointLite content = (PointLite) child.getContent();
                        if (content.getGeo()!=null)
                            MapDataHelper.addChildMarker(ctx, data, child, content, true, getCached());
                    }
            //ERROR ISSUES
            if (issues!=null)
                for (ContentIssue co : issues) {
                    // The category's marker is loaded from resources before the issue is added to
                    // the map data.
                    co.getCategory().loadMarker(getResources());
                    MapDataHelper.addIssue(data, co, false);
                }

            return data;
        }

        @Override
        public void toggleProgress(boolean progress) {
            // The map helper calls this to show or hide the toolbar spinner while it loads.
            findViewById(R.id.toolbar_progress_bar).setVisibility(progress?View.VISIBLE:View.GONE);
        }
    };

    //calculate fitting zoom level for routes
    private double getNaviZoom() {
        // The online zoom is MAP_NAVI_Z. When cached, the zoom comes from the bounding box of all
        // track segments if dynamic offline zoom is on, and otherwise it is MAP_OFFLINE_MAXZ. The
        // int result widens to double.
        int zoom = AppConfig.MAP_NAVI_Z;
        if (getCached()) {
            if (AppConfig.MAP_OFFLINE_DYNAMIC_ZOOM) {
                Context ctx = mapView.getMapView().getContext();
                // Merges the boxes of every track segment into one box and turns it into an
                // offline zoom level.
                zoom = MapDataHelper.getOfflineZoomLevelByBBox(BBoxHelper.mergeBBoxMy(routeObj.getTrackPoints(ctx, getCached())));
            } else
                zoom = AppConfig.MAP_OFFLINE_MAXZ;
        }
        return zoom;
    }


    //start profile asynch window
    protected abstract ProfileViewWindow getProfileViewWindow(Context ctx);
    protected void initProfile() {
        // The window is created on the UI thread; only the track lookup runs on the background
        // thread, and view setup is posted back with runOnUiThread.
        profView = getProfileViewWindow(this);
        //run init in BG
        new Thread(() -> {
            // Only a non-null track leads to profile initialisation; with a null track the profile
            // view is left as it is.
            Boolean init = (routeObj.getTrackPoints(CycleNaviActivitySkel.this, getCached())!=null);
            runOnUiThread(() -> {
                if (init) { //run view init on UI
                    // When initView returns false, the profile is hidden and profView is dropped,
                    // so later location updates skip it.
                    if (!((AltimWindowView) findViewById(R.id.altimProfile)).initView(profView, routeObj.getTrackPoints(CycleNaviActivitySkel.this, getCached()))) {
                        profView = null;
                        findViewById(R.id.altimProfile).setVisibility(View.GONE);
                    }
                }
            });
        }).start();
    }

    protected void refreshProfile(Location l) {
        // Null locations and a missing profile are both ignored.
        if (l != null && profView != null)
            profView.setUserLocation(l);
    }

    /***************************** MESSAGING ****************************************************/

    //INIT SOUND ALERT
    protected synchronized void initAlert(){
        try {
            // A player that is already playing is kept, so repeated off-track updates do not
            // restart the tone.
            if (null==alertTone || !alertTone.isPlaying()) {
                // Plays the raw notification sound through an android.resource URI built from the
                // package name.
                alertTone = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.distance_alert_notification));
                // Looping keeps the tone going until destroyAlert stops it.
                alertTone.setLooping(true);
            }
        }
        catch (Exception ex) {
            // On failure alertTone stays null; refreshAlert checks for null before starting
            // playback.
            ex.printStackTrace();
            alertTone = null;
        }
    }

    //DESTROY SOUND ALERT
    protected void destroyAlert(){
        // Hides the alert banner every time, even when no player exists.
        findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);
        // Stop, release and drop the player, so the next alert builds a fresh one through initAlert.
        if (null!=alertTone){
            alertTone.stop();
            alertTone.release();
            alertTone = null;
        }
    }

    //test ALERT
    protected boolean isAlertOn() {
        // The switch state is the user's on or off choice, read on every alert refresh.
        return ((Switch) findViewById(R.id.swAlert)).isChecked();
    }

    //alert listener
    protected CompoundButton.OnCheckedChangeListener switchListener = (compoundButton, isChecked) -> {
        // Turning the switch off silences the alarm at once; turning it on waits for the next
        // location update.
        if (!isChecked) destroyAlert();
    };

    /********************************** REFRESH EVENTS **********************************************/

    //location update
    protected LocationListener locUpd =  location -> {
        // Each fix first updates the user's marker on the altitude profile, then runs the alert
        // engine.
        refreshProfile(location);
        refreshAlert(location);
    };


    /***************************************** ALERT ENGINE & HELPERS ***********************************************/

    //last notified vals
    private Location lastLocation = null;
    /**
     * Time in milliseconds at which lastLocation was accepted.
     */
    private long lastTs = 0;

    //estimated distance from track
    private long lastOnTrackTs = 0;
    /**
     * Null means off track. lastOnTrackTs stays 0 while on track and otherwise holds the time of
     * the first off-track fix.
     */
    private Pair<Integer, Integer> locOnTrack = null;

    /**
     * Example: a fix 3 m from the last one that arrives 1500 ms later is redundant; the same fix
     * at 2500 ms is not; a fix 6 m away never is.
     */
    protected boolean isRedundant(Location newLoc, long newTs){
        // The first fix is never redundant.
        if (lastLocation==null) return false;
        else if (lastLocation.distanceTo(newLoc)>=ALERT_MINDIST) return false;
        else return (newTs<(lastTs+ALERT_MINTIME));
    }

    //alert engine calculator
    protected synchronized void refreshAlert(Location loc) {
        //refresh data
        if (null!=loc && !isRedundant(loc, System.currentTimeMillis())) {
            // Only accepted fixes update the stored location and time, so the time window counts
            // from the last fix that was processed.
            lastLocation = loc;
            lastTs = System.currentTimeMillis();
            //calculate position on/out track
            locOnTrack = MapNaviHelper.getPosOnTrack(getTrack(), loc);
            // Only the first off-track fix sets the timestamp, so the timeout counts from when the
            // user left, not from the latest fix.
            if (locOnTrack!=null) lastOnTrackTs = 0; //on track, reset
            else if (lastOnTrackTs ==0) //not on track, save time last on
                lastOnTrackTs = System.currentTimeMillis();
        }

        //refresh EDA
        refreshEDA();

        //updates alert: user asks for alert switch ON (isAlertON) && view is in foreground (naviForeground) && is off track long enough -> ALERT !!!
        if (isAlertOn() && naviForeground) {
            // Runs only when the switch is on and the screen is in the foreground; returning to
            // the track silences any active alarm.
            if (locOnTrack != null) { //on track -> no alert
                destroyAlert();
            } //alert
            else if (lastOnTrackTs + ALERT_TIMEOUT <= System.currentTimeMillis()) { //not ALERT & time ok for alerting
                //refresh alert, view, data
                findViewById(R.id.boxAlert).setVisibility(View.VISIBLE);
                // Example: first off-track fix at 100000 ms, so the alarm starts on the first
                // refresh at 115000 ms or later. Before any accepted fix, lastOnTrackTs is 0, so
                // this test passes at once.
                initAlert();
                // initAlert can leave alertTone null, so start is only called on an existing
                // player that is not already playing.
                if (null!=alertTone && !alertTone.isPlaying())
                    alertTone.start();
            }
        }
    }

    //EDA
    protected void refreshEDA() {
        //refresh EDA info
        if (locOnTrack!=null)
            ((TextView) findViewById(R.id.txtEDA)).setText(SEMCAUtils.formatDistance(MapNaviHelper.calculateEDA(getTrack(), locOnTrack)));
        else
            ((TextView) findViewById(R.id.txtEDA)).setText("---");
    }


    /************ ACTIVITY LIFE BINDINGS ********************************************/

    //AB home button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The map is rebuilt on every start.
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Enables the alert engine's foreground check.
        naviForeground = true;
        if (mapView!=null) {
            // Location requests start only when a map exists; after onStart one always does.
            mapView.initMap(false);
            LocationEngineHelpers.startLocationRequests(this, locUpd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the foreground flag and destroying the alert make sure no alarm keeps playing
        // after the screen leaves the foreground.
        naviForeground = false;
        destroyAlert();
        // Uses the same listener instance that onResume registered, so the registration can be
        // removed.
        LocationEngineHelpers.stopLocationRequests(this, locUpd);
        if (mapView!=null)
            mapView.abortLoadings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView!=null) {
            // Releases the map helper that onStart created last.
            mapView.onDestroy();
        }
    }
}
