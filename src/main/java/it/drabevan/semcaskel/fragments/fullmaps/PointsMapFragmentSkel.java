/*
 * Shows a full-screen map of content points (or services) for one content macro type, with a
 * category filter bar and an AR shortcut. A factory method sets the macro type and action bar
 * title; onViewCreated starts a worker thread that loads the categories, and onStart builds the
 * map helper around mapCallback. The callback's loadMapData creates a LazyLoaderOverlay whose
 * runUpdate builds markers for every enabled category inside the visible bounds. The filter bar
 * flips the categories' enabled flags and triggers a refresh when it closes. onPause records the
 * camera, which is saved, restored in onCreate and applied once by postLoad.
 */
package it.drabevan.semcaskel.fragments.fullmaps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapInitOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.overlays.LazyLoaderOverlay;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.semcaskel.ARActivitySkel;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses can change the layouts, set INJECT_EVENTS or categoriesPreset, and override the hook
 * methods setLayoutFeatures, initCatFilter and mapInitOptions.
 */
public class PointsMapFragmentSkel extends Fragment {
    protected MapViewHelper mapView;
    protected LazyLoaderOverlay itemLoader;
    /**
     * Passed to MyMapViewHelper each time the map is rebuilt in onStart.
     */
    protected String mapStyle = AppConfig.MAP_SERVICE_LAYER;
    protected String abTitle;
    /**
     * Worker thread that loads the categories; onPause interrupts it.
     */
    protected Thread asContentLd;
    /**
     * Set to "service" or "point" by the factories. While it is null no categories load, and
     * "service" picks the service click handler in onInfoWindowClick.
     */
    protected String contentMacroType;
    /**
     * Stays null until the worker thread assigns it. Being non-null is what shows the filter menu
     * item and lets runUpdate add markers.
     */
    protected List<ContentCategory> contentCategories;
    /**
     * Handed to ContentCategory.preset along with the loaded categories.
     */
    protected String[] categoriesPreset = null;
    protected int LAYOUT_R = R.layout.points_map_fragment, LAYOUT_FILTER_ITEM_R = R.layout.category_filter_item;
    /**
     * When true, the events category from SEMCAVolatileCache is appended to the loaded categories
     * if it is available.
     */
    protected boolean INJECT_EVENTS = false;
    /**
     * Captured in onPause, written to the saved state and rebuilt in onCreate. postLoad applies it
     * once and then clears it, so later loads center on the user instead.
     */
    private CameraState lastCamera = null;

