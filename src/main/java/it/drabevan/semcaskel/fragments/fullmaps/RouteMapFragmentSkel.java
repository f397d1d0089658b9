/*
 * Shows one route on a map, taking it from the fragment arguments either as the content of a
 * release page or as a route on its own. The map is built by a MapViewHelper whose callback works
 * out the route's bounding area and then hands all drawing to a LazyLoaderOverlay, which rebuilds
 * the markers and paths for the visible area on each run. Issues, suggestions, service categories
 * and layers are fetched on background threads when the view is created, and each finished fetch
 * asks the loader to refresh. A side panel of category and layer rows flips their enabled flags,
 * and the next loader run reads those flags. The lifecycle methods create the map in onStart,
 * initialise it in onResume, stop loading and keep the camera in onPause, and save that camera to
 * the bundle so onCreate can restore it.
 */
package it.drabevan.semcaskel.fragments.fullmaps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.drawables.TextDrawable;
import it.drabevan.android.midalib.mapbox.overlays.LazyLoaderOverlay;
import it.drabevan.android.midalib.recycler.GenericImageLabel;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.ContentLayer;
import it.drabevan.android.semcalib.model.contents.LayerItem;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.ARActivitySkel;
import it.drabevan.semcaskel.CycleNaviActivitySkel;
import it.drabevan.semcaskel.DirectionNaviActivitySkel;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MapNaviHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RouteMapFragmentSkel extends Fragment {

    /**
     * Created anew in every onStart, so it is null before the first start; the fetch callbacks
     * check it before asking for a refresh.
     */
    protected MapViewHelper mapView;
    /**
     * Camera to restore on the next postLoad, filled from the saved bundle in onCreate or from the
     * live map in onPause, and cleared once postLoad has used it.
     */
    private CameraState lastCamera = null;
    /**
     * Stays true until the first postLoad, so the map centres on the content only once and later
     * reloads keep the user's view.
     */
    private boolean firstLoad = true;

    // route obj
    protected Route routeObj;
    /**
     * When present, its content is the route and its children add points, child routes and tracks
     * to the map; when null, the route comes straight from the "route" argument.
     */
    protected ReleasePage relPage;

    // additional data
    protected List<ContentCategory> contentCategories = null;
    /**
     * Passed as the type to getContentCategories; loadContentCategories skips the fetch entirely
     * when this is null.
     */
    protected String contentMacroType = "service"; // default type, can be null
    /**
     * Handed to ContentCategory.preset together with the freshly loaded list, on the worker
     * thread, before any refresh is posted.
     */
    protected String[] categoriesPreset = null; // cats visible on map at open
    protected List<ContentLayer> contentLayers = null;
    protected List<ContentIssue> issues;
    protected List<ContentSuggestion> suggestions;
    /**
     * Built in loadMapData and replaced on each map load after quitAll on the old one; null until
     * the first load, which is why every fetch callback checks it.
     */
    protected LazyLoaderOverlay itemLoader;

    // injectors and config (redefine according your needs)
    protected boolean MAP_SHOW_SCALE = false;
    /**
     * When true the AR button in the layout is hidden; the mnAR menu item is handled by
     * onOptionsItemSelected either way.
     */
    protected boolean SHOW_AR_IN_MENU = false;
    protected int LAYOUT_R = R.layout.route_map_fragment;
    protected int LAYOUT_FILTER_ITEM_R = R.layout.category_filter_item;
    /**
     * When true and the volatile cache reports an events category, that category is appended to
     * the loaded categories, so events appear both on the map and in the filter panel.
     */
    protected boolean INJECTS_EVENTS = false;
    /**
     * Value in dp, converted to pixels in onStart for the top margin of the scale bar and
     * attribution; -1 leaves those margins as they are.
     */
    protected float SCALE_MARGIN_TOP = 48f; // 48dp

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the filter and AR menu items never
        // appear.
        setHasOptionsMenu(true);

        // load content
        relPage = (ReleasePage) getArguments().getSerializable("relPage");
        // The release page content must be a Route, or the cast throws. Both fields can end up
        // null, and onViewCreated then leaves the screen.
        routeObj = relPage!=null ? (Route) relPage.getContent() : (Route) getArguments().getSerializable("route");


        // restore
        //-------------
        if(savedInstanceState != null){
            // Rebuilds the camera from the lon, lat and zoom keys written by onSaveInstanceState,
            // with padding 1 on each side and bearing and pitch set to 0.
            lastCamera = new CameraState(Point.fromLngLat(savedInstanceState.getDouble("last_camera_lon"), savedInstanceState.getDouble("last_camera_lat")), new EdgeInsets(1,1,1,1),savedInstanceState.getDouble("last_camera_zoom"), 0.0, 0.0);
        }
    }

    /**
     * Reads the "cached" argument, which Bundle returns as false when it is missing. The value is
     * passed to the track, waypoint and content fetches and to image loads, except where a call
     * passes false explicitly.
     */
    protected boolean getCached(){
        return getArguments().getBoolean("cached");
    };

    protected void setLayoutFeatures(View root){
        // Each button is shown only when its feature flag is on; GONE also removes it from the
        // layout.
        root.findViewById(R.id.btNavigator).setVisibility(AppConfig.FEAT_NAVIGATOR ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.btAR).setVisibility((!SHOW_AR_IN_MENU && AppConfig.FEAT_AR) ? View.VISIBLE : View.GONE); // injects AR only if not in menu
        // The feedback button appears when either issues or suggestions are enabled, but the popup
        // built by forgeFeedbackChoices lists both choices regardless.
        root.findViewById(R.id.btFeedback).setVisibility((AppConfig.FEAT_ISSUE_ROUTE || AppConfig.FEAT_SUGGESTION) ? View.VISIBLE : View.GONE);
    }

    // --------------- layout & setup -----------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // LAYOUT_R lets subclasses swap the layout; any replacement must still hold the five
        // button ids plus mapPlaceholder, scrCats and llCats, since they are looked up without
        // null checks.
        View root = inflater.inflate(LAYOUT_R, container, false);
        setLayoutFeatures(root);

        // enable listeners
            int[] btIds = new int[]{R.id.btCenterContent, R.id.btCenterLocation, R.id.btFeedback, R.id.btAR, R.id.btNavigator};
            // All five buttons share btListener, which dispatches on the view id; hidden buttons
            // still get the listener.
            for(int btId : btIds) root.findViewById(btId).setOnClickListener(btListener);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ABS title
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.route_title));

        // if null -- something went wrong --> press back
        if(relPage == null && routeObj == null) requireActivity().onBackPressed();

        // background load data
        loadIssues();
        // Each loader starts a thread only while its list is still null, so when the view is
        // recreated in the same fragment instance, data already fetched is reused rather than
        // fetched again.
        loadSuggestions();
        if(!AppConfig.FEAT_HIDE_SERVICES_IN_ROUTE_MAP){ // load categories and layers only if services not hidden
            loadContentCategories();
            loadContentLayers();
        }

    }

    /**
     * Fetches the issues for the route's id on a worker thread and stores them in the field. An
     * exception, including a null routeObj, is only printed and leaves issues null, so a later
     * call tries again.
     */
    protected void loadIssues(){
        if (AppConfig.FEAT_ISSUE_ROUTE) { // load issues for content
            if (issues == null) {
                new Thread(() -> {
                    try {
                        issues = SEMCAInterface.getContentIssues(getActivity(), this.routeObj.getId(), getCached(), false, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the activity or view is gone, the result is kept but no refresh is
                    // posted; the next loader run still draws it because runUpdate reads the field
                    // directly.
                    if(getActivity()!=null && getView()!=null) getActivity().runOnUiThread(() -> {
                        if (issues != null && mapView != null)
                            if (itemLoader != null) itemLoader.startRefresh();
                    });
                }).start();
            }
        }

    }
    /**
     * Same pattern as loadIssues, but the fetch is not tied to the route's id, and it is gated by
     * the suggestion feature flag.
     */
    protected void loadSuggestions(){
        if (AppConfig.FEAT_SUGGESTION) { // load suggestions
            if (suggestions == null) {
                new Thread(() -> {
                    try {
                        suggestions = SEMCAInterface.getContentSuggestion(getActivity(), false, false, true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(getActivity()!=null && getView()!=null) getActivity().runOnUiThread(() -> {
                        if (suggestions != null && mapView != null)
                            if (itemLoader != null) itemLoader.startRefresh();
                    });
                }).start();
            }
        }

    }

    /**
     * Loads the categories of contentMacroType, optionally adds the events category, and applies
     * the preset. Once they are in, the UI thread rebuilds the options menu as well as refreshing
     * the loader, because the filter item's visibility depends on this list.
     */
    protected void loadContentCategories(){
        if (contentMacroType != null) {
            if (contentCategories == null) {
                new Thread(() -> {
                    try {
                        contentCategories = SEMCAInterface.getContentCategories(getActivity(), contentMacroType, false, false, true, true, false);
                        if (contentCategories != null && INJECTS_EVENTS) {
                            if (SEMCAVolatileCache.isEventsCatAvailable())
                                contentCategories.add(SEMCAVolatileCache.getEventsCategory());
                        }
                        // Runs on the worker thread before the UI refresh is posted, so whatever
                        // it changes is already in place when the loader redraws.
                        ContentCategory.preset(contentCategories, categoriesPreset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(getActivity()!=null && getView()!=null) getActivity().runOnUiThread(() -> {
                        if (contentCategories != null && mapView != null) {
                            // Causes onCreateOptionsMenu to run again, which now finds
                            // contentCategories non-null and shows mnFilter.
                            if (getActivity() != null) getActivity().invalidateOptionsMenu();
                            if (itemLoader != null) itemLoader.startRefresh();
                        }
                    });
                }).start();
            }
        }

    }
    /**
     * No feature flag is checked here; onViewCreated is what skips this call when services are
     * hidden in the route map.
     */
    protected void loadContentLayers(){

        if (contentLayers == null) {
            new Thread(() -> {
                try {
                    contentLayers = SEMCAInterface.getContentLayers(getActivity(), false, true, true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(getActivity()!=null && getView()!=null) getActivity().runOnUiThread(() -> {
                    if (contentLayers != null && mapView != null)
                        if (itemLoader != null) itemLoader.startRefresh();
                });
            }).start();
        }

    }

    /**
     * The slugs "issue" and "suggestion" must match the cases in openFeedbackPopup; an override
     * may add choices, but a slug with no matching case does nothing after the dialog closes.
     */
    protected List<GenericImageLabel> forgeFeedbackChoices(){

        List<GenericImageLabel> data = new ArrayList<>();
        data.add(new GenericImageLabel("issue", getString(R.string.route_add_issue_dialog), R.drawable.ic_add_issue));
        data.add(new GenericImageLabel("suggestion", getString(R.string.route_add_suggestion_dialog), R.drawable.ic_add_suggestion));
        return data;
    }

    protected void openFeedbackPopup() {

        List<GenericImageLabel> data = forgeFeedbackChoices();

        // Rows use popup_selector_item with txtRight as the adapter's text view; getView then
        // overwrites that text with the item's label and sets the font and icon.
        final ArrayAdapter<GenericImageLabel> adapter = new ArrayAdapter<GenericImageLabel>(getActivity(), R.layout.popup_selector_item, R.id.txtRight, data) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                GenericImageLabel item = getItem(position);

                ((TextView) v.findViewById(R.id.txtRight)).setText(item.label);
                ViewHelper.setTextFont(v.findViewById(R.id.txtRight), AppConfig.STD_FONT);

                // Items carrying an image path load it asynchronously through the image loader;
                // the others use their drawable resource.
                if(item.isImagePath()) ImageLoader.getInstance().displayImage(item.imagePath, (ImageView) v.findViewById(R.id.imgLeft)); // set image path
                else ((ImageView) v.findViewById(R.id.imgLeft)).setImageResource(item.drawableR); // else set resource

                return v;
            }
        };

        // A checked index of -1 means nothing is preselected. Picking a row closes the dialog
        // first and then dispatches on the row's slug.
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog)).setSingleChoiceItems(adapter, -1, (dialog, which) -> {
            // close dialog
            dialog.dismiss();
            // perform callback
            switch (adapter.getItem(which).slug) {
                // The issue form needs a logged-in user. Otherwise the host, which must be a
                // MainActivity for the cast to work, opens the user screen and receives the same
                // form navigation as a callback.
                case "issue":
                    // check if user is logged in
                    if (SEMCAUser.isLoggedIn())
                        FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeIssueFormFragment(routeObj));
                    else
                        ((MainActivity) getActivity()).openUserOnStack(() -> FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeIssueFormFragment(routeObj)));
                    break;
                // Same login handling as for issues, but this form is built without the route.
                case "suggestion":
                    // check if user is logged in
                    if (SEMCAUser.isLoggedIn())
                        FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeSuggestionFormFragment());
                    else
                        ((MainActivity) getActivity()).openUserOnStack(() -> FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeSuggestionFormFragment()));
                    break;
            }
        }).setNeutralButton(android.R.string.cancel, null).create().show();
    }

    // ------------------------------
    // ---------- Options Menu ------
    // ------------------------------
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The filter item shows only once categories have loaded; layers alone do not make it
        // visible.
        inflater.inflate(R.menu.route_map, menu);
        menu.findItem(R.id.mnFilter).setVisible(contentCategories != null);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Consumed here: toggleFilter opens or closes the side panel.
        if (item.getItemId() == R.id.mnFilter) {
            toggleFilter();
            return true;
        }

        // AR is launched, but the call then falls through to the base class, so the value returned
        // is whatever super returns.
        if (item.getItemId() == R.id.mnAR) {
            launchAR();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for the last known location asynchronously. With a location, it opens the AR screen for
     * the current categories, which may still be null if they have not loaded. With none, or if
     * the request throws straight away, it shows the same toast.
     */
    protected void launchAR(){
        try {
            LocationEngineHelpers.getLastLocationAsync(getContext(), last -> {
                if (last != null) {
                    ARActivitySkel.startForPoints(getActivity(), last, contentCategories);
                } else
                    Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
            });
        }catch (Exception e){
            Toast.makeText(getActivity(), R.string.ar_location_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The panel's tag records its state: non-null means open. Closing animates the panel out,
     * clears the tag, and refreshes the loader; that refresh is what applies the enabled flags
     * toggled in the panel, since the row clicks do not redraw the map.
     */
    protected void toggleFilter() {
        View scrCats = getView().findViewById(R.id.scrCats);
        if (scrCats.getTag() != null) {
            // is already open, animate and close
            ViewHelper.simpleAnimate(scrCats, R.anim.left_to_right, false);
            scrCats.setTag(null);
            itemLoader.startRefresh();
        } else {
            initFilterList(scrCats);
        }
    }

    /**
     * Rebuilds every row on each opening from the current lists, so categories or layers that
     * finished loading after the last opening appear. It then slides the panel in and marks it
     * open through the tag.
     */
    protected void initFilterList(View scrCats){

        LinearLayout llCats = getView().findViewById(R.id.llCats);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Overridable hook whose base version only clears the old rows; an override that does not
        // clear them would stack duplicate rows on each opening.
        initCatFilter((ViewGroup) scrCats,llCats);

        if (contentCategories != null) {
            // add each category
            for (ContentCategory cat : contentCategories)
                llCats.addView(getFilterItemRow(inflater, llCats, cat));
        }

        if (contentLayers != null) {
            // add each layer
            for (ContentLayer cat : contentLayers)
                llCats.addView(getFilterItemRow(inflater, llCats, cat));
        }

        ViewHelper.simpleAnimate(scrCats, R.anim.right_to_left, true);
        scrCats.setTag(true);

    }

    protected void initCatFilter(ViewGroup scrCats, ViewGroup llCats){
        llCats.removeAllViews();
    }

    /**
     * The row's tag is the category object from contentCategories itself, so filterListener flips
     * the same object that runUpdate reads; the checkbox starts at the current enabled value.
     */
    protected View getFilterItemRow(LayoutInflater inflater, ViewGroup parent, ContentCategory cat){
        View item = inflater.inflate(LAYOUT_FILTER_ITEM_R, parent, false);
        item.setTag(cat);
        item.setOnClickListener(filterListener);

        ViewHelper.setTextFont(item.findViewById(R.id.txtRight), AppConfig.STD_FONT);
        ((TextView)item.findViewById(R.id.txtRight)).setText(cat.title);
        ImageLoader.getInstance().displayImage(cat.markerPath, ((ImageView)item.findViewById(R.id.imgLeft)));
        ((CheckBox)item.findViewById(R.id.chkRight)).setChecked(cat.enabled);

        return item;
    }

    /**
     * Same as the category row, but it shows the layer's label and tags the ContentLayer object
     * from contentLayers.
     */
    protected View getFilterItemRow(LayoutInflater inflater, ViewGroup parent, ContentLayer cat){
        View item = inflater.inflate(LAYOUT_FILTER_ITEM_R, parent, false);
        item.setTag(cat);
        item.setOnClickListener(filterListener);

        ViewHelper.setTextFont(item.findViewById(R.id.txtRight), AppConfig.STD_FONT);
        ((TextView)item.findViewById(R.id.txtRight)).setText(cat.label);
        ImageLoader.getInstance().displayImage(cat.markerPath, ((ImageView)item.findViewById(R.id.imgLeft)));
        ((CheckBox)item.findViewById(R.id.chkRight)).setChecked(cat.enabled);

        return item;
    }

    // ----------- map CALLBACKS -------------
    public MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {

        // Bounds of the route geometry computed in loadMapData and returned by getContentArea;
        // null until the first load.
        private CoordinateBounds contentArea = null;

        @Override
        public CoordinateBounds getContentArea() {
            return contentArea;
        }

        // Computes only the area and sets up the lazy loader; the MapData it returns is empty. The
        // area merges each track segment, each waypoint unless direction routing is on, and each
        // child point that has a geo position.
        @Override
        public MapData loadMapData(MapViewHelper mapView) {

            MapData mapData = new MapData();
            Context ctx = mapView.getMapView().getContext();

            // forge area merging every item
            //-------------------------------

            // track points (areas)
            List<List<MyLatLng>> track = routeObj.getTrackPoints(ctx, getCached());
            // A route without track points adds nothing here, so the area then comes only from
            // waypoints and child points.
            if (track != null)
                for (List<MyLatLng> trk : track)
                    mapData.addArea(MyLatLng.castLatLng(trk));

            // waypoints point (area)
            if(!AppConfig.FEAT_DIRECTION_ROUTE && routeObj.getWaypoints(ctx, getCached()) != null)
                for (GPXParser.Waypoint wpt : routeObj.getWaypoints(ctx, getCached()))
                    mapData.addArea(wpt.point.getPoint());

            // children
            if (relPage != null) {
                // Only PointLite children widen the area; RouteLite children are drawn by
                // runUpdate but do not count toward the content area.
                for (ReleasePage child : relPage.getChildren()) {
                    if (child.getContent() instanceof PointLite) {
                        PointLite point = (PointLite) child.getContent();
                        if (point.getGeo() != null)
                            mapData.addArea(point.getGeo().getPoint());
                    }
                }
            }


            // set area
            contentArea = mapData.area();


            // start lazy loader for the other contents
            //-----------------------------------------------------

            if(itemLoader!=null) {
                // The previous loader is stopped before being replaced, so two loaders never keep
                // drawing onto the same map.
                itemLoader.quitAll();
                itemLoader = null;
            }
            // The loader calls runUpdate with the visible area and camera and receives a complete
            // MapData for that view, and it reports through updateRunning whether a run is in
            // progress.
            itemLoader = new LazyLoaderOverlay(mapView, new LazyLoaderOverlay.LazyLoaderListener() {
                @Override
                public MapData runUpdate(CoordinateBounds area, CameraState camera) {
                    // Built from scratch on each run, so anything left out of this update, such as
                    // a category that has been disabled, disappears from the map.
                    MapData update = new MapData();

                    // track & waypoints
                    if(routeObj.getTrackPoints(ctx, getCached()) != null) MapDataHelper.addPaths(ctx, update, routeObj.getTrackPoints(ctx, getCached()), false, false);
                    if(!AppConfig.FEAT_DIRECTION_ROUTE && routeObj.getWaypoints(ctx, getCached()) != null) {
                        // One text paint is built per run and shared by all waypoint markers.
                        Paint wptPaint = TextDrawable.forgeTextPaint(ctx.getResources(), AppConfig.STD_FONT, AppConfig.MAP_WPT_TEXT_COLOR, R.dimen.map_label_font_size);
                        for (GPXParser.Waypoint wpt : routeObj.getWaypoints(ctx, getCached()))
                            MapDataHelper.addWaypointMarker(ctx, update, wpt, wptPaint);
                    }

                    // CHILDS : points markers, add track if available
                    //--------------------------------------------------------
                    if(relPage!=null) {
                        // Child points with a position get a marker. Child routes are drawn only
                        // when the feature flag allows it, with a marker when they have a position
                        // and with their own track when they have one.
                        for (ReleasePage child : relPage.getChildren()) { // draw childs marker and track if available
                            if (child.getContent() instanceof PointLite) {
                                PointLite point = (PointLite) child.getContent();
                                if (point.getGeo() != null)
                                    MapDataHelper.addChildMarker(ctx, update, child, point, true, getCached());
                            } else if (AppConfig.FEAT_SHOW_ROUTE_CHILDREN_IN_ROUTE_MAP && child.getContent() instanceof RouteLite) {
                                RouteLite route = (RouteLite) child.getContent();
                                // draw childs marker and track if available
                                if (route.getGeo() != null)
                                    MapDataHelper.addChildMarker(ctx, update, child, route, true, getCached());

                                // draw child track if available
                                List<List<MyLatLng>> track = route.getTrackPoints(ctx, getCached());
                                if (track != null)
                                    MapDataHelper.addPaths(ctx, update, track, false, true);
                            }
                        }
                    }

                    // if cats and layers are loaded, subload points
                    if(contentCategories != null) subloadContentServices(ctx, update, area);
                    if(contentLayers != null) subloadContentLayers(ctx, update, area);
                    // Issues and suggestions are added in full on every run, without checking them
                    // against the visible area.
                    if(issues != null) for(ContentIssue issue : issues) MapDataHelper.addIssue(update, issue, true);
                    if(suggestions != null) for(ContentSuggestion suggestion : suggestions) MapDataHelper.addSuggestion(update, suggestion, true);

                    // Subclass hook, called last with the same update, so injected items are drawn
                    // with everything above.
                    loadAdditionalData(ctx, update);

                    return update;
                }

                // For each enabled category, the events category draws the cached events that fall
                // inside the area, while any other category fetches its points for the area,
                // optionally keeps only those near the track, removes points already drawn for
                // earlier categories, and draws the rest.
                private void subloadContentServices(Context ctx, MapData mapData, CoordinateBounds area){

                    // Decoded once per call and used as the marker when a category's own marker
                    // image cannot be loaded.
                    Bitmap baseImg = BitmapFactory.decodeResource(ctx.getResources(), AppConfig.MAP_BASE_DRW);
                    // Starts empty on each run, so duplicates are merged only across the
                    // categories of that one run.
                    List<PointLite> cache = new ArrayList<>(); // cache used to remove duplicated element in cross categories

                    for (ContentCategory cat : contentCategories) {
                        if (cat.enabled) {
                            if (SEMCAVolatileCache.isEventsCat(cat)) {
                                List<Event> events = SEMCAVolatileCache.getEvents(null); // do not filter events by enabled cat
                                if (events != null) {
                                    Bitmap eventMarker = null;
                                    try {
                                        eventMarker = ViewHelper.getDrawableFromURL(ctx.getResources(), cat.markerPath).getBitmap();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // As for services, the base drawable stands in for a marker that cannot be loaded.
                                    for (Event event : events)
                                        if (event.hasGeo())
                                            if (area.contains(event.getGeo().getPoint(), true))
                                                MapDataHelper.addPointMarker(mapData, eventMarker != null ? eventMarker : baseImg, "events", event, true);
                                }
                            } else {
                                List<PointLite> points = new ArrayList<>();
                                // filter points if feature needed
                                if(AppConfig.FEAT_SERVICES_ROUTE_RADIUS_FILTER==null){
                                    points = SEMCAInterface.getContentsPoint(cat, area, false);
                                }else{
                                    // check if near route
                                    boolean inArea = area.intersects(BBoxHelper.increaseBBox(mapData.area(), 2f), true);
                                    List<List<MyLatLng>> track = routeObj.getTrackPoints(ctx, getCached());
                                    if(inArea && track!=null){
                                        // The configured radius is multiplied by 1000 before
                                        // isPosNearTrack receives it, so a setting of 0.5 is
                                        // passed as 500.
                                        List<PointLite> contentPoints = SEMCAInterface.getContentsPoint(cat, area, false);
                                        if (contentPoints != null && contentPoints.size() > 0)
                                            for (PointLite point : contentPoints)
                                                if(MapNaviHelper.isPosNearTrack(track, point.getGeo(), AppConfig.FEAT_SERVICES_ROUTE_RADIUS_FILTER * 1000))
                                                    points.add(point);
                                    }
                                }


                                PointLite.mergePoints(points, cache);// intersect with pre-added items in other cat, and update cache with result points

                                // Guards the unfiltered branch, where getContentsPoint may return
                                // null.
                                if (points != null) {
                                    // The category's marker is fetched on each run; if that
                                    // throws, the base image decoded above is used instead.
                                    Bitmap customImg = null;
                                    try {
                                        customImg = ViewHelper.getDrawableFromURL(ctx.getResources(), cat.markerPath).getBitmap();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Markers are grouped under "pointlite_" plus the category
                                    // slug, so each category has its own group, while events use
                                    // "events".
                                    for (PointLite point : points)
                                        MapDataHelper.addPointMarker(mapData, customImg != null ? customImg : baseImg, "pointlite_" + cat.slug, point, true);
                                }
                            }
                        }
                    }
                }

                // For each enabled layer, fetches its items inside the visible area and draws them
                // with the layer's marker, or with the base image when the marker fails to load.
                private void subloadContentLayers(Context ctx, MapData mapData, CoordinateBounds area){
                    Bitmap baseImg = BitmapFactory.decodeResource(ctx.getResources(), AppConfig.MAP_BASE_DRW);

                    for(ContentLayer layer : contentLayers){
                        if(layer.enabled){
                            List<LayerItem> items = SEMCAInterface.getContentLayerItems(ctx, layer, area, false);
                            if(items != null){
                                Bitmap customImg = null;
                                try {
                                    customImg = ViewHelper.getDrawableFromURL(ctx.getResources(), layer.markerPath).getBitmap();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                for(LayerItem item : items) MapDataHelper.addLayerItem(mapData, (customImg != null) ? customImg : baseImg, item, true);
                            }
                        }
                    }
                }

                @Override
                public void updateRunning(boolean isRunning) {
                    // The loader's running state drives the action-bar progress indicator.
                    toggleProgress(isRunning);
                }
            });

           return new MapData(); // contents are loaded by itemLoader

        }
        // A stored camera takes priority over centring and is cleared after use, so a later load
        // does not jump back to it. Without one, only the very first load centres on the content.
        @Override
        public boolean postLoad(MapViewHelper mapView) {

            if (lastCamera != null) {
                // if have state, ignore bounds
                mapView.centerTo(lastCamera.getCenter(), lastCamera.getZoom(), true);
                lastCamera = null;
            } else if (firstLoad) mapView.centerContent(true); // center only the first time

            firstLoad = false;
            return true;

        }

        @Override
        public void toggleProgress(boolean visible) {
            // Routed through MyViewHelper to the host activity's action bar.
            MyViewHelper.toggleABProgress((AppCompatActivity)getActivity(), visible);
        }

        // Unwraps a ReleasePage to its content, then shows or hides the info window image
        // according to the item's type; any type without an image is hidden.
        @Override
        public void onInfoWindowOpen(View infoView, Object item) {
            // set infowindow content

            Object parsedItem = item;
            boolean isFromPage = false;
            if (item instanceof ReleasePage) {
                isFromPage = true;
                parsedItem = ((ReleasePage) parsedItem).getContent();
            }

            if(parsedItem instanceof PointLite) {
                PointLite point = ((PointLite) parsedItem);
                // set image if available
                if (point.getImage() != null) {
                    // The cached flag is getCached() when there is no release page or the item is
                    // among its children. Otherwise it is getCached() only for items that came
                    // wrapped in a page, and false for the rest.
                    if (relPage == null || relPage.getChildren().contains(parsedItem)) {
                        // parent content
                        SEMCAUtils.imageLoad(((ImageView) infoView.findViewById(R.id.infowindow_image)), point.getImage(), getCached());
                        infoView.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                    } else {
                        // direct content (service or childs)
                        SEMCAUtils.imageLoad(((ImageView) infoView.findViewById(R.id.infowindow_image)), point.getImage(), isFromPage ? getCached() : false);
                        infoView.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                    }
                } else
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
            }else if(parsedItem instanceof LayerItem) {
                // Layer items always load their image with the cached flag set to false.
                LayerItem layerItem = ((LayerItem) parsedItem);
                // set image if available
                if (layerItem.getImage() != null) {
                    SEMCAUtils.imageLoad(((ImageView) infoView.findViewById(R.id.infowindow_image)), layerItem.getImage(), false);
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                } else
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
            } else if (parsedItem instanceof ContentSuggestion) {
                // Suggestions, like layer items, load their image with the cached flag set to
                // false.
                ContentSuggestion suggestion = ((ContentSuggestion) parsedItem);
                // set image if available
                if (suggestion.getImage() != null) {
                    SEMCAUtils.imageLoad(((ImageView) infoView.findViewById(R.id.infowindow_image)), suggestion.getImage(), false);
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                } else
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
                }else
                    infoView.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
        }

        // A layer item with a URL opens it in the browser and consumes the click; without a URL,
        // false is returned. Every other item goes to the app's navigation listener with its
        // cached flag chosen as in onInfoWindowOpen.
        @Override
        public boolean onInfoWindowClick(Object item) {
            // call listener
            if(item instanceof LayerItem){
                LayerItem it = (LayerItem)item;
                if(StringUtils.isNotEmpty(it.getUrl())){
                    IntentHelper.openWeb(getActivity(), it.getUrl());
                    return true;
                }
            }else{
                // Children of the release page, or every item when there is no page, use
                // getCached(); other items are opened with the cached flag set to false.
                if (relPage == null || relPage.getChildren().contains(item))
                    // parent content
                    return App.navigation.clickListener(getFragmentManager(), item, getCached());
                    // direct content (service or childs)
                else return App.navigation.clickListener(getFragmentManager(), item, false);
            }
            return false;
        }
    };

    // ------------ OVERRIDABLE METHODS --------------------
    // called by the lazy loader, override to inject additional data
    public void loadAdditionalData(Context ctx, MapData update) { }


    // ------------ OnClick listeners ---------------------
    protected View.OnClickListener btListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A single listener serves all the map buttons and picks the action from the clicked
            // view's id.
            if(view.getId() == R.id.btCenterContent)
                mapView.centerContent(false);
            else if(view.getId() == R.id.btCenterLocation)
                mapView.centerUser();
            else if(view.getId() == R.id.btNavigator){
                // Direction routing always gets relPage, which may be null. Cycle navigation gets
                // the page when there is one, otherwise the route. Issues are passed even if they
                // are still null because their fetch has not finished.
                if(AppConfig.FEAT_DIRECTION_ROUTE) DirectionNaviActivitySkel.startForRoute(getActivity(), relPage, issues, getCached());
                else if(relPage != null) CycleNaviActivitySkel.startForRoute(getActivity(), relPage, issues, getCached());
                else CycleNaviActivitySkel.startForRoute(getActivity(), routeObj, issues, getCached());
            }else if(view.getId() == R.id.btAR){
                launchAR();
            }else if(view.getId() == R.id.btFeedback){
                openFeedbackPopup();
            }
        }
    };

    /**
     * Flips enabled on the tagged category or layer and syncs the checkbox. Nothing is redrawn
     * until the panel is closed through toggleFilter, which refreshes the loader.
     */
    protected View.OnClickListener filterListener = (view -> {
        if(view.getTag() != null){
            if(view.getTag() instanceof ContentCategory) {
                ContentCategory content = (ContentCategory) view.getTag();
                content.enabled = !content.enabled;
                ((CheckBox) view.findViewById(R.id.chkRight)).setChecked(content.enabled);
            }else if(view.getTag() instanceof ContentLayer){
                ContentLayer layer = (ContentLayer)view.getTag();
                layer.enabled = !layer.enabled;
                ((CheckBox) view.findViewById(R.id.chkRight)).setChecked(layer.enabled);
            }
        }
    });

    // ----------- MAP BRIDGE ---------------
    @Override
    public void onStart() {
        super.onStart();
        // Any earlier helper is destroyed first, so each start binds a fresh map to mapPlaceholder
        // with mapCallback.
        if(mapView!=null) {mapView.onDestroy(); mapView=null;}
        mapView = new MyMapViewHelper(getActivity(), requireView().findViewById(R.id.mapPlaceholder), AppConfig.MAP_DEFAULT_LAYER, mapCallback);
        if(SCALE_MARGIN_TOP != -1) {
            // Converts dp to pixels for the current screen; for example, 48dp at a density of 2.0
            // gives 96px.
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SCALE_MARGIN_TOP, getResources().getDisplayMetrics());
            mapView.getKtMap().getScaleBar().setMarginTop(px);
            mapView.getKtMap().getAttribution().setMarginTop(px);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The map is initialised only after onStart has created the helper; initialising it is
        // what triggers loadMapData and postLoad.
        if(mapView!=null) mapView.initMap(false);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The progress indicator is cleared here because the loaders are stopped on the next
        // lines.
        MyViewHelper.toggleABProgress((AppCompatActivity)getActivity(), false); // fix progress
        if(itemLoader!=null) itemLoader.quitAll();
        if(mapView!=null){
            // Kept so postLoad can restore the view after resuming, and so onSaveInstanceState can
            // persist it.
            lastCamera = mapView.getCameraPosition();
            mapView.abortLoadings();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        // Loading is aborted again on stop, which also covers anything started after onPause.
        if(mapView!=null) mapView.abortLoadings();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map helper is released along with the view; onStart builds a new one if the view
        // comes back.
        if(mapView!=null) mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no camera has been captured; the keys match the ones onCreate
        // reads back.
        if(lastCamera != null) {
            outState.putDouble("last_camera_lat", lastCamera.getCenter().latitude());
            outState.putDouble("last_camera_lon", lastCamera.getCenter().longitude());
            outState.putDouble("last_camera_zoom", lastCamera.getZoom());
        }
    }
}
