/*
 * Customizes the full-screen route map from RouteMapFragmentSkel. It sets the layout and button
 * icons, wires the close-filter button, and shows the filter menu item. It gates that item on
 * connectivity and on loaded categories, tints the category filter, and supplies two feedback
 * choices.
 */
package it.drabevan.itineraria.lf.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.recycler.GenericImageLabel;
import it.drabevan.itineraria.lf.R;
import it.drabevan.semcaskel.fragments.fullmaps.RouteMapFragmentSkel;

import java.util.ArrayList;
import java.util.List;

public class RouteMapFragment extends RouteMapFragmentSkel{

    public void onCreate(Bundle savedInstanceState) {
        // LAYOUT_R is set after super.onCreate and before onCreateView runs.
        super.onCreate(savedInstanceState);
        this.LAYOUT_R = R.layout.my_route_map_fragment ;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((ImageView)view.findViewById(R.id.btAR)).setImageResource(R.drawable.my_ic_ar);
        ((ImageView)view.findViewById(R.id.btCenterContent)).setImageResource(R.drawable.my_ic_centra_mappa);
        ((ImageView)view.findViewById(R.id.btCenterLocation)).setImageResource(R.drawable.my_ic_centra_utente);
        ((ImageView)view.findViewById(R.id.btFeedback)).setImageResource(R.drawable.my_ic_add_card);
        ((ImageView)view.findViewById(R.id.btNavigator)).setImageResource(R.drawable.my_ic_navigator);
        // Closing the filter goes through toggleFilter, so the close button and the filter menu
        // path share that call.
        view.findViewById(R.id.btCloseFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The filter item is forced visible and given my_ic_filter after the superclass builds the
        // menu.
        menu.findItem(R.id.mnFilter).setVisible(true);
        menu.findItem(R.id.mnFilter).setIcon(R.drawable.my_ic_filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the click as handled and skips the superclass. Offline, the user
        // sees a dialog. While contentCategories is null, the click is ignored silently. Every
        // other item, and the filter item once online with categories loaded, goes to the
        // superclass.
        if (item.getItemId() == R.id.mnFilter) {
            if (!HardwareHelper.isDeviceOnline(getActivity())) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.my_service_online_title)
                        .setMessage(R.string.my_service_online_message)
                        .setNeutralButton(android.R.string.ok, null)
                        .create().show();
                return true;
            }
            //BLOCK FILTER UNTILL CATEGORIES ARE LOADED
            if (contentCategories == null)
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The category filter's parent gets a blue background after the superclass sets it up.
     */
    protected void initCatFilter(ViewGroup parent, ViewGroup rootView) {
        super.initCatFilter(parent, rootView);
        parent.setBackgroundResource(R.color.blu);
    }

    /**
     * The list is rebuilt on each call and holds two choices in order: "issue" with its dialog
     * label and icon, then "suggestion".
     */
    protected List<GenericImageLabel> forgeFeedbackChoices() {
        List<GenericImageLabel> res = new ArrayList<GenericImageLabel>();
        res.add(new GenericImageLabel("issue", getString(R.string.route_add_issue_dialog), R.drawable.my_ic_issues));
        res.add(new GenericImageLabel("suggestion", getString(R.string.my_suggestion_dialog), R.drawable.my_ic_suggestions));
        return res;
    }

}
