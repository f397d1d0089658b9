/*
 * Supplies the activity classes and fresh fragment instances the app navigates to, and turns a
 * clicked model object or a link string into a detail fragment that is then shown through
 * FragmentHelpers.changeFragmentWithBack. The listener methods delegate to dispatchFragment or
 * dispatchLink, and those build their fragments through FragmentCreator rather than through this
 * class's own getters. A subclass must supply six screens and may override any other getter. The
 * login and register getters write a static callback on the fragment class, so the callback is
 * shared by every instance of that fragment.
 */
package it.drabevan.semcaskel.data;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.semcalib.SEMCAURI;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.releases.Freepage;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.ARActivitySkel;
import it.drabevan.semcaskel.CycleNaviActivitySkel;
import it.drabevan.semcaskel.DirectionNaviActivitySkel;
import it.drabevan.semcaskel.LandscapeActivity;
import it.drabevan.semcaskel.SinglePageActivity;
import it.drabevan.semcaskel.fragments.FavoritesListFragmentSkel;
import it.drabevan.semcaskel.fragments.FreepageDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.PageDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.PointDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleaseCoverDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleaseListFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleasePagerFragmentSkel;
import it.drabevan.semcaskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.events.EventiDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.events.EventiListFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.CategorySelectorFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.ExperienceFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.MapRoutesFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.PromotionDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.experience.ReleaseRouteHomeFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.IssueDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.IssueFormFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.MapInputFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.ReviewFormFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.ReviewListFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.SuggestionDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.SuggestionFormFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.MapRoutesFilterableFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.PointsMapFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.RouteMapFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.GalleryFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.ProfileViewFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.VideoFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserPassChangeFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserRegisterFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserUpdateFragmentSkel;

/**
 * Concrete getters return a new instance on each call, so callers never share a fragment object
 * between two transactions. The abstract getters, for profile, release list, route, point, release
 * cover and page detail, have no default and must be provided by each subclass.
 */
public abstract class NavigationHelper {
    /**
     * Activity getters return class objects for building intents, not instances; overriding one
     * swaps in a subclass activity wherever this helper is used.
     */
    public Class<? extends it.drabevan.semcaskel.ARActivitySkel> getARActivity() { return ARActivitySkel.class; }
    public Class<? extends CycleNaviActivitySkel> getCycleNavigatorActivity() { return CycleNaviActivitySkel.class; }
    public Class<? extends DirectionNaviActivitySkel> getDirectionNavigatorActivity() { return DirectionNaviActivitySkel.class; }

    public Class<? extends SinglePageActivity> getSinglePageActivity() { return SinglePageActivity.class; }
    public Class<? extends LandscapeActivity> getLandscapeActivity() { return LandscapeActivity.class; }

    public PromotionDetailFragmentSkel getPromotionDetailFragment() { return new PromotionDetailFragmentSkel(); }

    public abstract ProfileViewFragmentSkel getProfileFrag();

    public abstract ReleaseListFragmentSkel getReleaseListFrag();

    public EventiListFragmentSkel getEventiListFrag() { return new EventiListFragmentSkel(); }

    public EventiDetailFragmentSkel getEventiDetailFrag() { return new EventiDetailFragmentSkel(); }

    public ExperienceFragmentSkel getExperienceFrag() { return new ExperienceFragmentSkel(); }

    public ReleaseRouteHomeFragmentSkel getReleaseRouteHomeFrag() { return new ReleaseRouteHomeFragmentSkel(); }

    public abstract RouteDetailFragmentSkel getRouteDetailFrag();

    public abstract PointDetailFragmentSkel getPOIDetailFrag();

    public abstract ReleaseCoverDetailFragmentSkel getReleaseDetailFrag();

    public FavoritesListFragmentSkel getFavoritesListFrag() { return new FavoritesListFragmentSkel(); }

    public ReleasePagerFragmentSkel getReleasePagerFrag() { return new ReleasePagerFragmentSkel(); }

    public FreepageDetailFragmentSkel getFreepageDetailFrag() { return new FreepageDetailFragmentSkel(); }

    public abstract PageDetailFragmentSkel getPageDetailFragment();

    public CategorySelectorFragmentSkel getCategorySelectorFragment() { return new CategorySelectorFragmentSkel(); }
    public MapRoutesFragmentSkel getMapRoutesFragment() { return new MapRoutesFragmentSkel(); }
    public MapRoutesFilterableFragmentSkel getMapRoutesFilterableFragment() { return new MapRoutesFilterableFragmentSkel(); }

