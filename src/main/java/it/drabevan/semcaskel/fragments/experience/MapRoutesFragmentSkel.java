/*
 * Shows route markers on a map, either for one content category, loaded piece by piece for the
 * visible area, or for a search key, loaded all at once. onCreate reads the "category" and
 * "searchKey" arguments and any saved camera. onViewCreated builds the map helper around
 * mapCallback, and onActivityCreated initialises it. Tapping a marker's info window opens the
 * route detail, either directly or through a release; when there are several releases the user
 * picks one from a dialog first. lastCamera is captured on pause, saved with the instance state
 * and used once to re-centre the map after the next load.
 */
package it.drabevan.semcaskel.fragments.experience;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.plugin.annotation.generated.PolylineAnnotation;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.overlays.LazyLoaderOverlay;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.android.semcalib.model.releases.ReleasePageLite;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.GAnalytics;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.util.List;

public class MapRoutesFragmentSkel extends Fragment {
    protected ContentCategory category;
    protected String searchKey;

    protected MapViewHelper mapView;
    protected LazyLoaderOverlay itemLoader;
    /**
     * Filled from the saved state in onCreate or from the map in onPause, and cleared in postLoad
     * after its one use.
     */
    private CameraState lastCamera = null;

    /**
     * Used only when a category map centres on the user.
     */
    protected int DEFAULT_ZOOM = 11;

