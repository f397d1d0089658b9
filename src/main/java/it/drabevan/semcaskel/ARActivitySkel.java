/*
 * Runs an augmented-reality screen that lays content points over the camera view and draws a small
 * radar. It shows either the points of a route or nearby category points. The static start methods
 * check permissions and pack the intent extras; onCreate reads them back to set the distance
 * thresholds, the AR views and the category filters. Each accepted location update starts a
 * background load through loadData. The results are then copied on the UI thread into the two
 * point lists, which the eye and radar views share by reference. The compass, the location
 * observer and the views are started in onResume and stopped in onPause.
 */
package it.drabevan.semcaskel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.appunta.android.location.LocationFactory;
import com.appunta.android.orientation.Orientation;
import com.appunta.android.orientation.OrientationManager;
import com.appunta.android.point.Point;
import com.appunta.android.point.renderer.PointRenderer;
import com.appunta.android.point.renderer.impl.SimplePointRenderer;
import com.appunta.android.ui.AppuntaView;
import com.appunta.android.ui.CameraView;
import com.appunta.android.ui.EyeView;
import com.appunta.android.ui.RadarView;
import com.mapbox.common.location.AccuracyLevel;
import com.mapbox.common.location.DeviceLocationProvider;
import com.mapbox.common.location.IntervalSettings;
import com.mapbox.common.location.Location;
import com.mapbox.common.location.LocationObserver;
import com.mapbox.common.location.LocationProviderRequest;
import com.mapbox.common.location.LocationServiceFactory;
import com.mapbox.maps.CoordinateBounds;

