/*
 * Shows a release cover screen: a worker thread loads a ReleasePage, either by the id in a
 * serialized ReleaseLite argument or by decoding a link argument, and the UI thread then fills in
 * the header image, title, markdown text, and either the child list and reviews or a purchase
 * button. The worker writes content, releaseObj and reviews, and the UI callbacks and map callback
 * read them afterwards. onViewCreated starts the load, onStart builds the map helper that
 * setupView initialises, and onPause interrupts the load while onResume restarts it. Subclasses
 * tune behaviour through the protected flags, layout id, marker paint and the setChildRow hook.
 */
package it.drabevan.semcaskel.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.mapbox.drawables.TextedDrawable;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAURI;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.LandscapeActivity;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.GAnalytics;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;
import it.drabevan.semcaskel.service.IAPServiceHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses must set layoutR before onCreateView runs; the other flags are read only after
 * loading.
 */
public abstract class ReleaseCoverDetailFragmentSkel extends Fragment {

    /**
     * When non-null, each child row shows its 1-based index and each route marker on the map
     * becomes a numbered drawable painted with this; when null, rows have no index and routes get
     * the plain route icon.
     */
    protected Paint pTexted = null;
    protected int layoutR = R.layout.pubb_detail;
    /**
     * When true, loadMapData adds a marker for each route child, at the middle of its track or
     * else at its geo point.
     */
    protected boolean MAP_SHOW_TRACK_START = true;
    protected boolean SHOW_REVIEWS_RO_ON_NOT_ACCESSIBLE = false;
    /**
     * Enables the play overlay and the header click, but only for releases whose video string is
     * non-empty.
     */
    protected boolean VIDEO_EN = false;
    /**
     * The loader currently allowed to update the UI; null means none is running, which lets
     * onResume start one and makes a running worker drop its result.
     */
    private Thread coverLoadThread;
    protected Release releaseObj;
    /**
     * Filled by the worker thread; the purchase callbacks set it back to null to force a fresh
     * fetch instead of reusing it.
     */
    protected ReleasePage content;
    protected List<ReleaseReview> reviews;
    /**
     * Created anew in each onStart and initialised in setupView, whose initMap call leads to
     * mapCallback loading its data.
     */
    protected MapViewHelper mapView;
    /**
     * Header and map height, derived from display width; with a 1080 px wide display and IMG_RATIO
     * 1.5 it is 720, and the int cast drops any fraction.
     */
    protected int boxH;
    /**
     * Requires arguments to be set; a missing "cached" key reads as false, and before content
     * loads only that argument counts, since the offline check needs a release id.
     */
    protected boolean getCached() { return getArguments().getBoolean("cached") || (content != null && LocalStorage.isReleaseOffline(content.getIdRelease())); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run; the delete button there depends on content, so
        // the menu is invalidated again after loading.
        setHasOptionsMenu(true);
        boxH = (int) (HardwareHelper.getDisplayWidth(getActivity()) / AppConfig.IMG_RATIO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any layout chosen by a subclass must contain every id looked up here and in setupView.
        View view = inflater.inflate(layoutR, container, false);
        // Set fonts for the fragment
        int[] ids = new int[]{R.id.txtTitle, R.id.txtText, R.id.btReadMore};
        for (int i : ids) {
            ViewHelper.setTextFont(view.findViewById(i), AppConfig.STD_FONT);
        }

        // Set buttons callbacks
        ViewHelper.setExpandAction(view.findViewById(R.id.btReadMore), (ExpandableTextView)view.findViewById(R.id.txtText));

        // Both boxes include a header TextView with the id txtHeader.
        int[] ids2 = new int[]{R.id.boxMappa, R.id.boxItems};
        for (int i : ids2) {
            ((TextView) view.findViewById(i).findViewById(R.id.txtHeader)).setTypeface(AppConfig.STD_FONT);
        }

        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(view.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(R.string.pubb_title));
        // Started only here, once the view exists, because the task returns null with no view;
        // onResume then retries.
        coverLoadThread = forgeReleaseCoverLoadTask();
    }

    private Thread forgeReleaseCoverLoadTask() {
        // A null result leaves the field null, so the next onResume tries again.
        if (getActivity() == null || getView() == null) return null;
        View view = getView();
        // Content stays hidden behind the progress bar until the worker succeeds.
        view.findViewById(R.id.content).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

        // Cache or network access runs off the UI thread; only the final UI work is posted back.
        Thread tmpThread = new Thread(() -> {
            boolean ok = false;
            try {
                // Read from cache or from server depending on passed argument
                if (content == null) {
                    if (getArguments().getSerializable("release") != null) {
                        ReleaseLite release = (ReleaseLite) getArguments().getSerializable("release");
                        // getCached is read while content is still null, so here only the "cached"
                        // argument decides between cache and server.
                        content = SEMCAInterface.getReleaseCover(getActivity(), release.getIdRelease(), getCached(), AppConfig.FEAT_REVIEW_RELEASE);
                        releaseObj = (Release)content.getContent();
                        reviews = releaseObj.getReviews();
                    } else if (getArguments().getString("link") != null) {
                        SEMCAURI.SEMCADecodedUri uri = SEMCAURI.decodeUri(getArguments().getString("link"));
                        // A link that is not a release cover leaves content null, so the task ends
                        // in the error toast and back navigation.
                        if (uri != null && uri.isRelease() && uri.contentType.equals("cover")) {
                            content = SEMCAInterface.getReleaseCover(getActivity(), uri.idRelease, getCached(), AppConfig.FEAT_REVIEW_RELEASE);
                            releaseObj = (Release)content.getContent();
                            reviews = releaseObj.getReviews();
                        }
                    }
                }
                // When the data came from the cache and the device is online, reviews are fetched
                // again so an offline copy still shows current ones.
                if (content != null && HardwareHelper.isDeviceOnline(getActivity()) && getCached())
                    reviews = SEMCAInterface.getReleaseReviews(releaseObj, true);

                // The sleep is where an interrupt from onPause is most likely to land, taking the
                // silent exit below.
                Thread.sleep(500);
                ok = (content != null);
            } catch (InterruptedException e) {
                // An interrupt, usually arriving during the sleep above, ends the task silently,
                // with no error toast and no back navigation.
                return;
            } catch (Exception e) {
                // Any other failure leaves ok false and so takes the error path below.
                e.printStackTrace();
            }

            if (getActivity() == null || getView() == null) return;
            // onPause interrupts this thread and nulls the field, so a load that completes after
            // the pause is dropped here rather than touching a paused UI; onResume then starts a
            // fresh one, and this stale one stays dropped.
            if (coverLoadThread != Thread.currentThread()) return;
            // Effectively final copy so the UI lambda can read the result.
            boolean finalOk = ok;
            getActivity().runOnUiThread(() -> {
                View currentView = getView();
                // The view may be gone since the check above.
                if (currentView == null) return;
                if (finalOk) {
                    // The view is filled in before the progress bar is swapped for the content.
                    setupView();
                    doAnalytics();
                    currentView.findViewById(R.id.prgBar).setVisibility(View.GONE);
                    currentView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                    // Reruns onCreateOptionsMenu now that content is known, so an offline release
                    // gets its delete button.
                    getActivity().invalidateOptionsMenu();
                } else {
                    Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_LONG).show();
                    // A failed load leaves the screen instead of showing an empty one.
                    getActivity().onBackPressed();
                }
            });
        });
        tmpThread.start();
        return tmpThread;
    }