    //LISTENERS
    private final View.OnClickListener btCenterLocation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mapView != null){
                mapView.centerUser();
            }
        }
    };

    /**
     * loadMapData checks category before searchKey, so a category wins when both arguments are
     * present; with neither, the map stays empty.
     */
    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback(){
        @Override
        public MapData loadMapData(MapViewHelper mView) {
            if (category != null) {
                // In category mode the first load returns no markers; the overlay's runUpdate
                // supplies them for each set of visible bounds, and the overlay is kept in
                // itemLoader.
                itemLoader = new LazyLoaderOverlay(mView, new LazyLoaderOverlay.LazyLoaderListener() {
                    @Override
                    public MapData runUpdate(CoordinateBounds bounds, CameraState cameraPosition) {
                        try {
                            MapData result = new MapData();

                            List<RouteLite> contents;
                            contents = SEMCAInterface.getContentsRoute(mView.getContext(), category, null, bounds, true);

                            if(contents != null) {
                                // One bitmap is decoded per update and shared by every marker in
                                // it.
                                Bitmap marker = BitmapFactory.decodeResource(getActivity().getResources(), AppConfig.MAP_ROUTE_DRW);

                                for(RouteLite route : contents) {
                                    // Routes without coordinates cannot be placed, so they are
                                    // skipped.
                                    if(route.getGeo() != null) {
                                        MapDataHelper.addSimpleMarker(result, marker, "routeLite", route.getGeo(), route.getTitle(), category.title, route);
                                    }
                                }
                            }
                            return result;
                        } catch(Exception e){
                            return new MapData();
                        }
                    }

                    @Override
                    public void updateRunning(boolean running) {
                        // Unqualified here, this resolves to the enclosing callback's
                        // toggleProgress, which drives the action bar progress.
                        toggleProgress(running);
                    }
                });
                return new MapData();
            } else if(searchKey != null){
                MapData result = new MapData();
                // Search results are not limited by the visible bounds; every match is loaded in
                // this one call.
                List<RouteLite> set = SEMCAInterface.searchContentsRoute(mView.getContext(), searchKey, null, true);
                if(set != null && set.size() > 0) {
                    Bitmap marker = BitmapFactory.decodeResource(getActivity().getResources(), AppConfig.MAP_ROUTE_DRW);

                    for (RouteLite route : set) {
                        if (route.getGeo() != null) {
                            // The snippet is the search_snippet string with the key wrapped in
                            // single quotes, e.g. 'lake'.
                            MapDataHelper.addSimpleMarker(result, marker, "routeLite", route.getGeo(), route.getTitle(), getString(R.string.search_snippet, "'" + searchKey + "'"), route);
                        }
                    }
                } else {
                    // The toast and the back navigation go through runOnUiThread, since this branch
                    // runs off the UI thread. With no results the screen is left.
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), R.string.search_no_result, Toast.LENGTH_LONG).show());
                    getActivity().runOnUiThread(getActivity()::onBackPressed);
                }
                // After the back navigation is posted, an empty result is still returned to the
                // helper.
                return result;
            } else {
                return new MapData();
            }
        }

        @Override
        public boolean postLoad(MapViewHelper mView) {
            // Centring order: a restored camera (only its centre is used), else the user at
            // DEFAULT_ZOOM for a category, else a fit to the loaded content for a search.
            if(lastCamera != null){
                mView.centerTo(lastCamera.getCenter(), true);
                // Cleared so only the first load after a restore or resume reuses the old
                // position.
                lastCamera = null;
            } else if(category != null){
                mView.centerUser(DEFAULT_ZOOM);
            } else {
                mView.centerContent(true);
            }
            return true;
        }

        @Override
        public void onInfoWindowOpen(View v, Object item) {

        }

        @Override
        public boolean onInfoWindowClick(Object o) {

            // The cast holds because every marker added above carries a RouteLite as its item.
            RouteLite route = (RouteLite)o;

            // With no releases the route detail opens directly; with exactly one it opens through
            // that release; with more the user chooses first.
            if(route.getInReleases() == null || route.getInReleases().isEmpty()) {
                FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), FragmentCreator.forgeRouteDetailFragment(route, false));
            } else if(route.getInReleases().size() == 1){
                openRouteItem(route.getInReleases().get(0), route);
            } else {
                openReleasesSelector(route, route.getInReleases());
            }
            return true;
        }

        @Override
        public boolean onLineClick(PolylineAnnotation annotation, Object o) {
            // Returning false leaves line clicks unhandled.
            return false;
        }

        @Override
        public void toggleProgress(boolean show) {
            MyViewHelper.toggleABProgress((AppCompatActivity) getActivity(), show);
        }

        @Override
        public CoordinateBounds getContentArea() {
            return null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys may be missing, in which case the fields stay null.
        category = (ContentCategory) getArguments().getSerializable("category");
        searchKey = getArguments().getString("searchKey");

        if(savedInstanceState != null){
            // Rebuilds the camera from the three doubles written by onSaveInstanceState, with
            // padding of 1 on each side.
            lastCamera = new CameraState(Point.fromLngLat(savedInstanceState.getDouble("last_camera_lon"), savedInstanceState.getDouble("last_camera_lat")), new EdgeInsets(1, 1, 1, 1), savedInstanceState.getDouble("last_camera_zoom"), 0, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_fragment, container, false);

        v.findViewById(R.id.btCenterLocation).setOnClickListener(this.btCenterLocation);

        // The content-centring button from the shared layout has no use on this screen.
        v.findViewById(R.id.btCenterContent).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here because the helper needs the inflated view; onActivityCreated depends on it
        // being set.
        mapView = new MyMapViewHelper(getActivity(),view, AppConfig.MAP_DEFAULT_LAYER, mapCallback);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.routes_title));

        // The title is set first, then the map is started and the visit is tracked.
        mapView.initMap(true);

        doAnalytics();
    }

    protected void openReleasesSelector(RouteLite route, List<ReleasePageLite> inReleases){
        // getView is overridden so that subclasses can style each row through
        // setReleaseSelectorRow.
        ArrayAdapter<ReleasePageLite> adapter = new ArrayAdapter<ReleasePageLite>(
                getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, inReleases){
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View row = super.getView(position, convertView, parent);

                setReleaseSelectorRow(row, getItem(position));

                return row;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.maproutes_release_selector)
                .setSingleChoiceItems(adapter, -1, (dialog, which) -> {
                    dialog.dismiss();
                    openRouteItem(adapter.getItem(which), route);
                }).setCancelable(true);

        builder.create().show();
    }

    /**
     * Replaces the adapter's default row text with the release title.
     */
    protected void setReleaseSelectorRow(View row, ReleasePageLite item){
        ((TextView)row.findViewById(android.R.id.text1)).setText(item.getReleaseTitle());

    }

    protected void openRouteItem(ReleasePageLite releaseInfo, RouteLite route){

        // The dialog is dismissed on the UI thread once the cover has loaded.
        AlertDialog progressDialog = SimpleProgressDialog.simpleLightProgressDialog(getActivity(), AppTheme.COLOR_ACCENT_R);

        new Thread(()->{
            // The release cover is fetched on this worker thread, away from the UI thread.
            ReleasePage releaseCover = SEMCAInterface.getReleaseCover(getActivity(), releaseInfo.getIdRelease(), false, AppConfig.FEAT_REVIEW_RELEASE);

            //Registra la relazione di appartenenza
            ReleasePage page = new ReleasePage(releaseCover.getIdRelease(), route, releaseCover.isDownloadable(), releaseInfo.getIdPage(), null);


            // The fragment may have been detached while the cover loaded; if so, no navigation is
            // attempted.
            if(getActivity() == null || getView() == null){
                return;
            }

            getActivity().runOnUiThread(()->{
                progressDialog.dismiss();

                //Apre il contenuto di pagina
                Fragment frag = FragmentCreator.forgeRouteDetailFragment(page, false);
                // Navigates through the activity's fragment manager, whereas the no-release path
                // uses the parent fragment manager.
                FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), frag);
            });
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mapView != null){
            // Capturing the camera here lets both a resumed view and a saved state return to the
            // same spot.
            lastCamera = mapView.getCameraPosition();
        }
        // Turns the action bar progress off so it does not stay visible after the screen is left.
        mapCallback.toggleProgress(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mapView != null){
            // The map helper is released together with the view it was built on.
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys are written only when a camera was captured; onCreate reads them whenever a
        // saved state exists.
        if(lastCamera != null) {
            outState.putDouble("last_camera_lat", lastCamera.getCenter().latitude());
            outState.putDouble("last_camera_lon", lastCamera.getCenter().longitude());
            outState.putDouble("last_camera_zoom", lastCamera.getZoom());
        }
    }

    protected void doAnalytics() {
        if(category != null) {
            // A category visit is tracked by its slug; a search visit adds "search" and the key.
            GAnalytics.trackEvent("maproutes_map", category.slug);
        } else if (searchKey != null){
            GAnalytics.trackEvent("maproutes_map", "search", searchKey);
        }
    }
}