import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.components.FilterRowsSnippets;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.ExtHelper;
import it.drabevan.semcaskel.data.model.ARPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ARActivitySkel extends AppCompatActivity {

    protected CameraView camView;
    protected EyeView eyView;
    protected RadarView rdView;

    /**
     * These lists are handed to the views once in onCreate, so refreshes clear and refill them in
     * place rather than replacing them; they are locked while being rewritten.
     */
    private final List<Point> arPoints = new ArrayList<>();
    private final List<Point> radarPoints = new ArrayList<>();

    /* renderers */
    protected PointRenderer arRenderer;
    protected PointRenderer radarRenderer;

    /**
     * Bound to the thread that creates the activity; only used to clear the point selection a few
     * seconds after a tap.
     */
    private final Handler hnd = new Handler();

    /* modules */
    private OrientationManager compass;
    private DeviceLocationProvider locationEngine;
    private long lastLocTs = 0;
    /**
     * Minimum gap in milliseconds between two location updates that trigger a reload; see
     * tsOkForUpdate.
     */
    private final long LOC_TS_TIMEOUT = 30000;

    /**
     * Static, so the double-press-to-exit state is shared by every instance of this activity and
     * survives only for the three-second window set in onBackPressed.
     */
    private static boolean backPressed;

    /**
     * Toggling a filter calls refreshData, which resets the timestamp so the reload runs even
     * inside the 30-second window.
     */
    protected View.OnClickListener filterListener = v -> { FilterRowsSnippets.toggleFilterItem(v); refreshData(); };
    protected List<ContentCategory> contentCategories;
    protected String[] catsPresets = null;
    protected DrawableHelper.DrawableTransforms selectorTransType = DrawableHelper.DrawableTransforms.Alpha50;

    //parametri di configurazione
    protected int detailThresh;
    protected int radarThresh;
    protected int markerSize;
    protected int markerTextColor;

    /**
     * Used as the AR renderer; it assumes every point it draws is an ARPoint, so any other Point
     * type makes the cast throw ClassCastException.
     */
    private final PointRenderer pointRenderer = (point, canvas, orientation) -> {
        ARPoint arPoint = (ARPoint) point;
        arPoint.drawOnCanvas(canvas);
    };

    /**
     * Returns false without starting anything when permissions are missing; canStart has then
     * already asked for them, so the caller can retry later. The "cats_preset" extra holds the
     * categories enabled at launch time.
     */
    public static boolean startForRoute(
            FragmentActivity act,
            android.location.Location location,
            List<ReleasePage> children,
            boolean cached,
            List<ContentCategory> cats) {
        if (!canStart(act))
            return false;
        Intent I = new Intent(act, App.navigation.getARActivity());
        I.putExtra("location", new MyLatLng(location));
        I.putExtra("mode", "route_pois");
        I.putExtra("children", (Serializable) children);
        I.putExtra("cached", cached);
        I.putExtra("cats", (Serializable) cats);
        I.putExtra("cats_preset", ExtHelper.extractEnabledContentCats(cats));
        act.startActivity(I);
        return true;
    }

    public static boolean startForPoints(
            FragmentActivity act,
            android.location.Location location,
            List<ContentCategory> cats) {
        if (!canStart(act))
            return false;
        Intent I = new Intent(act, App.navigation.getARActivity());
        I.putExtra("location", new MyLatLng(location));
        I.putExtra("mode", "points");
        I.putExtra("cats", (Serializable) cats);
        I.putExtra("cats_preset", ExtHelper.extractEnabledContentCats(cats));
        act.startActivity(I);
        return true;
    }

    /**
     * Both mode checks read the "mode" extra set by the start methods; an intent with no extras
     * makes getExtras() return null and these throw.
     */
    protected boolean isRoute() {
        String m = getIntent().getExtras().getString("mode");
        return "route_pois".equals(m);
    }

    protected boolean isPoints() {
        String m = getIntent().getExtras().getString("mode");
        return "points".equals(m);
    }

    /**
     * Rebuilds the launch position from the serialized "location" extra; this is the point the
     * views use until the first live location arrives.
     */
    protected android.location.Location getStaticLocation() {
        MyLatLng l = (MyLatLng) getIntent().getExtras().getSerializable("location");
        return LocationFactory.createLocation(l.getLatitude(), l.getLongitude());
    }

    protected boolean getCached() {
        return getIntent().getBooleanExtra("cached", false);
    }

    public int getDetailThresh() {
        return detailThresh;
    }

    public int getRadarThresh() {
        return radarThresh;
    }

    public int getMarkerSize() {
        return markerSize;
    }

    public int getMarkerTextColor() {
        return markerTextColor;
    }

    public PointRenderer getRadarRenderer() {
        return radarRenderer;
    }

    public PointRenderer getArRenderer() {
        return arRenderer;
    }

    //region actv setup

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Zero intervals and zero displacement ask for updates as often as the provider will
        // deliver them; the 30-second gate in tsOkForUpdate is what limits reloads.
        LocationProviderRequest request = new LocationProviderRequest.Builder()
                .interval(new IntervalSettings.Builder().interval(0L)
                        .minimumInterval(0L)
                        .maximumInterval(0L).build()) // time between location updates
                .displacement(0.0F)                   // minimum displacement between location updates in meters
                .accuracy(AccuracyLevel.HIGH)         // accuracy level
                .build();

        locationEngine = LocationServiceFactory.getOrCreate()
                .getDeviceLocationProvider(request).getValue();

        // Order matters: the views must exist before initAREngine configures them, initResources
        // must set radarThresh before initAREngine uses it, and loadIntent must fill
        // contentCategories before initContentCategories reads it.
        initLayout();
        initAB();
        initResources();
        initAREngine(getStaticLocation());

        asLoad = null;

        //create the points lists for renderer
        eyView.setPoints(arPoints);
        // The views keep these same list objects, so later in-place updates in startRefreshData
        // show up without calling setPoints again.
        rdView.setPoints(radarPoints);

        //init sensors
        compass = new OrientationManager(this, OrientationManager.AxisMode.MODE_AR, orientationListener);

        loadIntent();

        initContentCategories();
    }

    protected void initAB() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A missing toolbar or background is ignored here; only the transparency is skipped.
        try {
            findViewById(R.id.toolbar).getBackground().setAlpha(AppTheme.TOOLBAR_ALPHA);
        } catch (Exception e) {
        }
        ABSHelper.setTitleWithFont(this, AppConfig.AB_FONT, App.APP_NAME);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void initLayout() {
        setContentView(R.layout.ar_activity);

        //camera view
        FrameLayout root = findViewById(R.id.rootFrame);
        camView = new CameraView(this);
        root.addView(camView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //eye view
        eyView = new EyeView(this);
        root.addView(eyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        //radar
        FrameLayout fl = new FrameLayout(this);
        rdView = new RadarView(this);
        rdView.setBackgroundResource(R.drawable.bkg_small);
        fl.addView(rdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The radar sits in its own square frame, ar_radar_size on each side, anchored to the
        // bottom-right corner of radarFrame.
        int sz = (int) getResources().getDimension(R.dimen.ar_radar_size);
        root = findViewById(R.id.radarFrame);
        root.addView(fl, new FrameLayout.LayoutParams(sz, sz, Gravity.BOTTOM | Gravity.RIGHT));
    }

    protected void initResources() {
        markerSize = getResources().getDimensionPixelSize(R.dimen.ar_marker_size);
        markerTextColor = getResources().getColor(R.color.quasinero);

        // Route mode uses wider ranges: with a route, points up to 10000 are kept and details
        // start at 1000, against 1000 and 500 in points mode. If the mode is neither, both stay 0.
        if (isPoints()) {
            radarThresh = 1000;
            detailThresh = 500;
        } else if (isRoute()) {
            radarThresh = 10000;
            detailThresh = 1000;
        }
    }

    private static final int PERMISSION_RUN_PERMISSIONS = 6606;

    /**
     * Stops at the first permission that is not granted and then asks for all three at once; the
     * answer arrives in the calling activity's permission callback under request code 6606.
     */
    private static boolean canStart(FragmentActivity activity) {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA};

        boolean hasPermission = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
                break;
            }
        }
        if (!hasPermission) {
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    PERMISSION_RUN_PERMISSIONS);
            return false;
        } else
            return true;
    }

    private void initAREngine(android.location.Location staticLocation) {
        //radar and clip distance
        eyView.setMaxDistance(radarThresh);
        rdView.setMaxDistance(radarThresh);

        //staticLocation
        eyView.setLocation(staticLocation);
        rdView.setLocation(staticLocation);

        //register listener
        eyView.setOnPointPressedListener(pointSelectorListener);
        rdView.setOnPointPressedListener(pointSelectorListener);

        // renderer
        arRenderer = pointRenderer;
        radarRenderer = new SimplePointRenderer();

        // The radar rotates this background drawable.
        rdView.setRotableBackground(R.drawable.arrow);
    }

    private void initContentCategories() {
        // With categories present, icons and AR markers are loaded off the UI thread and the
        // presets are applied before the filter rows are built on the UI thread. With a null or
        // empty list, populateFilters is called straight away.
        if (contentCategories != null && contentCategories.size() > 0)
            (new Thread(() -> {
                for (ContentCategory c : contentCategories) {
                    c.loadIcon(getResources());
                    c.loadARMarker(getResources());
                }
                ContentCategory.preset(contentCategories, catsPresets);
                runOnUiThread(() -> FilterRowsSnippets.populateFilters(
                        ARActivitySkel.this,
                        findViewById(R.id.llItemList),
                        R.layout.map_filter_item,
                        contentCategories,
                        filterListener));
            })).start();
        else
            FilterRowsSnippets.populateFilters(
                    ARActivitySkel.this,
                    findViewById(R.id.llItemList),
                    R.layout.map_filter_item,
                    contentCategories,
                    filterListener);
    }

    //endregion

    //region actv management
    protected void startLocationEngine() {
        // initialize the Location Engine.
        locationEngine.addLocationObserver(locUpd);
    }

    protected void stopLocationEngine() {
        locationEngine.removeLocationObserver(locUpd);
    }

    /**
     * Each extra is read on its own, so a failure leaves that field at its fallback: an empty list
     * for categories, null for presets.
     */
    protected void loadIntent() {
        contentCategories = new ArrayList<>();
        try {
            contentCategories = (List<ContentCategory>) getIntent().getExtras().getSerializable("cats");
        } catch (Exception e) {
            e.printStackTrace();
        }

        catsPresets = null;
        try {
            catsPresets = getIntent().getExtras().getStringArray("cats_preset");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //filters override
        if (isRoute() && AppConfig.FEAT_HIDE_SERVICES_IN_ROUTE_MAP) {
            contentCategories = new ArrayList<>();
            catsPresets = null;
        }
    }

    /**
     * Runs on a background thread and returns the pair as (AR points, radar points). Route
     * children are added first. Then each enabled category is queried inside a box built around
     * the location with radarThresh. For example, in points mode the box is built from 1000.
     */
    protected Pair<List<Point>,List<Point>> loadData(android.location.Location location) {

        List<Point> radar = new ArrayList<>();
        List<Point> ar = new ArrayList<>();

        if (isRoute()) {
            List<ReleasePage> children = (List<ReleasePage>) getIntent().getExtras().getSerializable("children");
            radar.addAll(ExtHelper.getARRadarItems(this, children));
            ar.addAll(ExtHelper.getARItems(this, children, getCached()));
        }

        if (contentCategories != null && contentCategories.size() > 0) {
            CoordinateBounds sbb = BBoxHelper.forgeBBox(com.mapbox.geojson.Point.fromLngLat(location.getLongitude(), location.getLatitude()), radarThresh);
            for (ContentCategory c : contentCategories) {
                if (c.enabled) {
                    List<PointLite> points = SEMCAInterface.getContentsPoint(c, sbb, getCached());
                    radar.addAll(ExtHelper.forgeARRadarItems(this, points));
                    ar.addAll(ExtHelper.forgeARItems(this, points, c.getARMarker()));
                }
            }
        }

        return new Pair<>(ar,radar);
    }

    /**
     * refreshData runs after the observer is registered, so the last known location is handled at
     * once rather than waiting for the next fix.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startLocationEngine();
        refreshData();
        compass.startSensor();
        if (rdView != null)
            rdView.startView();
        if (eyView != null)
            eyView.startView();
    }

    @Override
    protected void onPause() {
        // The shutdown mirrors onResume and also stops the camera stream; stopping the observer
        // means no new loads start while paused.
        super.onPause();
        //stop sensors
        compass.stopSensor();
        //stop locationEngine
        stopLocationEngine();
        //stop camera stream
        camView.stopCamera();
        //stop engine
        rdView.stopView();
        eyView.stopView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Setting lastLocTs to 0 makes tsOkForUpdate true, so the last known location is handled at
     * once instead of being dropped by the 30-second gate.
     */
    protected void refreshData() {
        lastLocTs = 0;
        locationEngine.getLastLocation(l -> {
            if (l != null) {
                locUpd.onLocationUpdateReceived(Collections.singletonList(l));
            }
        });
    }

    /**
     * True when the last accepted update is more than 30000 ms old. For example, if an update was
     * taken at T, a fix at T+10000 gives T < T-20000, which is false, so it is ignored. After 0 it
     * is always true.
     */
    private boolean tsOkForUpdate() {
        return (lastLocTs < (System.currentTimeMillis() - LOC_TS_TIMEOUT));
    }

    private void updateTs() {
        lastLocTs = System.currentTimeMillis();
    }

    //endregion

    //region listeners

    private final OrientationManager.OnOrientationChangedListener orientationListener = new OrientationManager.OnOrientationChangedListener() {

        @Override
        public void onOrientationChanged(Orientation orientation) {
            eyView.setOrientation(orientation);
            eyView.setPhoneRotation(OrientationManager.getPhoneRotation(ARActivitySkel.this));
            rdView.setOrientation(orientation);
        }
    };

    private final AppuntaView.OnPointPressedListener pointSelectorListener = new AppuntaView.OnPointPressedListener() {
        @Override
        public void onPointPressed(Point point) {
            // The first tap on a point selects it alone and schedules the selection to clear after
            // 3000 ms. A second tap within that time opens the detail of the point's related
            // object.
            if (point.isSelected()) {
                if (point instanceof ARPoint) {
                    ARPoint ap = (ARPoint) point;
                    dispatchDetail(ap.getRelatedObject());
                }
            } else {
                unselectAllPoints();
                point.setSelected(true);
                // The earlier reset is removed first, so the 3-second timer restarts from the
                // newest selection.
                hnd.removeCallbacks(resetSelected);
                hnd.postDelayed(resetSelected, 3000);
            }
        }
    };

    private final Runnable resetSelected = () -> unselectAllPoints();

    /**
     * Clears only the AR list; the radar points keep their selection state.
     */
    private void unselectAllPoints() {
        for (Point p : arPoints) {
            p.setSelected(false);
        }
    }

    protected LocationObserver locUpd = new LocationObserver() {
        @Override
        public void onLocationUpdateReceived(List<Location> locations) {
            // Only the first location in the batch is used. The Location it builds carries
            // latitude and longitude but no altitude, so startRefreshData later fills the altitude
            // from the loaded points.
            if (!locations.isEmpty() && tsOkForUpdate()) {
                android.location.Location location = new android.location.Location("");
                location.setLatitude(locations.get(0).getLatitude());
                location.setLongitude(locations.get(0).getLongitude());
                startRefreshData(location);
                updateTs();
            }
        }
    };

    private Thread asLoad;

    /**
     * Synchronized so that two quick updates cannot both replace asLoad at the same moment. A
     * previous loader thread is interrupted before the new one starts.
     */
    protected synchronized void startRefreshData(android.location.Location location) {
        if (asLoad != null) {
            asLoad.interrupt();
            asLoad = null;
        }

        setProgressVisibile(true);
        asLoad = new Thread(() -> {
            Pair<List<Point>,List<Point>> result = loadData(location);

            runOnUiThread(() -> {
                // The lists are changed only on the UI thread, under their own locks, and the AR
                // points have their altitude corrected against this location before they are
                // shown.
                if (result != null) {
                    synchronized (arPoints) {
                        arPoints.clear();
                        ExtHelper.correctAltitude(result.first, location);
                        arPoints.addAll(result.first);
                    }

                    synchronized (radarPoints) {
                        radarPoints.clear();
                        radarPoints.addAll(result.second);
                    }

                    // An altitude of exactly 0 is taken to mean it is unknown, and it is replaced
                    // by the average altitude of the loaded AR points.
                    if (location.getAltitude() == 0)
                        location.setAltitude(ExtHelper.extractAverageAltitude(result.first));

                    eyView.setPosition(location);
                    rdView.setPosition(location);
                }

                setProgressVisibile(false);
            });
        });
        asLoad.start();
    }

//endregion

    //region navs management

    @Override
    public void onBackPressed() {
        // The first press only shows a hint and arms the flag for 3000 ms; a second press within
        // that time closes the screen.
        if (!backPressed) {
            Toast.makeText(this, R.string.ar_press_back_again, Toast.LENGTH_SHORT).show();
            backPressed = true;
            new Handler().postDelayed(() -> backPressed = false, 3000);
        } else {
            finish();
        }
    }

    /**
     * Related objects that are neither PointLite nor ReleasePage are ignored, so tapping such a
     * point twice does nothing.
     */
    protected void dispatchDetail(Object val) {
        if (val instanceof PointLite || val instanceof ReleasePage)
            startActivity(SinglePageActivity.forgeBundle(this, val, getCached()));
    }

    public void setProgressVisibile(boolean visible) {
        findViewById(R.id.toolbar_progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //endregion

}