    public RouteMapFragmentSkel getRouteMapFrag() { return new RouteMapFragmentSkel(); }
    /**
     * Unlike the raw getter below, these two use PointsMapFragmentSkel's static factories and need
     * a Context to configure the map for services or for points.
     */
    public PointsMapFragmentSkel getServicesMapFrag(Context c) { return PointsMapFragmentSkel.forgeServicesMapFragment(c); }
    public PointsMapFragmentSkel getPointsMapFrag(Context c) { return PointsMapFragmentSkel.forgePointsMapFragment(c); }
    public PointsMapFragmentSkel getPointsMapFragRaw() { return new PointsMapFragmentSkel(); }

    public MapInputFragmentSkel getMapInputFragment() { return new MapInputFragmentSkel(); }

    public GalleryFragmentSkel getGalleryFragment() { return new GalleryFragmentSkel(); }
    public VideoFragmentSkel getVideoFragment() { return new VideoFragmentSkel(); }

    /**
     * The callback is stored in a static field before the fragment is created, so it applies to
     * whichever login fragment runs next. A later call replaces it for every existing instance
     * too.
     */
    public UserLoginFragmentSkel getUserLoginFragment(Runnable postLogin) {
        UserLoginFragmentSkel.onPostLogin = postLogin;
        return new UserLoginFragmentSkel();
    }

    public UserProfileFragmentSkel getUserProfileFragment() { return new UserProfileFragmentSkel(); }

    /**
     * Same static-callback order as the login getter: the field is set first, then a new fragment
     * is returned.
     */
    public UserRegisterFragmentSkel getUserRegisterFragment(Runnable postLogin) {
        UserRegisterFragmentSkel.onPostLogin = postLogin;
        return new UserRegisterFragmentSkel();
    }

    public UserPassChangeFragmentSkel getUserPassChangeFragment() { return new UserPassChangeFragmentSkel(); }

    public UserUpdateFragmentSkel getUserUpdateFragment() { return new UserUpdateFragmentSkel(); }

    public ReviewListFragmentSkel getReviewListFragment() { return new ReviewListFragmentSkel(); }

    public ReviewFormFragmentSkel getReviewFormFragment() { return new ReviewFormFragmentSkel(); }

    public IssueDetailFragmentSkel getIssueDetailFragment() { return new IssueDetailFragmentSkel(); }

    public IssueFormFragmentSkel getIssueFormFragment() { return new IssueFormFragmentSkel(); }

    public SuggestionDetailFragmentSkel getSuggestionDetailFragment() { return new SuggestionDetailFragmentSkel(); }

    public SuggestionFormFragmentSkel getSuggestionFormFragment() { return new SuggestionFormFragmentSkel(); }


