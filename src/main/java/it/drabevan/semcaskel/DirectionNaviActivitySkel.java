/*
 * Runs a turn-by-turn navigation screen for one route, built from the release page, issue list and
 * cached flag that startForRoute puts in the launch intent. Directions are fetched once on a
 * background thread, matched to the track, and then drawn with the track, waypoints and issues by
 * mapCallback. Each location fix goes through locUpd, first to refreshDirection, which updates the
 * distance to the end and the next-direction box, then to refreshAlert, which shows a box and
 * loops a tone after the user has been off the track for ALERT_TIMEOUT. onStart builds the map,
 * onResume restarts location updates once directions exist, onPause stops them unless background
 * navigation is enabled and permitted, and onDestroy always stops them. Subclasses supply the
 * privacy policy URL used by the background-location dialog.
 */
package it.drabevan.semcaskel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationListener;
import com.mapbox.geojson.Point;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.drawables.TextDrawable;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.ContentDirection;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MapNaviHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.io.Serializable;
import java.util.List;

public abstract class DirectionNaviActivitySkel extends AppCompatActivity {

    public static final int ALERT_MINDIST = 5; //DISTANCE BETWEEN 2 CONSECUTIVE ALERTS IN METER
    public static final int ALERT_MINTIME = 2000; //MINIMUM TIME BETWEEN 2 ALERTS
    /**
     * Counted from lastOnTrackTs; for example, leaving the track at t=100000 ms shows the alert
     * from the first fix at or after t=115000 ms, unless a fix puts the user back on the track
     * first.
     */
    public static final int ALERT_TIMEOUT = 15000; //DELAY BEFORE AN ALERT IS FIRED

    /**
     * Passed to requestPermissions for the background location request; subclasses can change it
     * because the field is protected.
     */
    protected int PERM_REQ_CODE = 234;

    /**
     * The extra keys must match those read by initData and getCached. The launched class comes
     * from App.navigation, so a concrete subclass opens, and the issues list must be Serializable
     * or the cast throws ClassCastException.
     */
    public static void startForRoute(FragmentActivity activity, ReleasePage relPage, List<ContentIssue> issues, boolean cached) {
        Intent intent = new Intent(activity, App.navigation.getDirectionNavigatorActivity());
        intent.putExtra("relPage", relPage);
        intent.putExtra("issues", (Serializable) issues);
        intent.putExtra("cached", cached);
        activity.startActivity(intent);
    }

    /**
     * Defaults to false when the extra is missing; the flag is passed to every track, direction,
     * zoom and image load.
     */
    protected boolean getCached() {
        return getIntent().getBooleanExtra("cached", false);
    }

    /**
     * Read again from routeObj on each call, and returns a list of track segments. It is used on
     * every fix, by the directions thread and by each map data load.
     */
    protected List<List<MyLatLng>> getTrack() {
        return routeObj.getTrackPoints(this, getCached());
    }

    /**
     * Set true in onResume and, in onPause, to AppConfig.FEAT_NAVIGATOR_BACKGROUND, so alerts can
     * go on while paused when background navigation is enabled.
     */
    protected boolean naviForeground = false; //if false, alerts are not played
    /**
     * Set only in onBackPressed; once true, onPause stops location updates whatever the background
     * setting, and initAlert no longer creates a player.
     */
    protected boolean exitingNavigator = false;
    protected MapViewHelper mapView;
    protected MediaPlayer alertTone;
    protected ReleasePage relPage;
    protected Route routeObj;
    protected List<ContentDirection> directions = null;
    protected List<ContentIssue> issues;
    /**
     * Node pair from MapNaviHelper.getPosOnTrack; null before the first accepted fix and whenever
     * the fix is off the track.
     */
    protected Pair<Integer, Integer> lastUserPosOnTrack = null;
    protected int currentDirection = -1; //the index of the next active direction, -1 if none found

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this must
        // stay ahead of it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before initAB, which reads relPage for the title, and before initDirections,
        // which needs routeObj.
        initData();

        setContentView(R.layout.dirnavi_activity);

