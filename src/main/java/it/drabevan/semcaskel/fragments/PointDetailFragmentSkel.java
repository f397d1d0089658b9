package it.drabevan.semcaskel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import at.blogc.android.views.ExpandableTextView;

import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.MapInitOptions;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.CalendarHelpers;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAURI;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.android.semcalib.model.contents.Point;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.LandscapeActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The entity detail fragment shows a point, with an image gallery or a map preview, contacts and reviews section
 *
 */

public abstract class PointDetailFragmentSkel extends Fragment {
    

    /* CLASS DATA */

    private Thread loadThread;  //Thread to load data in background

    //Content and data items
    protected ReleasePage relPage;  //Page to load, if entering by page
    protected Point content;                //Content of point detail
    protected List<ContentReview> reviews;  //Content reviews, if requested

    //Misc
    protected int boxH;                 //Heigth of top frame used ad starting layout
    protected MapViewHelper mapView;                   //Map view in header slot
    /**
     * When true, the navigate button starts turn-by-turn navigation. When false, it only shows the
     * location on a map.
     */
    protected boolean NAVIGATE_TO_NAVIGATOR = true; //When false, the navigate button opens a map instead of the navigator
    /**
     * Subclasses may point this to another layout before onCreateView. That layout must contain
     * every view id used in this class.
     */
    protected int layoutR = R.layout.point_detail;

    /**
     * Arguments must be set. A missing "cached" key counts as false.
     */
    protected boolean getCached() {
        return getArguments().getBoolean("cached", false);
    }

    /**
     * A missing "service" key counts as false. It selects the title and the map layer for
     * standalone points.
     */
    protected boolean getService() {
        return getArguments().getBoolean("service", false);
    }

    /* MAP CALLBACK */

    protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
        @Override
        public void toggleProgress(boolean visible) {
            if (getView() != null) {
                MyMapViewHelper.toggleMapProgress(getView().findViewById(R.id.mapBlock), visible);
            }
        }

        @Override
        public MapData loadMapData(MapViewHelper input) {
            //We add the already loaded point
            MapData mapData = new MapData();
            // A point without geo adds no marker, and the map gets an empty MapData.
            if (content.getGeo() != null) {
                MapDataHelper.addChildMarker(input.getContext(), mapData, relPage, content, false, getCached());
            }
            try {
                // An interrupt during this pause is ignored, and the data is still returned.
                Thread.sleep(500);
            } catch (Exception ignored) {
            }

            return mapData;
        }

