/*
 * Builds the fragments the app navigates to, each carrying its input in an argument Bundle. Nearly
 * every factory asks App.navigation for a fragment instance, fills a fresh Bundle with the given
 * model object or identifier, attaches it with setArguments and returns the fragment for the
 * caller to show. The Bundle keys are the contract with the receiving fragments, so renaming a key
 * here means changing it wherever that fragment reads its arguments. Overloads that target the
 * same fragment store their input under different keys ("release" or "link", "point" or "page"),
 * so the fragment can tell which form it received; "cached" carries the offline flag throughout.
 */
package it.drabevan.semcaskel.data;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.Page;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;

import java.io.Serializable;

/**
 * Holds only static factories and keeps no state, so a fragment's arguments depend only on the
 * parameters passed in, plus one string resource for the offline list.
 */
public class FragmentCreator {

    /**
     * setArguments replaces any Bundle the fragment from App.navigation already had, so only the
     * "promo" entry reaches the detail fragment.
     */
    public static Fragment forgePromotionDetailFragment(Promotion promo) {
        Fragment f = App.navigation.getPromotionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("promo", promo);
        f.setArguments(args);
        return f;
    }

    /**
     * The key is spelled "evento", and the reading fragment must use that exact spelling.
     */
    public static Fragment forgeEventDetailFragment(Event evento) {
        Fragment f = App.navigation.getEventiDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("evento", evento);
        f.setArguments(args);
        return f;
    }