    private final View.OnClickListener btListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Centers the map on the user; the other button opens the AR view.
            if (v.getId() == R.id.btCenterLocation)
                mapView.centerUser();
            else if (v.getId() == R.id.btAR) {
                try {
                    // The AR view needs a location. A null result, or an exception thrown while
                    // requesting it, shows the same "not available" toast.
                    LocationEngineHelpers.getLastLocationAsync(getContext(), (location) -> {
                        if (location != null) {
                            ARActivitySkel.startForPoints(getActivity(), location, contentCategories);
                        } else
                            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                    });
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Fields are set directly on the instance from App.navigation rather than through arguments.
     * They survive recreation only because onSaveInstanceState stores them.
     */
    public static PointsMapFragmentSkel forgeServicesMapFragment(Context ctx) {
        PointsMapFragmentSkel pmf = App.navigation.getPointsMapFragRaw();
        pmf.contentMacroType = "service";
        pmf.abTitle = ctx.getString(R.string.services_title);
        return pmf;
    }

    public static PointsMapFragmentSkel forgePointsMapFragment(Context ctx) {
        PointsMapFragmentSkel pmf = App.navigation.getPointsMapFragRaw();
        pmf.contentMacroType = "point";
        pmf.abTitle = ctx.getString(R.string.pois_title);
        return pmf;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The map helper exists only from onStart on; the null checks in other callbacks rely on
        // this reset.
        mapView = null;

        // restore state
        if (savedInstanceState != null) {
            // Only the center and zoom are restored; padding is 1 on each side and bearing and
            // pitch are 0. If the camera keys were never written, getDouble yields 0.0, so the
            // camera sits at longitude 0, latitude 0, zoom 0.
            lastCamera = new CameraState(Point.fromLngLat(savedInstanceState.getDouble("last_camera_lon"), savedInstanceState.getDouble("last_camera_lat")), new EdgeInsets(1, 1, 1, 1), savedInstanceState.getDouble("last_camera_zoom"), 0, 0);
            contentMacroType = savedInstanceState.getString("macroType");
            abTitle = savedInstanceState.getString("ab_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain btCenterLocation, btAR, scrCats and llCats, because their views
        // are looked up and used without null checks.
        View v = inflater.inflate(LAYOUT_R, container, false);
        setLayoutFeatures(v);

        int[] buttons = {R.id.btCenterLocation, R.id.btAR};

        for (int i = 0; i < buttons.length; i++) {
            v.findViewById(buttons[i]).setOnClickListener(btListener);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title comes from the factory or from the restored state.
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, abTitle);

        loadContentCategories();
    }

    protected void loadContentCategories() {

        // Loads at most once per instance: once categories exist, a recreated view reuses them.
        if (contentMacroType != null && contentCategories == null) {
            asContentLd = new Thread(() -> {

                try {
                    contentCategories = SEMCAInterface.getContentCategories(getActivity(), contentMacroType, false, false, true, true, false);
                    // The events category is added only to a list that loaded successfully.
                    if (contentCategories != null && INJECT_EVENTS && SEMCAVolatileCache.isEventsCatAvailable())
                        contentCategories.add(SEMCAVolatileCache.getEventsCategory());

                    ContentCategory.preset(contentCategories, categoriesPreset);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Posts back to the UI thread only while the fragment is still attached and has a
                // view.
                if (getActivity() != null && getView() != null)
                    getActivity().runOnUiThread(() -> {
                        // The view may have been destroyed since the check above.
                        if (getView() == null) return;
                        // invalidateOptionsMenu re-runs onCreateOptionsMenu so the filter item
                        // appears. The first refresh starts here only if the map and loader are
                        // already set up.
                        if (contentCategories != null && mapView != null) {
                            getActivity().invalidateOptionsMenu();

                            // start loading items now
                            if (itemLoader != null)
                                itemLoader.startRefresh();
                        }
                    });
            });

            asContentLd.start();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_map, menu);
        // Hidden until the categories have loaded, so the filter can't open with a null list.
        menu.findItem(R.id.mnFilter).setVisible(contentCategories != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnFilter) {
            toggleFilter();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void toggleFilter() {
        // The tag on scrCats marks the bar's state: true while open, null while closed.
        View view = getView().findViewById(R.id.scrCats);

        // remove filter bar
        if (view.getTag() != null) {
            ViewHelper.simpleAnimate(view, R.anim.left_to_right, false);
            view.setTag(null);

            // Checkbox changes take effect only here, when the bar closes and the loader refreshes
            // with the new enabled flags.
            itemLoader.startRefresh();
        } else {
            initFilterList(view);
        }
    }

    protected void initFilterList(View view) {
        final LinearLayout llCats = getView().findViewById(R.id.llCats);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Clears old rows so reopening the bar doesn't duplicate them; subclasses can add their
        // own views.
        initCatFilter((ViewGroup) view, llCats);

        for (ContentCategory c : contentCategories)
            llCats.addView(getFilterItemRow(inflater, llCats, c));

        ViewHelper.simpleAnimate(view, R.anim.right_to_left, true);
        view.setTag(true);
    }

    protected void initCatFilter(ViewGroup root, ViewGroup llCats) {
        llCats.removeAllViews();
    }

    protected View getFilterItemRow(LayoutInflater inflater, ViewGroup root, ContentCategory c) {
        View itemView = inflater.inflate(LAYOUT_FILTER_ITEM_R, root, false);
        // The category is stored as the row's tag so the shared filterListener can find it.
        itemView.setTag(c);
        itemView.setOnClickListener(filterListener);

        ViewHelper.setTextFont(itemView.findViewById(R.id.txtRight), AppConfig.STD_FONT);
        ((TextView) itemView.findViewById(R.id.txtRight)).setText(c.title);
        // The category's marker image is loaded into the row icon by the universal image loader.
        ImageLoader.getInstance().displayImage(c.markerPath, ((ImageView) itemView.findViewById(R.id.imgLeft)));
        ((CheckBox) itemView.findViewById(R.id.chkRight)).setChecked(c.enabled);

        return itemView;
    }

    /**
     * Flips enabled on the same ContentCategory object that runUpdate reads, so the change shows
     * on the next refresh.
     */
    protected View.OnClickListener filterListener = (view) -> {
        if (view.getTag() != null && view.getTag() instanceof ContentCategory) {
            ContentCategory filter = (ContentCategory) view.getTag();
            // invert
            filter.enabled = !filter.enabled;
            ((CheckBox) view.findViewById(R.id.chkRight)).setChecked(filter.enabled);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // A new helper is built on every start from the current view, since onPause and
        // onDestroyView tear down the old loading and map.
        mapView = new MyMapViewHelper(getActivity(), getView(), mapStyle, mapCallback);
        mapView.initMap(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            // Stored here because onSaveInstanceState runs later and reads lastCamera instead of
            // the map.
            lastCamera = mapView.getCameraPosition();
            // Stops map loading, the category thread and the item loader, then hides the progress
            // indicator, which otherwise could stay visible.
            mapView.abortLoadings();
        }

        if (asContentLd != null)
            asContentLd.interrupt();

        if (itemLoader != null)
            itemLoader.quitAll();

        mapCallback.toggleProgress(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("macroType", contentMacroType);
        outState.putString("ab_title", abTitle);

        // save last map camera. This will be restored if the instance is not new
        if (mapView != null && lastCamera != null) {
            outState.putDouble("last_camera_lat", lastCamera.getCenter().latitude());
            outState.putDouble("last_camera_lon", lastCamera.getCenter().longitude());
            outState.putDouble("last_camera_zoom", lastCamera.getZoom());
        }
    }

    /**
     * Hook for subclasses to adjust the inflated layout before the buttons are wired.
     */
    protected void setLayoutFeatures(View view) {
    }

    /**
     * Default hook returns the options unchanged.
     */
    protected MapInitOptions mapInitOptions(MapInitOptions options) {
        return options;
    }

    /**
     * Shows progress in the action bar and feeds map data to the helper.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public void toggleProgress(boolean progress) {
            MyViewHelper.toggleABProgress((AppCompatActivity) getActivity(), progress);
        }

        @Override
        public MapData loadMapData(final MapViewHelper mapView) {
            final Context ctx = mapView.getMapView().getContext();

            // Any previous loader is quit first, so updates from an older map stop before the new
            // loader takes over.
            if (itemLoader != null) {
                itemLoader.quitAll();
                itemLoader = null;
            }

            // Each update is handed the visible bounds and camera and returns a fresh MapData
            // holding the markers for those bounds.
            itemLoader = new LazyLoaderOverlay(mapView, new LazyLoaderOverlay.LazyLoaderListener() {
                @Override
                public MapData runUpdate(final CoordinateBounds bounds, CameraState cameraPosition) {
                    MapData data = new MapData();
                    if (contentCategories != null) {
                        // Fallback marker, used whenever a category's marker image cannot be
                        // loaded.
                        final Bitmap defaultMarker = BitmapFactory.decodeResource(ctx.getResources(), AppConfig.MAP_BASE_DRW);
                        final List<PointLite> mergedPoints = new ArrayList<>();

                        for (ContentCategory c : contentCategories) {
                            if (c.enabled) {
                                // Events are filtered against the visible bounds here. As for the
                                // other categories, a marker image that cannot be loaded gives way
                                // to the fallback marker.
                                if (SEMCAVolatileCache.isEventsCat(c)) {
                                    // Events come from the in-memory cache and are filtered
                                    // against the bounds here, unlike points, which are fetched by
                                    // bounds.
                                    List<Event> events = SEMCAVolatileCache.getEvents(null);
                                    if (events != null) {
                                        Bitmap markerBmp;
                                        try {
                                            markerBmp = ViewHelper.getDrawableFromURL(ctx.getResources(), c.markerPath).getBitmap();
                                        } catch (Exception ex) {
                                            markerBmp = null;
                                            ex.printStackTrace();
                                        }

                                        for (Event e : events)
                                            if (e.hasGeo() && bounds.contains(e.getGeo().getPoint(), true)) {
                                                // Every event marker goes under the key "events".
                                                MapDataHelper.addPointMarker(data, (markerBmp != null) ? markerBmp : defaultMarker, "events", e, true);
                                            }
                                    }
                                } else {
                                    // Points of this category inside the visible bounds.
                                    List<PointLite> pointsByCat = SEMCAInterface.getContentsPoint(c, bounds, false);
                                    PointLite.mergePoints(pointsByCat, mergedPoints);

                                    if (pointsByCat != null) {
                                        Bitmap markerBmp;
                                        try {
                                            markerBmp = ViewHelper.getDrawableFromURL(ctx.getResources(), c.markerPath).getBitmap();
                                        } catch (Exception e) {
                                            markerBmp = null;
                                            e.printStackTrace();
                                        }

                                        for (PointLite p : pointsByCat) {
                                            // Markers are grouped by category slug; for example,
                                            // slug "food" gives the key "pointlite_food".
                                            MapDataHelper.addPointMarker(data, (markerBmp != null) ? markerBmp : defaultMarker, "pointlite_" + c.slug, p, true);
                                        }
                                    }

                                }
                            }
                        }
                    }
                    return data;
                }

                @Override
                public void updateRunning(boolean start) {
                    toggleProgress(start);
                }
            });

            // Returns an empty set, because the markers arrive later through itemLoader's updates.
            return new MapData();
        }

        @Override
        public boolean postLoad(MapViewHelper mapView) {
            // A restored camera wins once and is then cleared, so later loads center on the user.
            if (lastCamera != null) {
                mapView.centerTo(lastCamera.getCenter(), true);
                lastCamera = null;
            } else
                mapView.centerUser();
            return true;
        }

        @Override
        public boolean onInfoWindowClick(Object data) {
            // Services use their own click handler; every other macro type uses the generic one
            // with false.
            if ("service".equals(contentMacroType)) return App.navigation.clickListenerService(getActivity().getSupportFragmentManager(), data);
            return App.navigation.clickListener(getActivity().getSupportFragmentManager(), data, false);
        }

        @Override
        public void onInfoWindowOpen(View infoView, Object data) {
            // The image view shows only for a PointLite with an image; events and image-less
            // points hide it.
            if (data instanceof PointLite) {
                PointLite p = (PointLite) data;
                if (p.getImage() != null) {
                    SEMCAUtils.imageLoad((ImageView) infoView.findViewById(R.id.infowindow_image), p.getImage(), false);
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                } else {
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
                }
            } else {
                infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
            }
        }
    };
}