        @Override
        public boolean postLoad(MapViewHelper input) {
            input.centerContent(true);
            return true;
        }
    };


    /* LISTENERS */

    protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = new HTMLTextViewHelpers.TextViewLinkClickListener() {
        @Override
        public void onClick(String url) {
            //Listeners for markdown text
            App.navigation.linkListener(getParentFragmentManager(), url, relPage != null ? relPage.getIdRelease() : null, getCached());
        }
    };

    protected View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Click on contact items, based on view TAG
            if(view.getTag().equals("navigate")) {
                if (NAVIGATE_TO_NAVIGATOR) {
                    // The navigate button is visible only when the point has geo (see
                    // setContacts), so getGeo is non-null here.
                    IntentHelper.openNavigatorTo(getActivity(), content.getGeo().getLatitude(), content.getGeo().getLongitude());
                } else {
                    IntentHelper.openMap(getActivity(), content.getGeo().getLatitude(), content.getGeo().getLongitude());
                }
            }

            if(view.getTag().equals("cont_phone")) {
                IntentHelper.askAndCallNumber(getActivity(), content.getPhone());
            }

            if(view.getTag().equals("cont_web")) {
                IntentHelper.openWeb(getActivity(), content.getWeb());
            }
        }
    };

    protected View.OnClickListener reviewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The read-more buttons of review items also use this listener. Any view other than
            // btAddReview opens the full review list.
            if(v.getId() == R.id.btAddReview) {
                if(SEMCAUser.isLoggedIn()) {
                    FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), FragmentCreator.forgeReviewFormFragment(content));
                } else {
                    //The review form is opened after the user logs in; as MainActivity.openUserOnStack does, but also
                    //inside SinglePageActivity
                    FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), App.navigation.getUserLoginFragment(
                            () -> FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), FragmentCreator.forgeReviewFormFragment(content))
                    ));
                }
            } else {
                FragmentHelpers.changeFragmentWithBack(getParentFragmentManager(), FragmentCreator.forgeReviewListFragment(content));
            }
        }
    };

    protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {        //Photogallery listener

        @Override
        public void onImageClick(Object obj) {
            String[] images = content.getImages();
            String[] caps = {};

            // With captions enabled, the content's caption array is used. Otherwise the title is
            // repeated once per image, so both arrays have the same length. For example, 3 images
            // give 3 copies of the title.
            if(AppConfig.FEAT_IMAGE_CAPTIONS && content.getImageCaption() != null) {
                caps = (String[]) ArrayUtils.addAll(caps, content.getImagesCaptions());
            } else {                    //When we have no captions, we instert the POI titles
                for(int i=0; i<images.length; i++) {
                    caps = (String[]) ArrayUtils.add(caps, content.getTitle());
                }
            }


            //We open the full screen photogallery with all point images
            requireActivity().startActivity(LandscapeActivity.forgeGalleryBundle(getActivity(), images, caps, getCached()));
        }

        @Override
        public void onImageChanged(Object obj) {
        }
    };



    /* LIFECYCLE */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(layoutR, container, false);

        //Decorating text views and default buttons
        int[] txtList = new int[] {
                R.id.txtTitle,
                R.id.txtText,
                R.id.btReadMore
        };

        for(int i=0; i<txtList.length; i++) {
            TextView target = rootView.findViewById(txtList[i]);
            ViewHelper.setTextFont(target, AppConfig.STD_FONT);
        }

        //Expandable TextView needs trigger listener
        ViewHelper.setExpandAction(rootView.findViewById(R.id.btReadMore), (ExpandableTextView) rootView.findViewById(R.id.txtText));

        //Setting gallery listener
        SEMCASlideMiniGallery simg = rootView.findViewById(R.id.imgGlr);
        // Clicks open the full-screen gallery with all the point's images.
        simg.setGalleryListener(gallListener);

        // Set add review button listener
        rootView.findViewById(R.id.btAddReview).setOnClickListener(reviewListener);

        //Header box on contacts box
        ViewHelper.setTextFont(rootView.findViewById(R.id.boxContatti).findViewById(R.id.txtHeader), AppConfig.STD_FONT);

        //Set click listeners for contacts button
        int[] btns = new int[]{
                R.id.btNavigate,
                R.id.btWeb,
                R.id.btPhone
        };

        for(int i=0; i<btns.length; i++) {
            View btn = rootView.findViewById(btns[i]);
            btn.setOnClickListener(contactListener);
        }

        //Progress bars colors
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);
        ViewHelper.setProgressIndeterminateColor(rootView.findViewById(R.id.mapProgress), AppTheme.COLOR_ACCENT_R);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The action bar title depends on the "service" argument.
        ABSHelper.setTitleWithFont((AppCompatActivity) getActivity(), AppConfig.AB_FONT, getString(getService() ? R.string.service_title : R.string.poi_title));

        //load point from service
        loadThread = forgePointDetailLoadTask();
    }
    
    private Thread forgePointDetailLoadTask() {
        // With no activity or view, no thread is started and null is returned. onResume then tries
        // again because loadThread is still null.
        if(getActivity() == null || getView() == null) { return null; }

        final View v = getView();
        v.findViewById(R.id.content).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        // Fields are written on this worker thread and read on the UI thread, inside
        // runOnUiThread.
        Thread t = new Thread(() -> {
            boolean reload = false;

            try {
                // Content is fetched only once. Later loads, such as after a pause and resume,
                // reuse it and only refresh the reviews and rebuild the view.
                if(content == null) {
                    // Arguments are checked in order: "point", then "page", then "link". The first
                    // one present wins.
                    if(getArguments().getSerializable("point") != null) {
                        relPage = null;
                        PointLite req = (PointLite) getArguments().getSerializable("point");
                        content = SEMCAInterface.getContent(req, AppConfig.FEAT_REVIEW_POINT);
                        reviews = content.getReviews();
                    } else if(getArguments().getSerializable("page") != null) {
                        ReleasePage req = (ReleasePage) getArguments().getSerializable("page");
                        relPage = SEMCAInterface.getReleasePage(getActivity(), req, getCached(), AppConfig.FEAT_REVIEW_POINT, false);
                        content = (Point) relPage.getContent();
                        reviews = content.getReviews();
                    } else if(getArguments().getString("link") != null) {
                        //In case we got a link to a small entity
                        String link = getArguments().getString("link");
                        SEMCAURI.SEMCADecodedUri decoded = SEMCAURI.decodeUri(link);
                        // Only "point" and "service" links are accepted. Any other type, or a link
                        // that cannot be decoded, leaves content null and leads to the error path.
                        if(decoded != null && (decoded.contentType.equals("point") || decoded.contentType.equals("service"))) {
                            if (decoded.isRelease()) {
                                ReleasePage req = new ReleasePage(decoded.idRelease, null, false, decoded.idPage, null);
                                relPage = SEMCAInterface.getReleasePage(getActivity(), req, getCached());
                                // The link branch does not set reviews. They stay null unless the
                                // cached refresh below fills them.
                                content = (Point) relPage.getContent();
                            } else {
                                relPage = null;
                                content = (Point) SEMCAInterface.getContent(decoded.idContent);
                            }
                        }
                    }
                }

                // If onPause interrupts the thread during this sleep, the task ends silently, with
                // no error toast and no back navigation.
                Thread.sleep(500);
                if(content != null) {
                    // Reviews are fetched again only for cached content while the device is
                    // online. Otherwise the reviews that came with the content are kept.
                    if (HardwareHelper.isDeviceOnline(getActivity()) && getCached()) {
                        reviews = SEMCAInterface.getContentReviews(content, true);
                    }
                    // reload is true only when content was obtained. Any exception above leaves it
                    // false, which shows an error toast and leaves the screen.
                    reload = true;
                }
            } catch(InterruptedException e) {
                return;
            } catch(Exception e) {
                e.printStackTrace();
            }

            //The effective loading
            if(getActivity() == null || getView() == null) { return; }      //Detached fragment, nothing to show
            // onPause nulls this field, so a load that finishes while the fragment is paused, or
            // after onResume started a fresh load, is dropped here instead of being shown.
            if(loadThread != Thread.currentThread()) { return; }             //Closing thread

            final boolean reload_data = reload;
            getActivity().runOnUiThread(() -> {
                View view = getView();
                if(view == null) { return; }                                     //View gone since the check above
                if(reload_data) {
                    setupView();

                    view.findViewById(R.id.prgBar).setVisibility(View.GONE);
                    view.findViewById(R.id.content).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.prgBar).setVisibility(View.GONE);
                    // The error text depends on whether the data was expected from the cached
                    // publication or from the network.
                    if(!getCached()) {
                        Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.offline_pubb_error, Toast.LENGTH_SHORT).show();
                    }
                    getActivity().onBackPressed();
                }
            });
        });

        t.start();
        return t;
    }


    /* VIEW MANAGEMENT */

    //Setting data params
    protected void setupView() {
        setTopFrame();                 //Img gallery or map in header

        //Adding heading texts and labels
        TextView tt = requireView().findViewById(R.id.txtTitle);
        tt.setText(content.getTitle());

        //Using HTML text view: DESCRIPTION
        TextView tv = requireView().findViewById(R.id.txtText);
        HTMLTextViewHelpers.initMarkdownTextView(tv, content.getContent(), HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));

        //Reviews
        if(AppConfig.FEAT_REVIEW_POINT && HardwareHelper.isDeviceOnline(requireActivity())) {
            initReviews();
        }
        setContacts();
    }

    protected void setTopFrame() {
        //Setting the top frame height from the display width and the configured aspect ratio
        boxH = HardwareHelper.getDisplayWidth(getActivity());
        // A point with at least one image gets the gallery header. Otherwise it gets a map header,
        // sized with IMG_RATIO instead.
        if(content.getImages() != null && content.getImages().length > 0) {
            // The header height comes from the display width divided by the ratio. For example, a
            // width of 1080 with a ratio of 1.5 gives 720 px.
            boxH = (int) ((float) boxH / AppConfig.IMG_RATIO_FULL);
            ViewHelper.setViewHeight(getView().findViewById(R.id.flTop), boxH);

            //No map in this case
            MapViewHelper.toggleMapFrame(getView().findViewById(R.id.flTop), false);
            // Keeping mapView null makes onResume, onPause and onDestroyView skip every map call.
            mapView = null;

            //Photogallery
            SEMCASlideMiniGallery simg = getView().findViewById(R.id.imgGlr);
            simg.setCached(getCached());

            if(AppTheme.GLR_ANIM_BREATH) {
                simg.setAnimation(R.anim.image_breath);
            }

            // Setting content image with indicator
            simg.initGallery(content.getImages(), R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
        } else {
            //Hiding photogallery, enabling a map as default
            boxH = (int) ((float) boxH / AppConfig.IMG_RATIO);
            ViewHelper.setViewHeight(getView().findViewById(R.id.flTop), boxH);
            getView().findViewById(R.id.imgGlr).setVisibility(View.GONE);

            //Setting printable map
            MapViewHelper.toggleMapFrame(getView().findViewById(R.id.flTop), true);
            MapViewHelper.setHeight(getView().findViewById(R.id.mapBlock), boxH);
            // A reload replaces the map helper of the previous load, which is released first.
            if(mapView != null) { mapView.onDestroy(); }
            // Points opened from a release page always use the default layer. Standalone points
            // use the service layer only when the "service" argument is true.
            mapView = new MyMapViewHelper(getActivity(), getView().findViewById(R.id.mapBlock), relPage != null ? AppConfig.MAP_DEFAULT_LAYER : (getService() ? AppConfig.MAP_SERVICE_LAYER : AppConfig.MAP_DEFAULT_LAYER), mapCallback, () -> {
            }) {
                @Override
                protected MapInitOptions customInitOpts(Context context, boolean online, MapInitOptions opts) {
                    // We center the map according with point data
                    if(PointDetailFragmentSkel.this.requireArguments().getSerializable("point") != null) {
                        PointLite req = (PointLite) PointDetailFragmentSkel.this.requireArguments().getSerializable("point");
                        // A point without geo keeps the default camera.
                        if(req.getGeo() != null)
                            opts.setCameraOptions(new CameraOptions.Builder().center(req.getGeo().getPoint()).zoom(MAP_DEFAULT_ZOOM).build());
                    } else if(PointDetailFragmentSkel.this.requireArguments().getSerializable("page") != null) {
                        ReleasePage req = (ReleasePage) PointDetailFragmentSkel.this.requireArguments().getSerializable("page");
                        if(req.getContent() instanceof PointLite && ((PointLite) req.getContent()).getGeo() != null) {
                            PointLite point = (PointLite) req.getContent();
                            opts.setCameraOptions(new CameraOptions.Builder().center(point.getGeo().getPoint()).zoom(MAP_DEFAULT_ZOOM).build());
                        }
                    }
                    return opts;
                }
            };

            mapView.initMap(true);
        }
    }

    /**
     * Each button is hidden when its data is missing. The whole box is hidden only when all three
     * buttons are gone.
     */
    protected void setContacts() {   //We toggle visibility od various contact-available items
        View rootView = requireView();

        //First we hide no-data buttons
        if(content.getGeo() == null) {
            rootView.findViewById(R.id.btNavigate).setVisibility(View.GONE);
        }
        if(StringUtils.isEmpty(content.getWeb())) {
            rootView.findViewById(R.id.btWeb).setVisibility(View.GONE);
        }
        if(StringUtils.isEmpty(content.getPhone())) {
            rootView.findViewById(R.id.btPhone).setVisibility(View.GONE);
        }

        //Then if no button are present, we can jest hide the entire contact block
        if( (rootView.findViewById(R.id.btNavigate).getVisibility() == View.GONE) && (rootView.findViewById(R.id.btWeb).getVisibility() == View.GONE) && (rootView.findViewById(R.id.btPhone).getVisibility() == View.GONE)) {
            rootView.findViewById(R.id.boxContatti).setVisibility(View.GONE);
        }
    }

    /**
     * The box is shown even with no reviews, so the add-review button stays reachable. The item
     * list is shown only when it is non-empty.
     */
    protected void initReviews() {
        //The reviews box is always shown, filled only if we got reviews
        requireView().findViewById(R.id.boxReviews).setVisibility(View.VISIBLE);

        //Updating lists
        if (reviews != null && !reviews.isEmpty()) {
            LinearLayout ll = requireView().findViewById(R.id.boxReviews).findViewById(R.id.llItemList);
            // Items are rebuilt on each call, as a reload runs this again on the same view.
            ll.removeAllViews();
            for (ContentReview review : reviews) {
                ll.addView(initReviewItem(ll, review));
            }
            ll.setVisibility(View.VISIBLE);
        }
    }

    protected View initReviewItem(ViewGroup root, ContentReview review) {
        //Inflate view
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.review_list_item_small, root, false);

        int[] txtList = new int[] {
                R.id.txtTitle,
                R.id.txtTime,
                R.id.txtText,
                R.id.btReadMore
        };

        for(int i=0; i<txtList.length; i++) {
            TextView target = v.findViewById(txtList[i]);
            ViewHelper.setTextFont(target, AppConfig.STD_FONT);
        }

        //Filling data
        ((TextView) v.findViewById(R.id.txtTitle)).setText(review.getUserLabel());
        ((TextView) v.findViewById(R.id.txtTime)).setText( CalendarHelpers.formatDate(review.getDate()) + " " + CalendarHelpers.formatTime(review.getDate()) );
        ((TextView) v.findViewById(R.id.txtText)).setText( review.getMessage() );
        ((RatingBar) v.findViewById(R.id.rtnBar)).setRating( review.getScore() );

        //Read more opens the review list
        v.findViewById(R.id.btReadMore).setOnClickListener( reviewListener );

        return v;
    }

    
    /* LIFECYCLE MANAGEMENT */

    public PointDetailFragmentSkel() {}
    
    @Override
    public void onResume() {
        super.onResume();

        // A new load starts here after onPause cleared the thread, or when onViewCreated could not
        // start one.
        if(loadThread == null) {
            loadThread = forgePointDetailLoadTask();
        }

        //Starting map tile
        if(mapView != null) { mapView.initMap(true); }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Interrupting thread loadings, a new load starts again in onResume
        if(loadThread != null) {
            // interrupt only sets the flag or wakes a sleep. Clearing the field is what makes the
            // running thread drop its result.
            loadThread.interrupt();
            loadThread = null;
        }

        if(mapView != null) {mapView.abortLoadings();}      //Only if mapView is present
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(mapView != null) {mapView.onDestroy();}
    }
}
