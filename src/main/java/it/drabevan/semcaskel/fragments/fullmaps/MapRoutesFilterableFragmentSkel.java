/*
 * Shows routes as markers on a map, with a row of category filters and a search bar in the action
 * bar. Categories load once on a background thread; their rows toggle each category's enabled
 * flag, which the bounds-driven lazy loader reads whenever it rebuilds markers. Submitting a
 * search swaps that loader for a single result set and hides the filters; clearing the search
 * restores both. The map helper is built in onStart with mapCallback, through which it asks for
 * marker data and reports marker and info-window events. onPause saves the camera and stops
 * background work, and the next map load recenters on that camera.
 */
package it.drabevan.semcaskel.fragments.fullmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.graphics.DrawableHelper;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.overlays.LazyLoaderOverlay;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.android.semcalib.model.releases.ReleasePageLite;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FavoritesStorage;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MapRoutesFilterableFragmentSkel extends Fragment
{
    /**
     * Thread that fetches the categories; kept in a field so onPause can interrupt it.
     */
    protected Thread  asContentLd;
    /**
     * Null until the first fetch finishes, so loadContentCategories fetches only while it is still
     * null. Each element's enabled flag is written by filterListener and read by the lazy loader
     * on every update.
     */
    protected List<ContentCategory>  contentCategories;

    /**
     * Set to null in onCreate and built in onStart; the category thread checks it before touching
     * the map.
     */
    protected MapViewHelper  mapView;

    //
    // THEME TUNE
    //

    protected String[]  categoriesPreset = null;

    /**
     * Filled by onPause or rebuilt from the saved bundle in onCreate, then used once by postLoad,
     * which recenters on it and clears it.
     */
    private CameraState lastCamera = null;
    /**
     * Zoom used both for the first center on the user and when centering on a tapped marker.
     */
    protected   int  DEFAULT_ZOOM = 11;

    /**
     * True until the first postLoad; set back to true when the search text is cleared, so the map
     * centers on the user again.
     */
    protected boolean FIRST_LOAD = true;
    protected boolean MAP_SHOW_SCALE = false;

    /**
     * Layout ids and flags that a subclass can replace before the view is created.
     */
    protected   int  LAYOUT_R = R.layout.map_routes_filterable_fragment;
    protected   int  LAYOUT_FILTER_ITEM_R = R.layout.map_routes_filter_item;
    protected   int  HIGHLIGHT_COLOR_R = AppTheme.COLOR_ACCENT_R;
    protected   boolean  BYPASS_RELEASE_SELECTOR = false;  //bypass, in case of multi releases, the selector and directly open the first in list

    /**
     * Null or empty selects lazy loading by bounds in loadMapData; any other text selects a
     * one-shot search and hides the filter list.
     */
    protected String  searchKey;
    /**
     * Replaced on each loadMapData and left null in search mode, so every use is guarded by a null
     * check.
     */
    protected LazyLoaderOverlay  itemLoader;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mapView = null;

        // The keys match the ones written by onSaveInstanceState; insets are fixed at 1 and
        // bearing and pitch at 0, since only center and zoom are stored.
        if (savedInstanceState != null)
            lastCamera = new CameraState(
                    Point.fromLngLat(
                            savedInstanceState.getDouble("last_camera_lon"),
                            savedInstanceState.getDouble("last_camera_lat")
                    ),
                    new EdgeInsets(1,1,1,1),
                    savedInstanceState.getDouble("last_camera_zoom"),
                    0, 0
            );
    }

    /**
     * Wraps the "slugSeason" argument in a one-element array, for example "x" gives {"x"}; a
     * missing or empty value gives null. The fragment must have been given an arguments bundle.
     */
    protected String[] getSlugSeason()  {
        String  slugSeason = getArguments().getString("slugSeason", "");
        if (StringUtils.isNotEmpty(slugSeason))
            return new String[]{slugSeason};
        else return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here, because the fragment manager adds the returned view to the container
        // itself.
        View  layout = inflater.inflate(LAYOUT_R, container, false);
        setLayoutFeatures(layout);
        return layout;
    }

    /**
     * Subclass hook for the inflated layout; this version hides the center-content button and
     * wires the listed buttons to btListener.
     */
    protected void setLayoutFeatures(View layout)
    {
        //no center content here in routes
        layout.findViewById(R.id.btCenterContent).setVisibility(View.GONE);

        //instead, initialize event listeners for routes
        int[]  ids = new int[]{ R.id.btCenterLocation };
        for (int id : ids)
            layout.findViewById(id).setOnClickListener(btListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont(
                (AppCompatActivity) getActivity(),
                AppConfig.AB_FONT,
                getString(R.string.routes_title)
        );

        loadContentCategories();
    }


    private final View.OnClickListener  btListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.btCenterLocation)     mapView.centerUser();
        }
    };

    /**
     * The first call fetches on a new thread and builds the rows on the UI thread; later calls
     * reuse the cached list and build the rows directly, so they must run on the UI thread.
     */
    protected void loadContentCategories()
    {
        if (contentCategories == null)
        {
            asContentLd = new Thread(() -> {
                try {
                    contentCategories = SEMCAInterface.getContentCategories(getActivity(), "route", false, false, true, true, false);
                    ContentCategory.preset(contentCategories, categoriesPreset);

                    // The favorites category is appended after the fetched ones, so its filter row
                    // is the last one.
                    if (contentCategories != null && FavoritesStorage.isFavoritesCatAvailable())
                        contentCategories.add(FavoritesStorage.getFavoritesCategory());
                }
                catch (Exception ex)  {  ex.printStackTrace();  }

                // Results reach the UI only while the fragment still has an activity and a view.
                if (getActivity() != null && getView() != null)
                    getActivity().runOnUiThread(() -> {
                        // The view may have been destroyed since the check above.
                        if (getView() == null) return;
                        // Both are needed: initFilterList iterates the categories and the refresh
                        // acts on the map's loader.
                        if (contentCategories != null && mapView != null)
                        {
                            initFilterList();
                            // The loader may already have run while the categories were null and
                            // so produced an empty set; refreshing rebuilds the markers now that
                            // categories exist.
                            if (itemLoader != null)
                                itemLoader.startRefresh();
                        }
                    });
            });
            asContentLd.start();
        }
        else initFilterList();
    }

    protected MapViewHelper.OnMapCallback  mapCallback = new MapViewHelper.OnMapCallback()
    {
        @Override
        public void toggleProgress(boolean show)
        {
            MyViewHelper.toggleABProgress((AppCompatActivity) getActivity(), show);
        }


        // Any previous loader is quit first, so only one loader keeps updating the map. Empty
        // search text returns an empty set and leaves the markers to the new loader; a search
        // returns all matches at once.
        @Override
        public MapData loadMapData(MapViewHelper mapView)
        {
            mapView.getMapView().getContext();

            if (itemLoader != null) {
                itemLoader.quitAll();
                itemLoader = null;
            }


            if (StringUtils.isEmpty(searchKey))
            {
                //live-set which updates the map according to map scroll
                itemLoader = new LazyLoaderOverlay(
                    mapView,
                    new LazyLoaderOverlay.LazyLoaderListener() {
                        @Override
                        public MapData runUpdate(CoordinateBounds bounds, CameraState camera)
                        {
                            // Rebuilt on every update: only enabled categories are queried,
                            // favorites come from local storage instead of a bounds query, and
                            // routes without geometry get no marker.
                            MapData  set = new MapData();
                            if (contentCategories != null)
                            {
                                // Decoded once per update and shared by every marker in that
                                // update.
                                Bitmap  marker = BitmapFactory.decodeResource(getActivity().getResources(), AppConfig.MAP_ROUTE_DRW);

                                List<RouteLite>  allRoutes = new ArrayList<>();
                                for (ContentCategory  cat : contentCategories)
                                    if (cat.enabled)
                                    {
                                        List<RouteLite>  contents =
                                                FavoritesStorage.isFavoritesCat(cat) ?
                                                        FavoritesStorage.getFavoritesRoutes(getActivity()) :
                                                        SEMCAInterface.getContentsRoute(
                                                                        mapView.getContext(), cat,
                                                                        getSlugSeason(),
                                                                        bounds,
                                                                        true
                                                        );

                                        RouteLite.mergeRoutes(contents, allRoutes);

                                        if (contents != null)
                                        {
                                            for (RouteLite  route : contents)
                                                if (route.getGeo() != null)
                                                    MapDataHelper.addRouteMarker(set, marker, "route", cat, route);
                                        }
                                    }
                            }

                            return set;
                        }

                        @Override
                        public void updateRunning(boolean running) {
                            toggleProgress(running);
                        }
                    }
                );
                // Empty on purpose: in this mode the markers arrive later through runUpdate.
                return new MapData();
            }

            //single-set, to create fast (but probably highly populated for complex searches!)
            else {
                // One search for the whole text; with no results the map stays empty and a toast
                // is posted through runOnUiThread.
                MapData set = new MapData();
                List<RouteLite> contents = SEMCAInterface.searchContentsRoute(mapView.getContext(), searchKey, getSlugSeason(), true);
                if (contents != null && contents.size() > 0)
                {
                    Bitmap  marker = BitmapFactory.decodeResource(getActivity().getResources(), AppConfig.MAP_ROUTE_DRW);
                    for (RouteLite route : contents)
                        if (route.getGeo() != null)
                            MapDataHelper.addSimpleMarker(set, marker, "routeLite", route.getGeo(), route.getTitle(), getString(R.string.search_snippet, "'"+searchKey+"'"), route);
                }
                else getActivity().runOnUiThread(
                                () -> Toast.makeText(getActivity(), R.string.search_no_result, Toast.LENGTH_LONG).show()
                );

                return set;
            }
        }

        // Picks one centering in order: a saved camera, then the search results, then the user on
        // first load; otherwise the camera is left where it is. For example, after a restart with
        // lastCamera set, the map returns there even during a search.
        @Override
        public boolean postLoad(MapViewHelper mapView)
        {
            if (lastCamera != null)
            {
                mapView.centerTo(lastCamera.getCenter(), true);
                lastCamera = null;
            }
            else if (StringUtils.isNotEmpty(searchKey))   mapView.centerContent(true);
            else if (FIRST_LOAD)  mapView.centerUser(DEFAULT_ZOOM);

            // Cleared after every load, so reloads caused by filter toggles do not move the
            // camera.
            FIRST_LOAD = false;
            return true;
        }


        // Markers from both modes carry a RouteLite, which the cast depends on. No releases opens
        // the route itself, one release or the bypass flag opens the first release, and otherwise
        // a chooser is shown; three releases with the bypass off opens the chooser.
        @Override
        public boolean onInfoWindowClick(Object marked)
        {
            RouteLite  route = (RouteLite) marked;
            if (route.getInReleases() == null || route.getInReleases().isEmpty())
                FragmentHelpers.changeFragmentWithBack(
                        getActivity().getSupportFragmentManager(),
                        FragmentCreator.forgeRouteDetailFragment(route, false)
                );
            else if (route.getInReleases().size() == 1 || BYPASS_RELEASE_SELECTOR)
                openRouteItem(route.getInReleases().get(0), route);

            else openReleasesSelector(route, route.getInReleases());

            return true;
        }


        @Override
        public boolean onSymbolClick(PointAnnotation ann, Object externalRef)
        {
            // Paused while the marker is focused; onInfoWindowClose resumes it.
            if (itemLoader != null)     itemLoader.pause();
            mapView.centerTo(ann.getPoint(), DEFAULT_ZOOM, false);

            //on click, preload contents
            forgePreloadTrackTask(mapView, (RouteLite) externalRef).start();

            return true;
        }

        @Override
        public void onInfoWindowClose()  {
            if (itemLoader != null)  itemLoader.resume();
        }

        @Override
        public void onInfoWindowOpen(View layout, Object marked)
        {
            // A ReleasePage is unwrapped to its content, so the image step below also applies to
            // release markers.
            if (marked instanceof ReleasePage)
                marked = ((ReleasePage) marked).getContent();

            if (marked instanceof RouteLite)
            {
                RouteLite  route = (RouteLite) marked;
                // The image view is hidden when there is no image, so a recycled window does not
                // keep an earlier picture.
                if (route.getImage() != null)
                {
                    SEMCAUtils.imageLoad((ImageView) layout.findViewById(R.id.infowindow_image), route.getImage(), false);
                    layout.findViewById(R.id.infowindow_image).setVisibility(View.VISIBLE);
                } else  layout.findViewById(R.id.infowindow_image).setVisibility(View.GONE);
            }


            // The hook receives every marked object, including ones that are not routes.
            MapRoutesFilterableFragmentSkel.this.onInfoWindowOpen(layout, marked);
        }
    };

    /**
     * Empty hook for subclasses that fill in extra info-window fields.
     */
    protected void onInfoWindowOpen(View infoWindowLayout, Object marked)
    {
    }

    /**
     * Returns a thread that is not started; the caller starts it. The track points are read off
     * the UI thread and appended to the map as a path on the UI thread.
     */
    protected Thread forgePreloadTrackTask(MapViewHelper mapView, RouteLite route)
    {
        return new Thread(() -> {
            List<List<MyLatLng>> contents = null;

            // A failure leaves contents null, and then no path is drawn.
            try  { contents = route.getTrackPoints(mapView.getContext(), false); } catch (Exception ex) {}

            if (getActivity() != null && getView() != null)
            {
                // Copied to a final local because the lambda may only capture effectively final
                // variables, and contents is reassigned above.
                final List<List<MyLatLng>> otf = contents;
                getActivity().runOnUiThread(
                        () -> {
                            if (otf != null)
                            {
                                try {
                                    MapData  set = new MapData();
                                    MapDataHelper.addPathLite(mapView.getContext(), set, otf, false);
                                    mapView.appendToMap(set);
                                } catch (Exception e) {}
                            }
                        }
                );
            }
        });
    }

    /**
     * Release selector popup for routes
     */

    protected void openReleasesSelector(RouteLite item, List<ReleasePageLite> releases)
    {
        // Uses the platform one-line row and lets setReleaseSelectorRow write the text, so
        // subclasses can change how a row looks.
        ArrayAdapter<ReleasePageLite>  adapter = new ArrayAdapter<ReleasePageLite>(
                getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                releases
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View  layout = super.getView(position, convertView, parent);
                setReleaseSelectorRow(layout, getItem(position));
                return layout;
            }
        };

        // A single-choice list with no item checked at first; choosing an item closes the dialog
        // and opens that release.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.maproutes_release_selector).setSingleChoiceItems(
                // sets the list of items

                adapter,

                // no item is selected by default
                -1,

                // sets what's going to happen when an item is clicked
                (di, index) -> {
                    // Dismiss dialog
                    di.dismiss();

                    openRouteItem(adapter.getItem(index), item);
                }
        ).setCancelable(true)
         .create().show();
    }

    /**
     * Subclass hook; this version shows only the release title.
     */
    protected void setReleaseSelectorRow(View row, ReleasePageLite item)  {
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getReleaseTitle());
    }

    protected void openRouteItem(ReleasePageLite releaseInfo, RouteLite route)
    {
        // Shown before the work starts and dismissed on the UI thread once the details are ready.
        final AlertDialog  progress = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);

        Thread t = new Thread(() -> {
            // Built off the UI thread; the detail fragment is pushed with back-stack support only
            // if the fragment still has an activity and a view.
            ReleasePage  details = new ReleasePage(releaseInfo.getIdRelease(), route, true, releaseInfo.getIdPage(), null);

            if (getActivity() != null && getView() != null)
            {
                getActivity().runOnUiThread(() -> {
                    progress.dismiss();
                    FragmentHelpers.changeFragmentWithBack(
                            getActivity().getSupportFragmentManager(),
                            FragmentCreator.forgeRouteDetailFragment(details, false)
                    );
                });
            }
        });


        t.start();
    }

    /**
     * Search bar sup methods
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the expandable search item that onPrepareOptionsMenu configures.
        inflater.inflate(R.menu.search_expandable, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        final SearchView  searchView = (SearchView) menu.findItem(R.id.mnSearch).getActionView();
        final AutoCompleteTextView  search_text = searchView.findViewById(R.id.search_src_text);
        try {
            // Private TextView field reached by reflection; if it cannot be set, the error is
            // printed and the search view still works.
            Field  cursorField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorField.setAccessible(true);
            cursorField.set(search_text, 0);
        }
        catch (Exception ex)  {  ex.printStackTrace();  }

        // When the menu is rebuilt during an active search, reopens the view with the same text
        // and drops focus so the keyboard stays closed.
        if (searchKey != null)
        {
            /** Just to update view (show searchview/clear keyboard) */
            searchView.setIconified(false);
            searchView.setQuery(searchKey, false);
            searchView.clearFocus();
        }

        searchView.setQueryHint(getString(R.string.experience_home_map_label));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            // Stores the query, reloads the map so loadMapData takes the search branch, and hides
            // the filters. Returning false lets SearchView keep its default submit behavior.
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchKey = query;
                mapView.initMap(true);
                refreshFilter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Only clearing the text reloads; typing alone does not. Clearing sets FIRST_LOAD
                // again so postLoad centers on the user.
                if (newText.isEmpty())
                {
                    searchKey = null;
                    FIRST_LOAD = true;
                    mapView.initMap(true);
                    refreshFilter();
                }
                return false;
            }
        });
    }

    /**
     * The filter list shows only when there is no search text. It needs the fragment's view to
     * exist.
     */
    protected void refreshFilter() {
        getView().findViewById(R.id.llFilterList).setVisibility(StringUtils.isEmpty(searchKey) ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes all rows before adding them, so repeated calls never duplicate rows.
     */
    protected void initFilterList()
    {
        LinearLayout  container = getView().findViewById(R.id.llFilterList);
        LayoutInflater  inflater = LayoutInflater.from(getActivity());

        container.removeAllViews();
        for (ContentCategory  category : contentCategories)
            container.addView(
                    getFilterItemRow(inflater, container, category)
            );

        refreshFilter();
    }

    protected View.OnClickListener  filterListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Rows without a category tag are ignored.
            if (view.getTag() == null || !(view.getTag() instanceof ContentCategory))  return;

            //toggle status
            ContentCategory  cat = (ContentCategory) view.getTag();
            // The flag lives on the shared category object, so the loader sees the change on its
            // next update.
            cat.enabled = !cat.enabled;

            //touch the loader to refresh the map
            if (itemLoader != null)
                itemLoader.startRefresh();

            // The selected state matches the flag, which switches the row's icon and text
            // selectors.
            view.findViewById(R.id.imgIcon).setSelected(cat.enabled);
            view.findViewById(R.id.txtLabel).setSelected(cat.enabled);
        }
    };


    protected View getFilterItemRow(LayoutInflater inflater, ViewGroup container, ContentCategory item)
    {
        // The tag carries the category so filterListener can find it from the clicked view.
        View  catRow = inflater.inflate(LAYOUT_FILTER_ITEM_R, container, false);
        catRow.setTag(item);

        catRow.setOnClickListener(filterListener);

        // A category icon uses the grey-tint selector; without one, the placeholder uses the
        // grayscale selector.
        if (item.getIcon() != null)
        {
            DrawableHelper.tintDrawable(getActivity(), item.getIcon(), HIGHLIGHT_COLOR_R);
            ((ImageView) catRow.findViewById(R.id.imgIcon))
                    .setImageDrawable(
                            ViewHelper.makeFilterSelector(catRow.getResources(),
                                    item.getIcon(), DrawableHelper.DrawableTransforms.TintGrey
                            )
                    );
        }
        else
             ((ImageView) catRow.findViewById(R.id.imgIcon))
                     .setImageDrawable(
                             ViewHelper.makeFilterSelector(
                                     catRow.getResources(),
                                     getResources().getDrawable(AppConfig.IMG_PLACEHOLDER),
                                     DrawableHelper.DrawableTransforms.GrayScale
                             )
                     );


        ViewHelper.setTextFont(catRow.findViewById(R.id.txtLabel), AppConfig.STD_FONT);
        ((TextView) catRow.findViewById(R.id.txtLabel)).setText(item.title);
        ((TextView) catRow.findViewById(R.id.txtLabel)).setTextColor(
                        ViewHelper.makeFilterTextSelector(
                                getResources(),
                                HIGHLIGHT_COLOR_R,
                                R.color.quasinero
                        )
        );

        // Starts in step with the category's current flag, which may already be off from a
        // previous toggle.
        catRow.findViewById(R.id.imgIcon).setSelected(item.enabled);
        catRow.findViewById(R.id.txtLabel).setSelected(item.enabled);

        return  catRow;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // Built again on each start with the current view and mapCallback, then loaded.
        mapView = new MyMapViewHelper(getActivity(), getView(), AppConfig.MAP_DEFAULT_LAYER, mapCallback);
        mapView.initMap(false);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        if (mapView != null)
        {
            // Saved here so postLoad can restore the camera after a restart, and so
            // onSaveInstanceState has something to write.
            lastCamera = mapView.getCameraPosition();
            mapView.abortLoadings();
        }

        // Interrupting does not reset the field; if the categories are still null, the next load
        // fetches them again.
        if (asContentLd != null)  asContentLd.interrupt();

        if (itemLoader != null)
            itemLoader.quitAll();

        // The progress indicator is hidden, since the stopped work will not report its end.
        mapCallback.toggleProgress(false);
        ViewHelper.forceCloseKeyboard(getView());
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The map helper is released together with the view that holds it.
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes the camera only when onPause captured one; the keys are the ones onCreate reads
        // back.
        if (mapView != null && lastCamera != null)  {
            outState.putDouble("last_camera_lat", lastCamera.getCenter().latitude());
            outState.putDouble("last_camera_lon", lastCamera.getCenter().longitude());
            outState.putDouble("last_camera_zoom", lastCamera.getZoom());
        }
    }

}
