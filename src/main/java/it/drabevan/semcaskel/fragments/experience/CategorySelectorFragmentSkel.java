/*
 * Shows a list of content categories for the macro type given in the fragment arguments, with an
 * optional keyword search box above it. The categories are fetched once on a background thread and
 * cached in contents, so a recreated view is rebuilt from the cache instead of being fetched
 * again. Both a tap on a category and a submitted keyword open a map routes fragment on the back
 * stack. The arguments bundle must be set before the fragment is shown, because the title and the
 * macro type are both read from it.
 */
package it.drabevan.semcaskel.fragments.experience;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CategorySelectorFragmentSkel extends Fragment {
    
    private Thread loadingThread;
    /**
     * Null means the list is not loaded yet. An empty list is a valid result and shows the empty
     * label instead of the list.
     */
    protected List<ContentCategory> contents = null;
    /**
     * This is read only in onCreateView, so it must be set before the view is created to have any
     * effect.
     */
    protected boolean showSearch=false;

    /**
     * List rows and the search button share this listener. Rows carry their ContentCategory as the
     * tag, so the tag test runs first, and any other view falls through to the check on the
     * button's id.
     */
    private final View.OnClickListener itemListener = v -> {
        if (v.getTag() instanceof ContentCategory) {
            ContentCategory category = (ContentCategory) v.getTag();
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), FragmentCreator.forgeMapRoutesFragment(category));
        } else if (v.getId() == R.id.btImg)
            launchSearch();
    };

    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.plainlist_frag, container, false);
        
        ViewHelper.setProgressIndeterminateColor(layout.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        layout.findViewById(R.id.boxSearch).setVisibility(showSearch ? View.VISIBLE : View.GONE);
        ((EditText) layout.findViewById(R.id.edSearch)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        ((EditText) layout.findViewById(R.id.edSearch)).setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the keyboard's search action. Any other action returns
            // false, so the editor keeps its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                launchSearch();
                return true;
            }
            return false;
        });
        layout.findViewById(R.id.btImg).setOnClickListener(itemListener);

        return layout;
    }

    /**
     * This is called from the loading thread as well as the UI thread, and it requires a non-null
     * arguments bundle.
     */
    protected String getMacroType() {
        return getArguments().getString("macroType");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments().getString("title") != null)
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getArguments().getString("title"));
        else
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getString(R.string.routes_title));
        // The UI-thread callback assigns contents only on success, so a failed load leaves it null
        // and the next onActivityCreated tries again.
        if (contents == null) {
            getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
            loadingThread = new Thread(() -> {
                final List<ContentCategory> contents_ = SEMCAInterface.getContentCategories(
                        getActivity(), getMacroType(), false, false
                );
                // If the fragment was detached or its view destroyed while loading, the result is
                // dropped; the view is checked again on the UI thread.
                if (getActivity() != null && getView() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getView() == null) return;
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        // A null result means the request failed. The list stays invisible as set
                        // before loading, and only a toast reports the error.
                        if (contents_ != null) {
                            contents = contents_;
                            setupView();
                        } else
                            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                    });
                }
            });
            loadingThread.start();
        } else {
            // The cached list is shown at once, and no thread is kept for onPause to interrupt.
            loadingThread = null;
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            setupView();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // onPause interrupts the pending load and drops the reference, so a later pause does not
        // interrupt a finished thread again.
        if(loadingThread != null) {
            loadingThread.interrupt();
            loadingThread = null;
        }
    }
    
    protected void setupView() {
        // setupEmpty runs before the label is shown, so subclasses can change its text first.
        if (contents.size() == 0) {
            getView().findViewById(R.id.lvList).setVisibility(View.GONE);
            setupEmpty();
            getView().findViewById(R.id.lblEmpty).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.lblEmpty).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
            ((ListView) getView().findViewById(R.id.lvList)).setAdapter(setupListAdapter());
        }
    }

    private ListAdapter setupListAdapter() {
        // With a text view id given, ArrayAdapter fills txtTitle with each item's toString(). The
        // getCount and getItem overrides only delegate to the superclass.
        return new ArrayAdapter<ContentCategory>(getActivity(), R.layout.category_selector_item, R.id.txtTitle, contents) {
            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public ContentCategory getItem(int position) {
                return super.getItem(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                ContentCategory item = getItem(position);
                v.setTag(item);
                // A category without a slug gets no click listener, so tapping it does nothing.
                // setItemView also leaves such a row's text as the toString() value written by the
                // adapter.
                v.setOnClickListener(item.slug != null ? itemListener : null);

                setItemView(v, item);
                return v;
            }
        };
    }

    protected void setItemView(View v, ContentCategory item) {
        if (item.slug != null)
            ((TextView)v.findViewById(R.id.txtTitle)).setText(item.title);
    }

    protected void launchSearch() {
        String keyword = ViewHelper.getEditableText(getView().findViewById(R.id.edSearch));
        // A null or empty keyword is ignored. A keyword made only of spaces is not empty, so it
        // still starts a search.
        if (StringUtils.isNotEmpty(keyword)) {
            ViewHelper.forceCloseKeyboard(getView());
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), FragmentCreator.forgeMapRoutesFragment(keyword));
        }
    }
    
    /**
     * Subclasses can override this hook to show their own empty message.
     */
    protected void setupEmpty() {
        ((TextView)getView().findViewById(R.id.lblEmpty)).setText(R.string.generic_list_empty);
    }
}
