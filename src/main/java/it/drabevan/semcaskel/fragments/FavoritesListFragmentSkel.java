/*
 * Loads the favorites list on a background thread and then fills a ListView with rows that each
 * show two thumbnails. Online, the list comes from FavoritesStorage.getFavorites; offline, it
 * comes from getOfflines. An optional button row can come first. The field asLd holds the current
 * loader. onPause interrupts and clears it, and onResume starts a new one only while the progress
 * bar is still visible, which means no result was shown. Each thumbnail carries its ReleasePage or
 * RouteLite as a tag, and thumbItemListener passes that tag to App.navigation together with its
 * offline flag.
 */
package it.drabevan.semcaskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FavoritesStorage;

import java.util.List;

public class FavoritesListFragmentSkel extends Fragment {
    protected List<Object> items = null;
    /**
     * Layout of the leading button row. Setting it to -1 drops that row: the adapter then uses one
     * view type and no longer offsets positions by one.
     */
    protected int LAYOUT_ROW_BUTTON_R = R.layout.release_row_button,
            LAYOUT_ROW_ITEM_R = R.layout.favs_row_item;
    private Thread asLd;

    public FavoritesListFragmentSkel() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.paralllist_frag, container, false);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar),
                AppTheme.COLOR_ACCENT_R);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, App.APP_NAME);
        // The load starts here. onPause interrupts it and onResume starts it again.
        asLd = forgeAsyncWorker();
    }

    /**
     * Call this on the UI thread after the view exists, because it first hides the list and shows
     * the progress bar. It returns the started thread, which is also already stored in asLd.
     */
    protected Thread forgeAsyncWorker() {
        getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        Thread res = new Thread(() -> {
            if (HardwareHelper.isDeviceOnline(getActivity()))
                items = FavoritesStorage.getFavorites(getActivity());
            else
                items = FavoritesStorage.getOfflines(getActivity());
            // The result is copied into a final local so the UI lambda can capture it. A null list
            // means the lookup failed.
            final boolean LOOKUP_RES = (items != null);
            if (getActivity() != null && getView() != null) {
                // asLd is read once into a local, because onPause can set it to null on the UI
                // thread at any moment. If it is null or interrupted, the result is dropped and
                // nothing is posted.
                Thread worker = asLd;
                if (worker != null && !worker.isInterrupted())
                    getActivity().runOnUiThread(() -> {
                        // The view may be gone since the check above.
                        if (getView() == null) return;
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        if (LOOKUP_RES) {
                            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                            startMainAdapter(items);
                        } else {
                            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                        }
                        // Clearing asLd here, together with the progress bar now being GONE, stops
                        // onResume from starting the load again.
                        asLd = null;
                    });
            }
        });
        // Set before the start, so a worker that ends at once finds itself in asLd.
        asLd = res;
        res.start();
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load that onPause cut short, with its progress still shown, starts again.
        if (asLd == null && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            asLd = forgeAsyncWorker();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting and clearing asLd makes a worker that finishes later skip its UI update.
        // The cleared field also lets onResume start a fresh load.
        if (asLd != null) {
            asLd.interrupt();
            asLd = null;
        }
    }

    /**
     * Packs the flat list two items per row. With the button row and 5 items, getCount gives 5/2 +
     * 1 + 1 = 4. Row 0 is the button, row 1 shows items 0 and 1, row 2 shows items 2 and 3, and
     * row 3 shows item 4 with no second item.
     */
    private void startMainAdapter(List<Object> favorites) {
        ((ListView) getView().findViewById(R.id.lvList)).setAdapter(new ArrayAdapter<Object>(getActivity(), LAYOUT_ROW_ITEM_R, R.id.txtTitle, favorites) {

            @Override
            public int getViewTypeCount() {
                return (LAYOUT_ROW_BUTTON_R != -1) ? 2 : 1;
            }

            @Override
            public int getItemViewType(int position) {
                return ((LAYOUT_ROW_BUTTON_R != -1) && (position == 0)) ? 0 : 1;
            }

            @Override
            public int getCount() {
                // Rows needed for the items are the item count divided by two, rounded up. One
                // more row is added when the button row is enabled.
                return (super.getCount() / 2) + (((super.getCount() % 2) == 0) ? 0 : 1) + ((LAYOUT_ROW_BUTTON_R != -1) ? 1 : 0);
            }

            @Override
            public Object getItem(int position) {
                if (LAYOUT_ROW_BUTTON_R != -1)
                    return (position == 0) ? null : super.getItem((position - 1) * 2);
                else
                    return super.getItem(position * 2);
            }

            Object getSecondItem(int position) {
                if (LAYOUT_ROW_BUTTON_R != -1) {
                    int index = (position - 1) * 2 + 1;
                    // The second slot returns null once the index passes the end, which happens on
                    // the last row of an odd-sized list.
                    return (index < super.getCount()) ? super.getItem(index) : null;
                } else {
                    int index = position * 2 + 1;
                    return (index < super.getCount()) ? super.getItem(index) : null;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                switch (getItemViewType(position)) {
                    case 0:
                        return setFirstButtonView(convertView, parent);
                    case 1:
                        return setRowView(convertView, parent, getItem(position), getSecondItem(position));
                    default:
                        return convertView;
                }
            }
        });
    }

    /**
     * The button row needs no binding. A null convertView is inflated, and a recycled one is
     * reused as is.
     */
    protected View setFirstButtonView(View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getActivity()).inflate(LAYOUT_ROW_BUTTON_R, parent, false);
        convertView.setVisibility(View.VISIBLE);
        return convertView;
    }

    protected View setRowView(View convertView, ViewGroup parent, Object firstObj, Object secondObj) {
        // Click listeners are attached only when a row is first inflated. Recycled rows keep them,
        // and the listener reads the current item from the view tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getActivity()).inflate(LAYOUT_ROW_ITEM_R, parent, false);
            convertView.findViewById(R.id.fav_thumb_item1).setOnClickListener(thumbItemListener);
            convertView.findViewById(R.id.fav_thumb_item2).setOnClickListener(thumbItemListener);
        }
        setItemThumbView(convertView.findViewById(R.id.fav_thumb_item1), firstObj);
        // An empty second slot is made INVISIBLE rather than GONE, so it keeps its layout space.
        convertView.findViewById(R.id.fav_thumb_item2).setVisibility((secondObj == null) ? View.INVISIBLE : View.VISIBLE);
        if (secondObj != null)
            setItemThumbView(convertView.findViewById(R.id.fav_thumb_item2), secondObj);
        return convertView;
    }

    protected void setItemThumbView(View convertView, Object obj) {
        // Dispatches on the runtime type. An object that is neither a ReleasePage nor a RouteLite
        // leaves the thumbnail view untouched.
        if (obj instanceof ReleasePage)
            setItemThumbView(convertView, (ReleasePage) obj);
        else if (obj instanceof RouteLite)
            setItemThumbView(convertView, (RouteLite) obj);
    }

    protected void setItemThumbView(View convertView, RouteLite obj) {
        // The tag is what thumbItemListener reads to know which item was tapped.
        convertView.setTag(obj);
        ImageLoader.getInstance().displayImage(obj.getThumb(), (ImageView) convertView.findViewById(R.id.imgThumb));
        convertView.findViewById(R.id.icMapOffline)
                .setVisibility((FavoritesStorage.isPageOffline(obj)) ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(obj.getTitle());
        ViewHelper.setTextFont(convertView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        convertView.findViewById(R.id.txtSubtitle).setVisibility(View.GONE);
    }

    protected void setItemThumbView(View convertView, ReleasePage obj) {
        convertView.setTag(obj);
        // The thumbnail comes from the page content cast to RouteLite. Content of any other type
        // throws ClassCastException here.
        ImageLoader.getInstance().displayImage(((RouteLite) obj.getContent()).getThumb(),
                (ImageView) convertView.findViewById(R.id.imgThumb));
        convertView.findViewById(R.id.icMapOffline)
                .setVisibility((FavoritesStorage.isPageOffline(obj)) ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.txtTitle)).setText(obj.getTitle());
        ViewHelper.setTextFont(convertView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        convertView.findViewById(R.id.txtSubtitle).setVisibility(View.GONE);
    }

    /**
     * Taps on a view whose tag is neither a ReleasePage nor a RouteLite are ignored.
     */
    private final View.OnClickListener thumbItemListener = (View v) -> {
        Object tag = v.getTag();
        if (tag instanceof ReleasePage)
            App.navigation.clickListener(getFragmentManager(), tag,
                    FavoritesStorage.isPageOffline((ReleasePage) tag));
        else if (tag instanceof RouteLite)
            App.navigation.clickListener(getFragmentManager(), tag,
                    FavoritesStorage.isPageOffline((RouteLite) tag));
    };
}