        initAB();
        initUI();
        initDirections();
    }

    @Override
    public void onBackPressed() {
        // Flags the exit so onPause stops location updates even when background navigation would
        // keep them.
        exitingNavigator = true;
        super.onBackPressed();
    }

    protected void initData() {
        relPage = (ReleasePage) getIntent().getSerializableExtra("relPage");
        // The page content must be a Route; any other type fails here with a ClassCastException.
        routeObj = (Route) relPage.getContent();
        // May be null if the extra was not set; loadMapData then adds no issue markers.
        issues = (List<ContentIssue>) getIntent().getSerializableExtra("issues");
    }

    protected void initDirections() {
        // On a fresh create the directions are still null, so the box enters a loading state and
        // the fetch runs in the background. If they are already set, the map and list are prepared
        // at once.
        if (directions == null) {

            // Loading state: icon hidden, spinner shown, distance blanked and a loading message
            // set.
            findViewById(R.id.boxDirection).findViewById(R.id.imgDirection).setVisibility(View.INVISIBLE);
            findViewById(R.id.boxDirection).findViewById(R.id.prgDirBar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.boxDirection).findViewById(R.id.txtDistance)).setText("");
            ((TextView) findViewById(R.id.boxDirection).findViewById(R.id.txtMessage)).setText(R.string.navi_dir_loading_message);

            // The fetch runs off the UI thread; the field written here is used by the UI only
            // through the runOnUiThread block below.
            new Thread(() -> {
                directions = SEMCAInterface.getRouteDirections(this, routeObj.getId(), getCached());
                if (directions != null) {
                    // Runs before the switch to the UI thread, so directions are matched to the
                    // track before any location update looks them up.
                    MapNaviHelper.mapDirectionsToTrack(getTrack(), directions);
                }
                runOnUiThread(() -> {
                    // A null result means the fetch failed: the direction box and the list are
                    // hidden for the rest of the session.
                    if (directions != null) {
                        //progress bar hide
                        findViewById(R.id.boxDirection).findViewById(R.id.prgDirBar).setVisibility(View.GONE);
                        findViewById(R.id.boxDirection).findViewById(R.id.imgDirection).setVisibility(View.VISIBLE);
                        // currentDirection is still -1 at this point, so this call only clears the
                        // box texts and hides the box until a fix picks a direction.
                        refreshNextDirection(null);
                    } else {
                        findViewById(R.id.boxDirection).setVisibility(View.GONE);
                    }
                    // mapView is null if onStart has not run yet. initMap reloads the map data,
                    // now with direction markers, and location updates start here for the first
                    // time, because onResume waits for the directions.
                    if (mapView != null) {
                        mapView.initMap(false);
                        LocationEngineHelpers.startLocationRequests(this, locUpd);
                    }
                    // Rebuilds the menu, which gets the list switch only when directions are
                    // non-empty.
                    supportInvalidateOptionsMenu();
                    ListView list = findViewById(R.id.lvDirList);
                    // The list is looked up and null-checked because the layout may not contain
                    // it.
                    if (list != null) {
                        if (directions != null) {
                            list.setAdapter(forgeDirListAdapter());
                        } else {
                            list.setVisibility(View.GONE);
                        }
                    }
                });
            }).start();
        } else {
            if (mapView != null) {
                mapView.initMap(false);
                LocationEngineHelpers.startLocationRequests(this, locUpd);
            }
            supportInvalidateOptionsMenu();
            ListView list = findViewById(R.id.lvDirList);
            if (list != null) {
                list.setAdapter(forgeDirListAdapter());
            }
        }
    }

    protected void initAB() {
        // getSupportActionBar returns the toolbar only after this call, so the two calls below
        // depend on this order.
        setSupportActionBar(findViewById(R.id.toolbar));
        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ABSHelper.setTitleWithFont(this, AppConfig.AB_FONT, relPage.getTitle());
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.toolbar_progress_bar), AppTheme.COLOR_ACCENT_R);
    }

    protected void initUI() {
        ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppConfig.AB_FONT);
        ViewHelper.setTextFont(findViewById(R.id.boxDirection).findViewById(R.id.txtDistance), AppConfig.AB_FONT);
        ViewHelper.setTextFont(findViewById(R.id.boxDirection).findViewById(R.id.txtMessage), AppConfig.STD_FONT);
        ViewHelper.setProgressIndeterminateColor(findViewById(R.id.prgDirBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setSwitchColor(findViewById(R.id.swAlert), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setTextFont(findViewById(R.id.txtEDA), AppConfig.AB_FONT);
        ((Switch) findViewById(R.id.swAlert)).setOnCheckedChangeListener(switchListener);
        ViewHelper.setTextFont(findViewById(R.id.txtAlert), AppConfig.AB_FONT);
        findViewById(R.id.boxAlert).setBackgroundResource(AppTheme.NAV_DIR_ALERT_BG);
    }

    /**
     * Called on every onStart; any earlier helper is destroyed first so only one map exists. The
     * map is centered on the last known location, if any, and then follows the user with
     * navigation tilt and zoom.
     */
    protected void initMap() {
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }

        mapView = new MyMapViewHelper(this, findViewById(R.id.mapPlaceholder), AppConfig.MAP_DEFAULT_LAYER, mapCallback);
        mapView.getKtMap().customizePuck(AppTheme.NAV_MARKER_BG_DRW, AppTheme.NAV_MARKER_DRW);
        // The callback runs later; with no last known location the map is not centered, but
        // following still starts.
        LocationEngineHelpers.getLastLocationAsync(mapView.getContext(), location -> {
            if (location != null) {
                mapView.centerTo(Point.fromLngLat(location.getLongitude(), location.getLatitude()), MapViewHelper.MAP_DEFAULT_ZOOM, true);
            }
            mapView.getKtMap().startFollowLocation(AppConfig.MAP_NAVI_TILT, getNaviZoom());
        });

    }

    /**
     * Online routes always use MAP_NAVI_Z. Cached routes use a level derived from the bounding box
     * merged over all track segments when dynamic offline zoom is enabled, and otherwise the
     * offline maximum zoom. The int result is widened to double.
     */
    private double getNaviZoom() {
        int zoom = AppConfig.MAP_NAVI_Z;
        if (getCached()) {
            if (AppConfig.MAP_OFFLINE_DYNAMIC_ZOOM) {
                zoom = MapDataHelper.getOfflineZoomLevelByBBox(BBoxHelper.mergeBBoxMy(routeObj.getTrackPoints(mapView.getMapView().getContext(), getCached())));
            } else {
                zoom = AppConfig.MAP_OFFLINE_MAXZ;
            }
        }
        return zoom;
    }

    /**
     * Builds the map layers on each load: the navigation path, a marker for each child page whose
     * content is a PointLite with a geo point, a text label for each direction, and issue markers.
     * Directions are null until the fetch ends, so their labels appear only after initDirections
     * reloads the map.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public MapData loadMapData(MapViewHelper mapView) {

            MapData data = new MapData();
            final Context ctx = mapView.getMapView().getContext();
            //PATH
            if (routeObj.getTrackPoints(ctx, getCached()) != null) {
                // Drawn only when the route has track points; getTrack loads them again.
                MapDataHelper.addPathsForNav(ctx, data, getTrack());
            }
            //WPT
            if (relPage != null) {
                for (ReleasePage page : relPage.getChildren()) {
                    if (page.getContent() instanceof PointLite) {
                        PointLite wpt = (PointLite) page.getContent();
                        if (wpt.getGeo() != null) {
                            MapDataHelper.addChildMarker(ctx, data, page, wpt, true, getCached());
                        }
                    }
                }
            }

            //DIRECTIONS MARKERS
            if (directions != null) {
                // Both paints are made once and shared by every direction label in the loop below.
                Paint txtPaint = TextDrawable.forgeTextPaint(ctx.getResources(), AppConfig.AB_FONT, AppConfig.MAP_WPT_TEXT_COLOR, R.dimen.map_navi_label_font_size);
                Paint shadowPaint = TextDrawable.forgeShadowPaint(ctx.getResources(), AppConfig.AB_FONT, android.R.color.white, R.dimen.map_navi_label_font_size);
                for (ContentDirection direction : directions) {
                    // Each label shows the direction code, and its marker id is "dir_" followed by
                    // that code.
                    MapDataHelper.addSimpleMarker(data,
                            TextDrawable.getTextMarkerBitmap(ctx.getResources(), direction.getCode(), txtPaint, shadowPaint),
                            "dir_" + direction.getCode(), direction.getGeoPoint());
                }
            }

            //ISSUES
            if (issues != null) {
                for (ContentIssue issue : issues) {
                    // The category marker is loaded before addIssue adds the issue to the map
                    // data.
                    issue.getCategory().loadMarker(getResources());
                    MapDataHelper.addIssue(data, issue, false);
                }
            }


            return data;
        }

        @Override
        public void toggleProgress(boolean progress) {
            // Shows or hides the toolbar spinner while the map loads.
            setProgressVisible(progress);
        }

    };

    ///// ALERT FUNCS /////

    protected synchronized void initAlert() {
        // Synchronized like refreshAlert. A new looping player is created only while the user is
        // not exiting and no player is playing; if creation throws, alertTone is null and
        // refreshAlert's null check skips playback.
        try {
            if (!exitingNavigator && (alertTone == null || !alertTone.isPlaying())) {
                // The tone is addressed as a raw resource URI built from the package name and the
                // resource id.
                alertTone = MediaPlayer.create(this, Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.distance_alert_notification));
                // Looping keeps the tone going until destroyAlert stops it.
                alertTone.setLooping(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            alertTone = null;
        }
    }

    /**
     * Called when the user is back on track, when the switch is turned off, and in onResume and
     * onPause. It hides the box and stops, releases and drops the player.
     */
    protected void destroyAlert() {
        findViewById(R.id.boxAlert).setVisibility(View.INVISIBLE);
        if (alertTone != null) {
            alertTone.stop();
            alertTone.release();
            alertTone = null;
        }
    }

    protected boolean isAlertOn() {
        // The alert switch is read directly, so its checked state is the only setting for alerts.
        return ((Switch) findViewById(R.id.swAlert)).isChecked();
    }

    private Location lastLocation = null;
    private long lastTs = 0;
    /**
     * Zero while on track; otherwise the time of the first off-track fix, so the timeout counts
     * from leaving the track.
     */
    private long lastOnTrackTs = 0;
    private Pair<Integer, Integer> locOnTrack = null; //the positions NextNode, PrevNode on the track of the last travelle MYLATLNG


    /**
     * Example: last accepted fix at t=10000 ms; a fix 3 m away at t=11500 is redundant (3 < 5 and
     * 11500 < 12000), the same fix at t=12000 is not, and one 6 m away never is. With no earlier
     * fix, nothing is redundant.
     */
    protected boolean isRedundant(Location location, long now) {
        if (lastLocation == null) return false;
        if (lastLocation.distanceTo(location) >= ALERT_MINDIST) return false;
        return (now < lastTs + ALERT_MINTIME);
    }

    protected synchronized void refreshAlert(Location location) {
        if (location != null && !isRedundant(location, System.currentTimeMillis())) {
            lastLocation = location;
            lastTs = System.currentTimeMillis();
            // Null means the fix is not on the track.
            locOnTrack = MapNaviHelper.getPosOnTrack(getTrack(), location);
            if (locOnTrack != null) {
                lastOnTrackTs = 0;
            } else if (lastOnTrackTs == 0) {
                // Only the first off-track fix sets the time, so later off-track fixes do not push
                // the timeout back.
                lastOnTrackTs = System.currentTimeMillis();
            }
        }
        // Runs for redundant fixes too, using the last locOnTrack; because locUpd calls this
        // method after refreshDirection, this is the txtEDA value that stays shown.
        refreshEDA();

        // Alerts act only with the switch on and while naviForeground is true, which is the case
        // in the foreground or during background navigation.
        if (isAlertOn() && naviForeground) {
            if (locOnTrack != null) { //we are on track!
                destroyAlert();
            } else { //off track
                if (lastOnTrackTs + ALERT_TIMEOUT <= System.currentTimeMillis()) { //if off track from more than X millis
                    findViewById(R.id.boxAlert).setVisibility(View.VISIBLE);
                    initAlert();
                    // Started only when not already playing, so repeated off-track fixes do not
                    // restart the tone.
                    if (alertTone != null && !alertTone.isPlaying()) {
                        alertTone.start();
                    }
                }
            }
        }
    }

    /**
     * Shows the formatted distance from the current track position to the end, or "---" when the
     * last accepted fix was off the track.
     */
    protected void refreshEDA() {
        if (locOnTrack != null) {
            ((TextView) findViewById(R.id.txtEDA)).setText(SEMCAUtils.formatDistance(MapNaviHelper.calculateEDA(getTrack(), locOnTrack)));
        } else {
            ((TextView) findViewById(R.id.txtEDA)).setText("---");
        }
    }

    private void refreshDirection(Location location) {
        // Filtered by MapNaviHelper.isRedundant, not by this class's isRedundant, so the two
        // refresh paths can accept different fixes.
        if (location != null && !MapNaviHelper.isRedundant(location, System.currentTimeMillis())) {
            lastUserPosOnTrack = MapNaviHelper.getPosOnTrack(getTrack(), location);
            if (lastUserPosOnTrack != null) {
                //distance to end
                ((TextView) findViewById(R.id.txtEDA)).setText(SEMCAUtils.formatDistance(MapNaviHelper.calculateEDA(getTrack(), lastUserPosOnTrack)));
                //next direction
                if (directions != null) {
                    // The track position and the raw location together give the index of the next
                    // direction, with -1 if none applies.
                    currentDirection = MapNaviHelper.getNextDirectionIdx(directions, lastUserPosOnTrack, new MyLatLng(location));
                }
                // When the fix is off the track this is skipped, so the box keeps the last
                // direction shown.
                refreshNextDirection(location);
            } else {
                ((TextView) findViewById(R.id.txtEDA)).setText("---");
            }
        }
    }

    /**
     * With a direction selected, shows its icon, the distance from the location to its point, and
     * its code and text. With none selected, clears and hides the box only once directions are
     * loaded, so the loading state stays while they are being fetched.
     */
    protected void refreshNextDirection(Location location) {
        View box = findViewById(R.id.boxDirection);
        if (currentDirection != -1) {
            box.setVisibility(View.VISIBLE);
            final ContentDirection direction = directions.get(currentDirection);
            //refresh direction ui
            SEMCAUtils.imageLoad(box.findViewById(R.id.imgDirection), direction.getSimpleIcon(), getCached());
            ((TextView) box.findViewById(R.id.txtDistance)).setText(SEMCAUtils.formatDistance(new MyLatLng(location).distanceTo(direction.getGeoPoint())));
            ((TextView) box.findViewById(R.id.txtMessage)).setText(getString(R.string.navi_dir_message, direction.getCode(), direction.getSimpleText()));
        } else {
            if (directions != null) {
                ((ImageView) box.findViewById(R.id.imgDirection)).setImageBitmap(null);
                ((TextView) box.findViewById(R.id.txtDistance)).setText("---");
                ((TextView) box.findViewById(R.id.txtMessage)).setText("---");
                box.setVisibility(View.GONE);
            }
        }
    }

    /////// DIRECTIONS LIST ADAPTER AND MENU ///////

    protected int mn_ic_dir_list = R.drawable.ic_dir_switch;
    /**
     * The hidden icon is shown while the list is open (tag set) and the list icon while it is
     * closed; subclasses can swap both.
     */
    protected int mn_ic_dir_hidden = R.drawable.ic_navigator;

    /**
     * The adapter wraps the directions list itself. ArrayAdapter writes each item's text into
     * txtMessage, which setupDirItemView then overwrites; the highlight follows currentDirection
     * as it is when each row is bound.
     */
    protected ListAdapter forgeDirListAdapter() {
        if (directions != null) {
            return new ArrayAdapter<ContentDirection>(this, R.layout.dirnavi_list_item, R.id.txtMessage, directions) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    // Fonts are set on every bind, which covers recycled rows as well.
                    initDirItemView(v);
                    setupDirItemView(v, getItem(position), position == currentDirection);
                    return v;
                }
            };
        } else {
            // Null when no directions exist; ListView.setAdapter accepts null.
            return null;
        }
    }

    protected void initDirItemView(View v) {
        ViewHelper.setTextFont(v.findViewById(R.id.txtEDN), AppConfig.AB_FONT);
        ViewHelper.setTextFont(v.findViewById(R.id.txtEDS), AppConfig.STD_FONT);
        ViewHelper.setTextFont(v.findViewById(R.id.txtMessage), AppConfig.AB_FONT);
    }

    protected void setupDirItemView(View v, ContentDirection direction, boolean highlighted) {
        // The highlighted row gets a light overlay background; the others stay transparent.
        v.setBackgroundResource(highlighted ? R.color.ovl_full_lite : android.R.color.transparent);
        SEMCAUtils.imageLoad(v.findViewById(R.id.imgIcon), direction.getSimpleIcon(), getCached());
        ((TextView) v.findViewById(R.id.txtEDN)).setText(SEMCAUtils.formatDistance(direction.getDistInter()));
        ((TextView) v.findViewById(R.id.txtEDS)).setText(SEMCAUtils.formatDistance(direction.getDistStart()));
        ((TextView) v.findViewById(R.id.txtMessage)).setText(getString(R.string.navi_dir_message, direction.getCode(), direction.getSimpleText()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The switch item is added only when at least one direction exists; the list's tag records
        // whether it is open.
        if (directions != null && directions.size() > 0) {
            getMenuInflater().inflate(R.menu.dirnavi_menu, menu);
            menu.findItem(R.id.mnDirSwitch).setIcon(
                    findViewById(R.id.lvDirList).getTag() != null ? mn_ic_dir_hidden : mn_ic_dir_list);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes through onBackPressed so exitingNavigator is set.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.mnDirSwitch) {
            View v = findViewById(R.id.lvDirList);
            // A null tag means the list is hidden. It slides up, and then scrolls so the current
            // direction sits 8 pixels below the top.
            if (v.getTag() == null) { //show
                ViewHelper.simpleAnimate(v, R.anim.bottom_to_up, true,
                        () -> ((ListView) findViewById(R.id.lvDirList)).smoothScrollToPositionFromTop(currentDirection, 8));
                v.setTag(true);
            } else { //hide
                ViewHelper.simpleAnimate(v, R.anim.up_to_bottom, false);
                v.setTag(null);
            }
            // Rebuilds the menu so the icon matches the new list state.
            supportInvalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //////// ACT LIFECYCLE //////////
    protected LocationListener locUpd = location -> {
        // Direction is refreshed before the alert, so the alert's txtEDA text is the one that
        // stays.
        refreshDirection(location);
        refreshAlert(location);
    };

    protected void setProgressVisible(boolean visible) {
        findViewById(R.id.toolbar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected CompoundButton.OnCheckedChangeListener switchListener = (compoundButton, isChecked) -> {
        //in case off, destroyAlert
        if (!isChecked) destroyAlert();
    };

    protected boolean isBackgroundLocationPermissionGranted() {
        // Before Android Q background location is not a separate permission, so it counts as
        // granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Shows the background-location rationale until the user gives a final answer, stored in
     * shared preferences under a key for each OS range. The neutral button opens the privacy page
     * without storing an answer, so the dialog comes back on the next resume.
     */
    protected void checkAndInitLocationBackgroundPermission() {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later it appears only if the permission is missing and no earlier answer
            // was stored; "No thanks" and "Turn on" both store the answer, and "Turn on" also
            // requests the permission.
            if (!isBackgroundLocationPermissionGranted() && !App.shPrefs.getBoolean("maps_background_29", false)) {
                alert = new AlertDialog.Builder(this)
                        .setMessage(R.string.location_background_permission_rationale)
                        .setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> IntentHelper.openWeb(this, getPrivacyPolicyURL()))
                        .setNegativeButton(R.string.no_thanks, (dialog, which) -> App.shPrefs.edit().putBoolean("maps_background_29", true).apply())
                        .setPositiveButton(R.string.turn_on, (dialog, which) -> {
                            App.shPrefs.edit().putBoolean("maps_background_29", true).apply();
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                    PERM_REQ_CODE);
                        });
                alert.create().show();
            }
        } else {
            // Before Q nothing is requested; the dialog appears until OK is pressed.
            if (!App.shPrefs.getBoolean("maps_background_pre29", false)) {
                alert = new AlertDialog.Builder(this)
                        .setMessage(R.string.location_background_permission_rationale)
                        .setNeutralButton(R.string.privacy_open_bt, (dialog, which) -> IntentHelper.openWeb(this, getPrivacyPolicyURL()))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> App.shPrefs.edit().putBoolean("maps_background_pre29", true).apply());
                alert.create().show();
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The map is rebuilt on every start, so returning from the background gets a new map
        // helper.
        initMap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; the dialog itself decides whether it needs to show.
        checkAndInitLocationBackgroundPermission();
        naviForeground = true;
        // Clears any alert left from the background; the next off-track fix past the timeout shows
        // it again.
        destroyAlert();
        if (mapView != null) {
            mapView.initMap(false);
            // Restarts the updates onPause stopped; the first start waits for the directions.
            if (directions != null) LocationEngineHelpers.startLocationRequests(this, locUpd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending map loads are cancelled and any alert is cleared when the activity pauses.
        if (mapView != null) mapView.abortLoadings();
        destroyAlert();
        if (!exitingNavigator) {
            // Location updates stay on only when background navigation is enabled and background
            // location is granted; naviForeground stays true then so refreshAlert keeps alerting.
            naviForeground = AppConfig.FEAT_NAVIGATOR_BACKGROUND;
            if (!naviForeground || !isBackgroundLocationPermissionGranted()) {
                //stop listener
                LocationEngineHelpers.stopLocationRequests(this, locUpd);
            }
        } else {
            //stop listener
            LocationEngineHelpers.stopLocationRequests(this, locUpd);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // destroyAlert has already released the player in onPause, so only the reference is
        // dropped here.
        alertTone = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates kept for background navigation end with the activity.
        LocationEngineHelpers.stopLocationRequests(this, locUpd);
        // The map helper is destroyed with the activity.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Opened from the neutral button of the background-location dialog.
     */
    public abstract String getPrivacyPolicyURL();

}