    /**
     * Identifies the page by slug and display title, while the overload below passes a whole Page
     * under "page". The slug goes in through putSerializable, so it is read back under "slug" as a
     * Serializable or String.
     */
    public static Fragment forgePageFragment(String slug, String title) {
        Fragment f = App.navigation.getPageDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("slug", slug);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgePageFragment(Page page){
        Fragment f = App.navigation.getPageDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("page", page);
        f.setArguments(args);
        return f;
    }

    /**
     * Selects routes by category, while the overload below stores a free-text "searchKey" instead.
     * The receiving fragment can tell the two modes apart by which key is present.
     */
    public static Fragment forgeMapRoutesFragment(ContentCategory category) {
        Fragment f = App.navigation.getMapRoutesFragment();
        Bundle args = new Bundle();
        args.putSerializable("category", category);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeMapRoutesFragment(String searchKey) {
        Fragment f = App.navigation.getMapRoutesFragment();
        Bundle args = new Bundle();
        args.putSerializable("searchKey", searchKey);
        f.setArguments(args);
        return f;
    }

    /**
     * The key is "macroType" with a capital T, unlike the parameter name.
     */
    public static Fragment forgeCategorySelectorFragment(String macrotype) {
        Fragment f = App.navigation.getCategorySelectorFragment();
        Bundle args = new Bundle();
        args.putString("macroType", macrotype);
        f.setArguments(args);
        return f;
    }

    /**
     * The season slug is stored under "slugSeason" for the filterable map fragment.
     */
    public static Fragment forgeMapRoutesFilterableFragment(String slug_season) {
        Fragment f = App.navigation.getMapRoutesFilterableFragment();
        Bundle args = new Bundle();
        args.putString("slugSeason", slug_season);
        f.setArguments(args);
        return f;
    }

    /**
     * Mode "md" set to "offline" separates this list from the "filter" mode below. The title is
     * resolved now through the context, so it follows the locale in effect when the call is made.
     */
    public static Fragment forgeOfflineReleaseFragment(Context context) {
        Fragment f = App.navigation.getReleaseListFrag();
        Bundle args = new Bundle();
        args.putString("md", "offline");
        args.putString("listTitle", context.getString(R.string.pubbs_offline));
        f.setArguments(args);
        return f;
    }

    /**
     * Fills a fragment supplied by the caller rather than one from App.navigation. "ab_title" is
     * written only when non-null, so the fragment can detect its absence, while the three filter
     * values are stored even when null.
     */
    public static Fragment forgeReleaseListFragment(Fragment f, String ab_title, String pubbliArea, String pubbliAct, String pubbliSeason) {
        Bundle args = new Bundle();
        args.putString("md", "filter");
        if(ab_title != null) args.putString("ab_title", ab_title);
        args.putString("filter_area", pubbliArea);
        args.putString("filter_act", pubbliAct);
        args.putString("filter_season", pubbliSeason);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeReleaseListFragment(String pubbliArea, String pubbliAct, String pubbliSeason) {
        // Passing a null title means the "ab_title" key is never written for this overload.
        return forgeReleaseListFragment(App.navigation.getReleaseListFrag(), null, pubbliArea, pubbliAct, pubbliSeason);
    }

    /**
     * "cached" tells the detail fragment the release is being opened from offline storage.
     */
    public static Fragment forgeReleaseDetailFragment(ReleaseLite relLite, boolean offline) {
        Fragment relDetailFrag = App.navigation.getReleaseDetailFrag();
        Bundle args = new Bundle();
        args.putBoolean("cached", offline);
        args.putSerializable("release", relLite);
        relDetailFrag.setArguments(args);
        return relDetailFrag;
    }

    /**
     * Passes only the identifier, under "link", instead of a release object.
     */
    public static Fragment forgeReleaseDetailFragment(String releaseId, boolean offline) {
        Fragment f = App.navigation.getReleaseDetailFrag();
        Bundle args = new Bundle();
        args.putString("link", releaseId);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * Same "page" and "cached" pair as the POI and route detail overloads below, aimed at the free
     * page fragment.
     */
    public static Fragment forgeFreepageDetailFragment(ReleasePage page, boolean offline) {
        Fragment f = App.navigation.getFreepageDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("page", page);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * The route map gets both the release page and the route, under "relPage" and "route".
     */
    public static Fragment forgeRouteMapFragment(ReleasePage releasePage, Route element, boolean offline) {
        Fragment f = App.navigation.getRouteMapFrag();
        Bundle args = new Bundle();
        args.putBoolean("cached", offline);
        args.putSerializable("relPage", releasePage);
        args.putSerializable("route", element);
        f.setArguments(args);
        return f;
    }

    /**
     * Three overloads share the POI detail fragment and differ in key: "point" for a PointLite,
     * "page" for a release page, "link" for a bare id.
     */
    public static Fragment forgePOIDetailFragment(PointLite p, boolean offline) {
        Fragment f = App.navigation.getPOIDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("point", p);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgePOIDetailFragment(ReleasePage p, boolean offline) {
        Fragment f = App.navigation.getPOIDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("page", p);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * "service" is passed through as given, so a bare id can open either a POI or a service point.
     */
    public static Fragment forgePOIDetailFragment(String poiId, boolean service, boolean offline) {
        Fragment f = App.navigation.getPOIDetailFrag();
        Bundle args = new Bundle();
        args.putString("link", poiId);
        args.putBoolean("service", service);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * Same fragment and keys as the PointLite POI overload, but with "service" fixed to true.
     */
    public static Fragment forgeServiceDetailFragment(PointLite point, boolean offline) {
        Fragment f = App.navigation.getPOIDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("point", point);
        args.putBoolean("service", true);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * Route detail overloads mirror the POI ones: "route", "page" or "link", each paired with
     * "cached".
     */
    public static Fragment forgeRouteDetailFragment(RouteLite p, boolean offline) {
        Fragment f = App.navigation.getRouteDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("route", p);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeRouteDetailFragment(ReleasePage p, boolean offline) {
        Fragment f = App.navigation.getRouteDetailFrag();
        Bundle args = new Bundle();
        args.putSerializable("page", p);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeRouteDetailFragment(String p, boolean offline) {
        Fragment f = App.navigation.getRouteDetailFrag();
        Bundle args = new Bundle();
        args.putString("link", p);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * Any Serializable provider is accepted. The review list, the review form and the issue and
     * suggestion fragments below all read their input under "source".
     */
    public static Fragment forgeReviewListFragment(Serializable provider) {
        Fragment f = App.navigation.getReviewListFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", provider);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeReviewFormFragment(Serializable provider) {
        Fragment f = App.navigation.getReviewFormFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", provider);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeIssueDetailFragment(ContentIssue issue, boolean offline) {
        Fragment f = App.navigation.getIssueDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", issue);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeIssueFormFragment(Serializable provider){
        Fragment f = App.navigation.getIssueFormFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", provider);
        f.setArguments(args);
        return f;
    }

    public static Fragment forgeSuggestionDetailFragment(ContentSuggestion suggestion, boolean offline) {
        Fragment f = App.navigation.getSuggestionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("source", suggestion);
        args.putBoolean("cached", offline);
        f.setArguments(args);
        return f;
    }

    /**
     * Takes no input and fixes "macroType" to "service" for the suggestion form.
     */
    public static Fragment forgeSuggestionFormFragment() {
        Fragment f = App.navigation.getSuggestionFormFragment();
        Bundle args = new Bundle();
        args.putString("macroType", "service");
        f.setArguments(args);
        return f;
    }

}
