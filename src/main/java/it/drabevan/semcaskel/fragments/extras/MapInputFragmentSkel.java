/*
 * Lets the user pick a position by panning a map and pressing a button. The button stores the map
 * camera's centre in the static selectedLocation that the issue form reads, then goes back.
 * onCreate clears that value, so leaving through back without pressing the button leaves no
 * position. The map helper is created once the view exists, initialised in onActivityCreated and
 * destroyed with the view.
 */
package it.drabevan.semcaskel.fragments.extras;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.MyMapViewHelper;

public class MapInputFragmentSkel extends Fragment {

    /**
     * Shared with IssueFormFragmentSkel across fragments; null means no position has been chosen.
     */
    public static MyLatLng selectedLocation;
    protected MapViewHelper mapView;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedLocation = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.map_input_fragment, container, false);
        myView.findViewById(R.id.btSelectLocation).setOnClickListener(buttonListener);
        return myView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created only after the view exists, because it needs the placeholder view; initMap runs
        // later, in onActivityCreated.
        mapView = new MyMapViewHelper(getActivity(), view.findViewById(R.id.mapPlaceholder),
                AppConfig.MAP_SERVICE_LAYER, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mapView.initMap(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // map to destroy
        if (mapView != null)
            mapView.onDestroy();
    }

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The selection is the centre of the current camera rather than a tapped point, so the
            // user aims by moving the map under the centre.
            selectedLocation = new MyLatLng(mapView.getRealMap().getCameraState().getCenter());
            getActivity().onBackPressed();
        }
    };
}
