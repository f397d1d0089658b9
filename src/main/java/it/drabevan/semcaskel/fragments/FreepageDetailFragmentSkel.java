/*
 * Fetches one ReleasePage on a background thread, using the "page" and "cached" fragment
 * arguments, and keeps its content as a Freepage. On the UI thread it then builds a vertical list
 * of views from the content's JSON items, chosen by each item's "type", followed by one row for
 * each child page. The volatile field asLd names the loader that is allowed to report. Only the
 * thread equal to asLd posts its result, so a thread that onPause interrupted or onResume replaced
 * stays silent. On failure the fragment shows a toast and goes back. Subclasses can change the
 * layout, the builder for each item type, and the per-child hook.
 */
package it.drabevan.semcaskel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.releases.Freepage;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.LocalStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public class FreepageDetailFragmentSkel extends Fragment {
    /**
     * Volatile because the UI thread writes it in onPause and onResume while the worker reads it
     * in the identity check.
     */
    private volatile Thread asLd;
    protected ReleasePage relPage;
    protected Freepage content;
    protected int layoutR = R.layout.freepage_fragment;
    protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = url -> App.navigation.linkListener(getFragmentManager(), url, null, false);

    /**
     * getArguments must not be null. A missing "cached" key counts as false, so the page is
     * fetched online.
     */
    protected boolean getCached() {
        return getArguments().getBoolean("cached", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutR, container, false);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar),
                AppTheme.COLOR_ACCENT_R);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.page_title));
        asLd = forgePageDetailLoadTask();
    }

    /**
     * Returns null when there is no activity or view yet, leaving asLd null so that onResume tries
     * again.
     */
    private Thread forgePageDetailLoadTask() {
        if ((getActivity() != null) && (getView() != null)) {
            View mView = getView();
            mView.findViewById(R.id.content).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            Thread res = new Thread(() -> {
                boolean lookupRes = false;
                try {
                    // Fetches only while content is still null. A later run, for example after a
                    // resume, reuses the loaded page, still waits 500 ms, and then rebuilds the
                    // views. relPage is assigned in the same expression.
                    if ((content == null) && (getArguments().getSerializable("page") != null))
                        content = (Freepage) (relPage = SEMCAInterface.getReleasePage(getActivity(),
                                (ReleasePage) getArguments().getSerializable("page"), getCached())).getContent();
                    // Waits 500 ms before reporting. An interrupt from onPause ends the task
                    // silently, with no error toast and no back navigation.
                    Thread.sleep(500);
                    // Any exception other than an interrupt leaves lookupRes false, which leads to
                    // the error toast and back navigation.
                    lookupRes = (content != null);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean LOOKUP_RES = lookupRes;
                if ((getActivity() != null) && (getView() != null)) {
                    Thread worker = asLd;
                    // Identity check against asLd: a worker that onPause cleared, or that a newer
                    // worker from onResume replaced, posts nothing.
                    if (worker == Thread.currentThread())
                        getActivity().runOnUiThread(() -> {
                            View currentView = getView();
                            // The view may be gone since the check above.
                            if (currentView == null) return;
                            if (LOOKUP_RES) {
                                setupView();
                                currentView.findViewById(R.id.prgBar).setVisibility(View.GONE);
                                currentView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                            } else {
                                currentView.findViewById(R.id.prgBar).setVisibility(View.GONE);
                                // The message depends on the "cached" flag: a communication error
                                // when fetching online, or an offline-publication error when
                                // reading the cache.
                                if (!getCached())
                                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(getActivity(), R.string.offline_pubb_error, Toast.LENGTH_SHORT).show();
                                getActivity().onBackPressed();
                            }
                        });
                }
            });
            res.start();
            return res;
        }
        return null;
    }

    protected void setupView() {
        // Page items are rebuilt here, as initChildren rebuilds its own list.
        ViewGroup list = getView().findViewById(R.id.lvList);
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Entries that are not JSON objects give null from optJSONObject and are skipped. So are
        // unknown types, because pageItem stays null and nothing is added.
        JSONArray itemsC = content.getItems();
        for (int i = 0; i < itemsC.length(); i++) {
            JSONObject item = itemsC.optJSONObject(i);
            View pageItem = null;
            if (item != null)
                switch (item.optString("type")) {
                    case "title":
                        pageItem = setTitleItemView(item, list, inflater);
                        break;
                    case "textmd":
                        pageItem = setTextMDItemView(item, list, inflater);
                        break;
                    case "image":
                        pageItem = setImageItemView(item, list, inflater);
                        break;
                    case "button":
                        pageItem = setButtonItemView(item, list, inflater);
                        break;
                }
            if (pageItem != null)
                list.addView(pageItem);
        }
        initChildren();
    }

    protected View setTitleItemView(JSONObject item, ViewGroup parent, LayoutInflater inflater) {
        View pageItem = inflater.inflate(R.layout.page_item_title, parent, false);
        ((TextView) pageItem.findViewById(R.id.txtTitle)).setText(item.optString("text"));
        ViewHelper.setTextFont(pageItem.findViewById(R.id.txtTitle), AppConfig.STD_FONT);
        return pageItem;
    }

    protected View setTextMDItemView(JSONObject item, ViewGroup parent, LayoutInflater inflater) {
        View pageItem = inflater.inflate(R.layout.page_item_textmd, parent, false);
        ViewHelper.setTextColor(pageItem.findViewById(R.id.txtText), R.color.quasinero);
        ((TextView) pageItem.findViewById(R.id.txtText)).setLinkTextColor(getResources().getColor(AppTheme.COLOR_ACCENT_R));
        ViewHelper.setTextFont(pageItem.findViewById(R.id.txtText), AppConfig.STD_FONT);
        HTMLTextViewHelpers.initMarkdownTextView((TextView) pageItem.findViewById(R.id.txtText), item.optString("textMD"),
                HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));
        return pageItem;
    }

    protected View setImageItemView(JSONObject item, ViewGroup parent, LayoutInflater inflater) {
        View pageItem = inflater.inflate(R.layout.page_item_image, parent, false);
        SEMCAUtils.imageLoad((ImageView) pageItem.findViewById(R.id.imgMain),
                SEMCAInterface.getImageURL(item.optString("image")),
                getCached());
        String link = item.optString("link");
        // optString returns an empty string for a missing "link", so such images get no click
        // listener.
        if (!link.equals(""))
            pageItem.findViewById(R.id.imgMain).setOnClickListener((View v) -> {
                // A link that contains "://" but does not start with "http" is treated as in-app
                // navigation and goes to textviewListener. Every other link opens in the web
                // browser.
                if (!link.startsWith("http") && link.contains("://"))
                    textviewListener.onClick(link);
                else
                    IntentHelper.openWeb(getActivity(), link);
            });
        return pageItem;
    }

    protected View setButtonItemView(JSONObject item, ViewGroup parent, LayoutInflater inflater) {
        // By default a "button" item becomes an empty FrameLayout, and subclasses override this to
        // render it.
        return new FrameLayout(parent.getContext());
    }

    protected void initChildren() {
        // relPage.getChildren() must not be null. With no children, the whole boxItems section is
        // hidden instead.
        if (relPage.getChildren().size() > 0) {
            LinearLayout llList = getView().findViewById(R.id.llItemList);
            llList.removeAllViews();
            int index = 1;
            for (ReleasePage rPage : relPage.getChildren()) {
                String mapOffline = ((rPage.getContent() instanceof RouteLite)
                        && LocalStorage.isMapOffline(rPage.getIdPage())) ?
                        "drawable://" + R.drawable.mn_map_offline :
                        null;
                View crtItem = MyViewHelper.addItem(getActivity(),
                        R.layout.detail_row_item,
                        rPage.getTitle(),
                        AppConfig.STD_FONT,
                        rPage,
                        childrenListener);
                SEMCAUtils.imageLoad((ImageView) crtItem.findViewById(R.id.imgLeft),
                        MyViewHelper.getURLCustomType(rPage),
                        getCached());
                if (mapOffline != null) {
                    ImageLoader.getInstance().displayImage(mapOffline, (ImageView) crtItem.findViewById(R.id.imgRight));
                    crtItem.findViewById(R.id.imgRight).setVisibility(View.VISIBLE);
                }
                // Children are numbered from 1 in list order. setChildRow is an empty hook for
                // subclasses to decorate each row.
                setChildRow(crtItem, rPage, index++);
                llList.addView(crtItem);
            }
        } else
            getView().findViewById(R.id.boxItems).setVisibility(View.GONE);
    }

    protected void setChildRow(View childRow, ReleasePage rPage, int index) {

    }

    protected View.OnClickListener childrenListener = (View v) ->
            App.navigation.clickListener(getFragmentManager(), v.getTag(), getCached());

    @Override
    public void onResume() {
        super.onResume();
        // asLd is null here after onPause, or when onActivityCreated found no view. A new loader
        // then reuses any content already loaded.
        if (asLd == null)
            asLd = forgePageDetailLoadTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (asLd != null) {
            // The interrupt breaks the worker's 500 ms sleep, so it returns silently. Clearing
            // asLd also makes any later identity check fail.
            asLd.interrupt();
            asLd = null;
        }
    }
}