    protected void setupView() {
        ViewHelper.setViewHeight(getView().findViewById(R.id.flTop), boxH);
        MapViewHelper.setHeight(getView().findViewById(R.id.mapBlock), boxH);

        // Uses the first image, so the release must have at least one.
        SEMCAUtils.imageLoadAndAnimate((ImageView)getView().findViewById(R.id.imgMain), releaseObj.getImages()[0], getCached(), R.anim.image_breath);
        if(VIDEO_EN && StringUtils.isNotEmpty(releaseObj.getVideo())) {
            getView().findViewById(R.id.imgMainPlay).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.flTop).setOnClickListener(videoListener);
        }

        // mapView is normally set by onStart, which runs before this UI callback can.
        if (mapView != null) mapView.initMap(true);
        ((TextView) getView().findViewById(R.id.txtTitle)).setText(releaseObj.getTitle());
        // Links in the text go through textviewListener, which passes the release id and cache
        // mode on.
        HTMLTextViewHelpers.initMarkdownTextView((TextView) getView().findViewById(R.id.txtText), releaseObj.getContent(), HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));
        // Accessible releases show children and reviews, and locked ones show only the purchase
        // button.
        if (releaseObj.isAccessible()) { // Accessible content view
            getView().findViewById(R.id.btStartIAP).setVisibility(View.GONE);
            getView().findViewById(R.id.boxReleaseContent).setVisibility(View.VISIBLE);
            // Reviews need the feature flag and a connection; otherwise the reviews box stays as
            // the layout defines it.
            if( AppConfig.FEAT_REVIEW_RELEASE && HardwareHelper.isDeviceOnline(getActivity()) )
                initReviews();
            initChildren();
        } else {  // IAP content view
            getView().findViewById(R.id.boxReleaseContent).setVisibility(View.GONE);
            getView().findViewById(R.id.btStartIAP).setVisibility(View.VISIBLE);
            initIAP();
        }
    }

    protected void initChildren() {
        // With no children the whole items box is hidden.
        if (!content.getChildren().isEmpty()) {
            LinearLayout llChildren = requireView().findViewById(R.id.boxItems).findViewById(R.id.llItemList);
            // Cleared first so rebuilding after a reload does not duplicate rows.
            llChildren.removeAllViews();
            // Index is 1-based, so the third child shows "3" and is passed 3 to setChildRow.
            int cnt = 1;
            for (ReleasePage page : content.getChildren()) {
                String drawableLeft = null;
                if (page.getContent() instanceof RouteLite)
                    if (LocalStorage.isMapOffline(page.getIdPage())) drawableLeft = "drawable://" + R.drawable.mn_map_offline;
                View row = MyViewHelper.addItem(getActivity(), R.layout.detail_row_item,
                        page.getTitle(),
                        AppConfig.STD_FONT, page, childrenListener);
                SEMCAUtils.imageLoad((ImageView)row.findViewById(R.id.imgLeft), MyViewHelper.getURLCustomType(page), getCached());

                if (pTexted != null) {
                    row.findViewById(R.id.txtIdx).setVisibility(View.VISIBLE);
                    ((TextView) row.findViewById(R.id.txtIdx)).setText(String.valueOf(cnt));
                    ViewHelper.setTextFont(row.findViewById(R.id.txtIdx), AppConfig.STD_FONT);
                }
                if (drawableLeft != null) {
                    ImageLoader.getInstance().displayImage(drawableLeft, ((ImageView) row.findViewById(R.id.imgRight)));
                    row.findViewById(R.id.imgRight).setVisibility(View.VISIBLE);
                }
                // Lets subclasses adjust each row before it is added.
                setChildRow(row, page, cnt);
                llChildren.addView(row);
                cnt++;
            }
        } else
            getView().findViewById(R.id.boxItems).setVisibility(View.GONE);
    }

    protected void setChildRow(View row, ReleasePage child, int pos) {

    }

    protected void initIAP() {
        View parentView = getView().findViewById(R.id.btStartIAP);
        TextView tv = parentView.findViewById(R.id.txtPrice);
        // For a pending purchase the label changes and, once it completes, the callback clears
        // content and starts a new loader so the release is fetched again.
        if(IAPServiceHelper.isPurchasePending(releaseObj.getId())) {
            tv.setText(R.string.iap_pending_bt);
            IAPServiceHelper.waitForIAP(getActivity(), releaseObj.getId(), () -> { content = null; coverLoadThread = forgeReleaseCoverLoadTask(); });
        } else if(StringUtils.isNotEmpty(releaseObj.getIAPSku()))
            tv.setText(releaseObj.getIAPPrice());
        else
            tv.setText("---");
        parentView.setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        // Same view as parentView; taps go to btIapListener.
        getView().findViewById(R.id.btStartIAP).setOnClickListener(btIapListener);
    }

    protected void initReviews() {
        View parentView = getView().findViewById(R.id.boxReviews);
        parentView.setVisibility(View.VISIBLE);
        // The add button works even when there are no reviews to list.
        parentView.findViewById(R.id.btAddReview).setOnClickListener(reviewListener);
        // The list is filled only for a non-empty review list, cleared first to avoid duplicates
        // on rebuild.
        if (reviews != null && reviews.size() > 0) {
            LinearLayout llReviews = parentView.findViewById(R.id.llItemList);
            llReviews.removeAllViews();
            for (ReleaseReview r : reviews)
                llReviews.addView(initReviewItem(llReviews, r));
            llReviews.setVisibility(View.VISIBLE);
        }
    }

    protected View initReviewItem(ViewGroup parent, ReleaseReview review) {
        // Inflated against the parent for layout params but not attached; the caller adds it.
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item_small, parent, false);
        int[] ids = new int[]{R.id.txtTitle, R.id.txtTime, R.id.txtText, R.id.btReadMore};
        for (int i : ids) {
            ViewHelper.setTextFont(v.findViewById(i), AppConfig.STD_FONT);
        }
        ((TextView) v.findViewById(R.id.txtTitle)).setText(review.getUserLabel());
        ((TextView) v.findViewById(R.id.txtTime)).setText(CalendarHelpers.formatDate(review.getDate()) + " " + CalendarHelpers.formatTime(review.getDate()));
        ((TextView) v.findViewById(R.id.txtText)).setText(review.getMessage());
        ((RatingBar) v.findViewById(R.id.rtnBar)).setRating(review.getScore());
        // This button's id is not btAddReview, so reviewListener opens the full review list.
        v.findViewById(R.id.btReadMore).setOnClickListener(reviewListener);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before loading, content is null and no menu appears; the invalidate after loading adds
        // it for offline releases.
        if (content != null && LocalStorage.isReleaseOffline(content.getIdRelease())) {
            inflater.inflate(R.menu.release_detail, menu);
            ((ImageView)menu.findItem(R.id.mnBtRelDel).getActionView().findViewById(R.id.btImg)).setImageResource(R.drawable.mn_rel_del);
            menu.findItem(R.id.mnBtRelDel).getActionView().findViewById(R.id.btImg).setOnClickListener(menuBtListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Lifecycle
    @Override
    public void onStart() {
        super.onStart();
        // Rebuilt on every start; the empty runnable is passed as the helper's last argument.
        mapView = new MyMapViewHelper(getActivity(), requireView().findViewById(R.id.mapBlock), AppConfig.MAP_DEFAULT_LAYER, mapCallback, () -> { });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when no loader is running, such as after onPause cleared it or
        // onViewCreated got null.
        if (coverLoadThread == null) coverLoadThread = forgeReleaseCoverLoadTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting ends a worker during its sleep, and clearing the field makes a finished
        // worker fail its identity check and drop its result.
        if (coverLoadThread != null) {
            coverLoadThread.interrupt();
            coverLoadThread = null;
        }
        // Map loads are also stopped so they do not continue while paused.
        if( mapView != null ) mapView.abortLoadings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) mapView.onDestroy();
    }

    // Helpers and listeners
    protected void doAnalytics() {
        // The event is keyed by the release id, so content must already be loaded.
        GAnalytics.trackEvent("release_cover_detail", content.getIdRelease());
    }

    protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = new HTMLTextViewHelpers.TextViewLinkClickListener() {
        @Override
        public void onClick(String realLink) {
            App.navigation.linkListener(getFragmentManager(), realLink, content.getIdRelease(), getCached());
        }
    };

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public void toggleProgress(boolean enable) {
             // Map callbacks can arrive after the view is destroyed.
             if (getView() != null) {
                MyMapViewHelper.toggleMapProgress(getView().findViewById(R.id.mapBlock), enable);
                // Once loading ends the map frame is shown.
                if (!enable) MyMapViewHelper.toggleMapFrame(getView().findViewById(R.id.mapBlock), true);
            }
        }

        @Override
        public MapData loadMapData(MapViewHelper mapViewHelper) {
            // The release's own track is drawn first; if it has one, route children add no paths
            // but still get markers, and point children with a geo location get child markers.
            MapData md = new MapData();
            Context ctx = requireActivity();
            // cnt counts every child, not only routes, so marker numbers match the row indexes
            // from initChildren: children [point, route] give the route marker "2".
            int cnt = 1; boolean hasTrack=false;
            if (releaseObj.getTrackPoints(ctx, getCached()) != null) { MapDataHelper.addPaths(ctx, md, releaseObj.getTrackPoints(ctx, getCached()), false); hasTrack=true; }
            for (ReleasePage item : content.getChildren()) {
                if (item.getContent() instanceof PointLite) {
                    if (((PointLite) item.getContent()).getGeo() != null)
                        MapDataHelper.addChildMarker(ctx, md, item, (PointLite) item.getContent(), false, getCached());
                } else if (item.getContent() instanceof RouteLite) {
                    // Route paths are drawn only when the release has no track of its own.
                    if(!hasTrack && ((RouteLite) item.getContent()).getTrackPoints(ctx, getCached())!=null) {
                        MapDataHelper.addPaths(ctx, md, ((RouteLite) item.getContent()).getTrackPoints(ctx, getCached()), true);
                    }
                    if(MAP_SHOW_TRACK_START) {
                        // Marker position falls back to the route's geo point when no middle point
                        // comes back for its track.
                        MyLatLng markerPos = BBoxHelper.extractMiddlePoint(((RouteLite) item.getContent()).getTrackPoints(ctx, getCached()));
                        if(markerPos == null && ((RouteLite) item.getContent()).getGeo()!=null) markerPos = ((RouteLite) item.getContent()).getGeo();
                        if (markerPos != null) {
                            // Without a paint the plain route icon is used; with one, the icon
                            // carries the child's number.
                            if(pTexted == null) {
                                Bitmap startMarkerIcon = BitmapFactory.decodeResource(requireActivity().getResources(), AppConfig.MAP_ROUTE_DRW);
                                MapDataHelper.addSimpleMarker(md, startMarkerIcon, "routeStart", markerPos);
                            } else {
                                MapDataHelper.addSimpleMarker(md, TextedDrawable.getTextedDrawable(String.valueOf(cnt), AppConfig.MAP_RELEASE_MRKIDX_ANCHOR, ctx.getResources().getDrawable(AppConfig.MAP_ROUTE_DRW), pTexted), "routeStart", markerPos);
                            }
                        }
                    }
                }
                cnt++;
            }

            // The area around the geolocated objects is enlarged by a factor of 1.5.
            md.increaseAreaBy(1.5f); // Enlarge the area around the geolocated objects
            return md;
        }

        @Override
        public boolean postLoad(MapViewHelper mapViewHelper) {
            // Once data is loaded the map is centred on it.
            mapViewHelper.centerContent(true);
            return true;
        }
    };

    // Listeners
    protected View.OnClickListener videoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The video plays in the landscape activity.
            requireActivity().startActivity(LandscapeActivity.forgeVideoBundle(getActivity(), releaseObj.getVideo()));
        }
    };

    /**
     * The clicked row's tag goes to navigation together with the current cache mode.
     */
    protected View.OnClickListener childrenListener = v -> App.navigation.clickListener(getParentFragmentManager(), v.getTag(), getCached());

    protected View.OnClickListener btIapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Purchasing requires login; after a purchase the callback clears content and reloads,
            // and without login the user screen opens instead.
            if(SEMCAUser.isLoggedIn())
                IAPServiceHelper.launchIAP(getActivity(), releaseObj.getIAPSku(), releaseObj.getId(), () -> { content = null; coverLoadThread = forgeReleaseCoverLoadTask(); });
            else
                ((MainActivity)getActivity()).openUserOnStack(null);
        }
    };

    protected View.OnClickListener reviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Adding a review needs login; without it the user screen opens with a continuation
            // that opens the form afterwards, and any other button opens the review list.
            if(view.getId() == R.id.btAddReview) {
                if(SEMCAUser.isLoggedIn())
                    FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeReviewFormFragment(releaseObj));
                else
                    ((MainActivity) getActivity()).openUserOnStack(() -> { FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeReviewFormFragment(releaseObj)); });
            } else FragmentHelpers.changeFragmentWithBack(getActivity().getSupportFragmentManager(), FragmentCreator.forgeReviewListFragment(releaseObj));
        }
    };

    // Menu
    protected View.OnClickListener menuBtListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Deletion runs only if the release is still offline; afterwards the back stack is
            // cleared and home opened, since this screen's stored release is gone.
            if( LocalStorage.isReleaseOffline(content.getIdRelease()) )
                LocalStorage.startReleaseDeleteUI(getActivity(), content.getIdRelease(), () -> {
                    FragmentHelpers.clearBackStack(getActivity().getSupportFragmentManager());
                    ((MainActivity) getActivity()).openHomePage();
                });
        }
    };
}
