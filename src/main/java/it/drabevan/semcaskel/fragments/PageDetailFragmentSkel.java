/*
 * Shows a content page built from a JSON array of items, fetching the page off the main thread
 * when it is missing or not fully loaded. A missing page is fetched by the "slug" argument, and an
 * unloaded one by its own slug. setupView then adds one child view per item, chosen by its "type"
 * field. asLd marks the current load: onPause clears it so a pending result is dropped, and
 * onResume starts the load again if the progress bar is still up. Subclasses can override the
 * per-type item builders; buttons give an empty FrameLayout by default.
 */
package it.drabevan.semcaskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.Page;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.service.StaticPageDownloaderService;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageDetailFragmentSkel extends Fragment {
    /**
     * May already hold a page before the view is created; only a page that isLoaded() is shown
     * without a fetch.
     */
    protected Page page;
    private Thread asLd;

    public PageDetailFragmentSkel() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle icicle) {
        View res = inflater.inflate(R.layout.page_fragment, parent, false);
        ViewHelper.setProgressIndeterminateColor(res.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("title"))
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getArguments().getString("title"));
        else
            ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getString(R.string.page_title));

        // Three cases follow: a null page is fetched by the "slug" argument, a page that is not
        // loaded is fetched again by its own slug, and a loaded page is built at once.
        if (page == null || !page.isLoaded()) {
            requireView().findViewById(R.id.scrContent).setVisibility(View.INVISIBLE);
            requireView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            asLd = new Thread(() -> {
                boolean ok = false;
                try {
                    if (page == null)
                        page = SEMCAInterface.getPageDetail(getContext(), getArguments().getString("slug"));
                    else if (!page.isLoaded())
                        page = SEMCAInterface.getPageDetail(getContext(), page.getSlug());

                    // An exception or a null result leaves ok false, which leads to the error
                    // toast.
                    if (page != null)
                        ok = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Può succedere che mentre si aspetta il server, l'utente abbia l'umor nero e torni indietro...
                if (getActivity() == null || getView() == null || asLd != Thread.currentThread())
                    return;

                // The lambda below can only capture an effectively final variable, and ok is
                // reassigned above, so its value is copied here.
                boolean finalOk = ok;
                getActivity().runOnUiThread(() -> {
                    // The view may be gone since the check above.
                    if (getView() == null) return;
                    if (finalOk) {
                        setupView();
                        requireView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        requireView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
                    } else {
                        requireView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                    }
                });
            });
            asLd.start();
        } else {
            setupView();
            requireView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            requireView().findViewById(R.id.scrContent).setVisibility(View.VISIBLE);
        }
    }

    protected void setupView() {
        // Item views are added to lvList in array order.
        ViewGroup list = requireView().findViewById(R.id.lvList);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        JSONArray items = page.getItems();
        for (int i = 0; i < items.length(); i++) {
            View ir = null;
            JSONObject obj = items.optJSONObject(i);
            // Entries that are not JSON objects, or whose type is missing or unknown, add nothing;
            // optString gives "" for a missing type, which matches no case.
            if (obj != null)
                switch (obj.optString("type")) {
                    case "title":
                        ir = setTitleItemView(obj, list, inflater);
                        break;
                    case "textmd":
                        ir = setTextMDItemView(obj, list, inflater);
                        break;
                    case "image":
                        ir = setImageItemView(obj, list, inflater);
                        break;
                    case "button":
                        ir = setButtonItemView(obj, list, inflater);
                        break;
                }
            if (ir != null)
                list.addView(ir);
        }
    }

    protected View setTitleItemView(JSONObject data, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.page_item_title, parent, false);
        ((TextView)v.findViewById(R.id.txtTitle)).setText(data.optString("text"));
        return v;
    }

    protected View setTextMDItemView(JSONObject data, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.page_item_textmd, parent, false);
        ViewHelper.setTextColor(v.findViewById(R.id.txtText), R.color.quasinero);
        ((TextView)v.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        ViewHelper.setTextFont(v.findViewById(R.id.txtText), AppConfig.STD_FONT);
        HTMLTextViewHelpers.initMarkdownTextView(
                ((TextView)v.findViewById(R.id.txtText)),
                data.optString("textMD"),
                HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));
        return v;
    }

    protected View setImageItemView(JSONObject data, ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.page_item_image, parent, false);
        String url = SEMCAInterface.getImageURL(data.optString("image"));
        // The cache is looked up under the key of this page's slug, so images saved for the page
        // can load from the cache.
        boolean inCache = SEMCACache.isInCache(getContext(), StaticPageDownloaderService.getCacheKey(page.getSlug()), url);
        SEMCAUtils.imageLoad((ImageView)v.findViewById(R.id.imgMain), url, inCache);
        String href = data.optString("link");
        // With no "link" field optString returns "", and the image gets no click listener.
        if (!href.equals(""))
            v.findViewById(R.id.imgMain).setOnClickListener(view -> {
                if (!href.startsWith("http") && href.contains("://")) { // Deep link nell'app
                    textviewListener.onClick(href);
                } else
                    IntentHelper.openWeb(getActivity(), href);
            });
        return v;
    }

    protected View setButtonItemView(JSONObject data, ViewGroup parent, LayoutInflater inflater) {
        // Da sottoclassare...
        return new FrameLayout(parent.getContext());
    }

    /**
     * Shared by markdown links and image deep links, so both reach App.navigation.linkListener the
     * same way.
     */
    protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = link ->
            App.navigation.linkListener(getParentFragmentManager(), link, null, false);

    @Override
    public void onResume() {
        // On the first resume after a fetch starts, asLd still holds the running thread; after a
        // direct build the bar is already gone. Neither case starts a second load.
        super.onResume();
        // A load that onPause cut short, with its progress still shown, starts again on this view.
        if (asLd == null && requireView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            onViewCreated(requireView(), null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing asLd makes a pending load thread skip its UI update, since that thread checks
        // that asLd is still itself.
        if (asLd != null) {
            asLd.interrupt();
            asLd = null;
        }
    }
}