    /* Generic helper functions below */
    public boolean clickListener(FragmentManager fm, Object item, boolean fromRelease) {
        // Returns false without touching the FragmentManager when dispatchFragment finds no match.
        // A null or unrecognised item therefore leaves the current screen as it is.
        Fragment fragment = this.dispatchFragment(item, fromRelease);

        if (fragment != null) {
            FragmentHelpers.changeFragmentWithBack(fm, fragment);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Expects an Event or a PointLite. Any other non-null object fails the cast below with
     * ClassCastException. A null point skips the Event branch and reaches the service factory as
     * null. The method reports true whenever it returns normally.
     */
    public boolean clickListenerService(FragmentManager fm, Object point) {

        Fragment fragment;
        if(point instanceof Event) {
            fragment = FragmentCreator.forgeEventDetailFragment((Event) point);
        }
        else {
            // The false flag is passed as-is to the service factory. Unlike clickListener, no
            // fromRelease value from the caller reaches it.
            fragment = FragmentCreator.forgeServiceDetailFragment((PointLite)point, false);
        }


        FragmentHelpers.changeFragmentWithBack(fm, fragment);
        return true;
    }

    public boolean linkListener(FragmentManager fm, String link, String apiKey, boolean forSPA) {
        // Mirrors clickListener. A link that dispatchLink cannot resolve, including one that threw
        // while decoding, yields false and no transaction.
        Fragment fragment = this.dispatchLink(link, apiKey, forSPA);

        if (fragment != null) {
            FragmentHelpers.changeFragmentWithBack(fm, fragment);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resolves in two stages. A ReleasePage is first unwrapped by the type of its content, so a
     * page holding a RouteLite opens route detail built from the page itself. Then item is tested
     * again against the chain below. Because that chain runs unconditionally, a match there
     * overwrites the first stage's result. An item matching nothing, or a ReleasePage whose
     * content is none of the three types, returns null.
     */
    public Fragment dispatchFragment(Object item, boolean fromRelease) {
        Fragment fragment = null;
        if (item instanceof ReleasePage) {
            ReleasePage page = (ReleasePage) item;
            Object content = page.getContent();

            // The page, not its content, goes to the factory, so the detail fragment keeps the
            // page context alongside fromRelease.
            if (content instanceof RouteLite) {
                fragment = FragmentCreator.forgeRouteDetailFragment(page, fromRelease);
            } else if (content instanceof PointLite) {
                fragment = FragmentCreator.forgePOIDetailFragment(page, fromRelease);
            } else if (content instanceof Freepage) {
                fragment = FragmentCreator.forgeFreepageDetailFragment(page, fromRelease);
            }
        }

        // Checks run in order and only the first match applies. Event is tested before the content
        // types, and PointLite before RouteLite and ReleaseLite. Events ignore fromRelease.
        if (item instanceof Event) {
            Event event = (Event)item;
            fragment = FragmentCreator.forgeEventDetailFragment(event);
        } else if (item instanceof ContentIssue) {
            fragment = FragmentCreator.forgeIssueDetailFragment((ContentIssue)item, fromRelease);
        } else if (item instanceof ContentSuggestion) {
            fragment = FragmentCreator.forgeSuggestionDetailFragment((ContentSuggestion) item, fromRelease);
        } else if (item instanceof PointLite) {
            fragment = FragmentCreator.forgePOIDetailFragment((PointLite)item, fromRelease);
        } else if (item instanceof RouteLite) {
            fragment = FragmentCreator.forgeRouteDetailFragment((RouteLite)item, fromRelease);
        } else if (item instanceof ReleaseLite) {
            fragment = FragmentCreator.forgeReleaseDetailFragment((ReleaseLite)item, fromRelease);
        }

        return fragment;
    }

    /**
     * Returns null for anything that is not a recognised URI with a handled content type. Any
     * exception raised while checking, decoding or building is printed and swallowed, so callers
     * see null rather than a crash.
     */
    public Fragment dispatchLink(String link, String apiKey, boolean forSPA) {
        Fragment fragment = null;

        try {
            if (SEMCAURI.seemsSEMCAUri(link)) {
                SEMCAURI.SEMCADecodedUri decodedUri = SEMCAURI.decodeUri(link);

                // decodeUri can return null even after seemsSEMCAUri accepted the string; that
                // case falls through to a null result.
                if (decodedUri != null) {
                    // For release URIs, the cache flag comes from isCached with the caller's
                    // apiKey and forSPA. Those two parameters are used only on this branch.
                    if (decodedUri.isRelease()) {
                        // Switching on a String throws NullPointerException if contentType is
                        // null. The catch below turns that into a null result. An unlisted type
                        // such as "service" on a release URI hits default and also gives null.
                        switch (decodedUri.contentType) {
                            case "point":
                                // The second argument is false here, marking an ordinary point
                                // rather than a service.
                                fragment = FragmentCreator.forgePOIDetailFragment(link, false, decodedUri.isCached(apiKey, forSPA));
                                break;
                            case "route":
                                fragment = FragmentCreator.forgeRouteDetailFragment(link, decodedUri.isCached(apiKey, forSPA));
                                break;
                            case "cover":
                                fragment = FragmentCreator.forgeReleaseDetailFragment(link, decodedUri.isCached(apiKey, forSPA));
                                break;
                            default:
                                break;
                        }
                    } else if (decodedUri.isContent()) {
                        // Content URIs always pass false for the cache flag, so apiKey and forSPA
                        // have no effect here. "cover" is not handled on this branch.
                        switch (decodedUri.contentType) {
                            case "point":
                                fragment = FragmentCreator.forgePOIDetailFragment(link, false, false);
                                break;
                            case "route":
                                fragment = FragmentCreator.forgeRouteDetailFragment(link, false);
                                break;
                            case "service":
                                // "service" reuses the point-detail factory with the service flag
                                // set to true. For example, a content link of type "service"
                                // builds the same fragment class as "point", differing only in
                                // that flag.
                                fragment = FragmentCreator.forgePOIDetailFragment(link, true, false);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Only logs the failure. The fragment stays null, or keeps whatever was assigned
            // before the throw.
            e.printStackTrace();
        }

        return fragment;
    }
}
