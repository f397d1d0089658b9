/*
 * Shows the list of events near the device's last known location. The list loads on a background
 * thread and the result is posted back to the UI thread. A null result shows an error toast, an
 * empty list shows an empty label, and otherwise the rows fill the list. Tapping a row hands its
 * Event to the app's navigation. An options item opens an external package, shown only when
 * getExternalPackage returns a name. onPause interrupts a pending load.
 */
package it.drabevan.semcaskel.fragments.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.helpers.PackageHelpers;
import it.drabevan.android.semcalib.SEMCAVolatileCache;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import java.util.List;

public class EventiListFragmentSkel extends Fragment {

    /**
     * Created in onActivityCreated through getAdapter, then cleared and refilled when the load
     * result arrives.
     */
    protected ArrayAdapter<Event> eventsAdapter;

    /**
     * Row image height. For example, a display width of 720 divided by a ratio of 1.6 gives 450,
     * with any fraction dropped by the cast.
     */
    protected int boxH;

    /**
     * Kept so that onPause can interrupt a load still in progress. It is nulled afterwards so a
     * later pause does nothing.
     */
    private Thread loadThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Uses IMG_RATIO rather than the detail screen's IMG_RATIO_FULL, so list images and the
        // detail header can differ in height.
        boxH = (int) (HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The click listener is attached here, before any adapter exists; the adapter is set only
        // once a non-empty result arrives.
        View rootView = inflater.inflate(R.layout.paralllist_frag, container, false);

        ((TextView) rootView.findViewById(R.id.lblEmpty)).setTypeface(AppConfig.STD_FONT);

        ((ListView) rootView.findViewById(R.id.lvList)).setOnItemClickListener(rowListener);

        // Color
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont(((AppCompatActivity) getActivity()), AppConfig.AB_FONT, getString(R.string.events_title));

        // Created through an overridable method so subclasses can supply a different row adapter.
        eventsAdapter = getAdapter();
        // Rebuilds the menu so the external-events item's visibility is recomputed for this
        // fragment.
        getActivity().invalidateOptionsMenu();

        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
        loadThread = new Thread(() -> {
            // Fetches the events for the last known location off the UI thread. A null result is
            // treated below as a communication error.
            List<Event> events = SEMCAVolatileCache.getEvents(LocationEngineHelpers.getLastLocation(getActivity()));
            // The fragment may be detached by the time loading ends, so the UI is only touched
            // while activity and view both exist, checked again on the UI thread.
            if (getActivity() != null && getView() != null)
                getActivity().runOnUiThread(() -> {
                    // Checked again because the view can be destroyed between posting the runnable
                    // and running it.
                    if (getView() == null) return;
                    if (events == null) {
                        // On error only the progress bar is hidden; the list stays invisible and a
                        // toast reports the failure.
                        getView().findViewById(R.id.prgBar).setVisibility(View.INVISIBLE);
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();

                    } else {
                        eventsAdapter.clear();
                        // Clearing first means a repeated load replaces the rows rather than
                        // adding duplicates.
                        eventsAdapter.addAll(events);

                        // The adapter is attached only when rows exist; an empty result shows the
                        // empty label instead of a blank list.
                        if (!eventsAdapter.isEmpty()) {
                            ((ListView) getView().findViewById(R.id.lvList)).setAdapter(eventsAdapter);

                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            getView().findViewById(R.id.flEmpty).setVisibility(View.GONE);
                            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);

                        } else {
                            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                            getView().findViewById(R.id.flEmpty).setVisibility(View.VISIBLE);
                            ((TextView) getView().findViewById(R.id.lblEmpty)).setText(R.string.eventi_empty);
                            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);

                        }
                    }
                });
        });
        loadThread.start();
    }

    protected ArrayAdapter<Event> getAdapter() {
        // super.getView first fills txtTitle from the item's toString through the given text view
        // id, and the override then replaces it with the upper-cased title.
        return new ArrayAdapter<Event>(getActivity(), R.layout.eventi_list_item, R.id.txtTitle) {
            private ImageLoader imgLoader = ImageLoader.getInstance();

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Applied to every row, recycled ones included, so image height and fonts are set
                // each time.
                setItemRow(v);

                Event item = getItem(position);

                ((TextView) v.findViewById(R.id.txtCategory)).setText(item.getMainTag() + " ");
                ((TextView) v.findViewById(R.id.txtTitle)).setText(item.getTitle().toUpperCase());
                ((TextView) v.findViewById(R.id.txtDate)).setText(CalendarHelpers.formatDate(item.getDateStartCal()) + " dalle " + CalendarHelpers.formatTime(item.getDateStartCal()));
                ((TextView) v.findViewById(R.id.txtPlace)).setText(item.getCity());
                // As on the detail screen, " - place" is appended only when the place is not
                // empty.
                if (!item.getPlace().isEmpty())
                    ((TextView) v.findViewById(R.id.txtPlace)).append(" - " + item.getPlace());

                // Loads the event's first image URL into the row image.
                imgLoader.displayImage(item.getImages()[0], (ImageView) v.findViewById(R.id.imgMain));

                return v;
            }
        };
    }

    protected void setItemRow(View rootView) {
        ViewHelper.setViewHeight(rootView.findViewById(R.id.imgMain), boxH);

        ViewHelper.setTextFont(rootView.findViewById(R.id.txtCategory), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtDate), AppConfig.STD_FONT);
        ViewHelper.setTextFont(rootView.findViewById(R.id.txtPlace), AppConfig.STD_FONT);
    }


    /**
     * Passes the clicked Event to App.navigation with the fragment manager and false.
     */
    private AdapterView.OnItemClickListener rowListener = (parent, view, position, id) -> App.navigation.clickListener(getFragmentManager(), parent.getItemAtPosition(position), false);


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.event_list, menu);
        // The external-events item is shown only when a package name is available.
        menu.findItem(R.id.mnExternalEvents).setVisible(getExternalPackage() != null);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnExternalEvents) {
            PackageHelpers.startStoreOrApp(getActivity(), getExternalPackage());
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (loadThread != null) {
            // Interrupting only breaks the loader's waits that respond to interrupts; a result
            // that still arrives is applied only if the view exists.
            loadThread.interrupt();
            loadThread = null;
        }
    }


    protected String getExternalPackage() {
        // Returning null keeps the external-events item hidden; subclasses return a package name
        // to enable it.
        return null;
    }
}
