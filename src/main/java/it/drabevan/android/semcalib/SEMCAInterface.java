/*
 * Static client for a remote content service. One group of methods builds request URLs and form
 * bodies from a shared endpoint, the instance credentials, the current language and the signed-in
 * user. A second group sends those requests through NetworkHelper, checks that the JSON "response"
 * field equals "OK", and maps the payload into model objects. init must run before any builder,
 * because every URL starts with API_ENDPOINT and every query carries INSTANCE_ID and
 * INSTANCE_TOKEN, which are static fields shared by all callers. Several readers can take their
 * JSON from SEMCACache instead of the network, keyed by the exact URL string the matching builder
 * produces. Most fetch and post methods catch any exception, print it and return null, so callers
 * must treat null as failure.
 */
package it.drabevan.android.semcalib;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.mapbox.maps.CoordinateBounds;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.Event;
import it.drabevan.android.semcalib.model.MyUser;
import it.drabevan.android.semcalib.model.Page;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.ContentDirection;
import it.drabevan.android.semcalib.model.contents.ContentLayer;
import it.drabevan.android.semcalib.model.contents.LayerItem;
import it.drabevan.android.semcalib.model.contents.Point;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.extras.IssueCategory;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.Freepage;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.android.semcalib.model.releases.ReleaseCategory;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SEMCAInterface {
    // host services endpoint
    private static String API_ENDPOINT;
    // instance id
    private static String INSTANCE_ID;
    // instance token
    private static String INSTANCE_TOKEN;

    // current locale
    private static String CURRENT_LOCALE = "it";

    /** Icon size */
    private static final int ICON_SIZE = 128;





    /**
     * Initializes the framework
     *
     * @param instanceEndPoint   API end point (service url)
     * @param instanceId         default 'id' to be used for data retrieval
     * @param instanceTokens     default 'token' to be used for data retrieval
     */
    public static void init(String instanceEndPoint, String instanceId, String instanceTokens) {
        // Values are stored exactly as given, with no checks. Every builder later joins
        // API_ENDPOINT directly to an operation name such as "getAsset", so the endpoint text must
        // already end where an operation name can follow. If a builder runs before init, the text
        // "null" appears in place of each field, because Java string concatenation renders a null
        // reference that way. Calling init again replaces all three values for every request built
        // afterwards.
        API_ENDPOINT = instanceEndPoint;
        INSTANCE_ID = instanceId;
        INSTANCE_TOKEN = instanceTokens;
    }


    /**
     * Change the app language
     *
     * @param lang Language identifier
     */
    public static void setLanguage(String lang) {
        // The language is global static state. Every later URL built through
        // AUTH_AND_DEFS_PARAMS() sends it as lang. The review, issue, suggestion, registration and
        // update bodies also read it for their own language field. Until this method is called the
        // value is "it". Setting null makes the default-parameter builders leave lang out
        // entirely.
        CURRENT_LOCALE = lang;
    }


    /**
     * Return the current app language
     *
     * @return Language identifier
     */
    public static String getLanguage() {
        // Returns the shared value last given to setLanguage, or "it" when it was never changed.
        return CURRENT_LOCALE;
    }


    /**
     * Service method: return standard REST parameters
     *
     * @return REST parameters
     */
    private static String AUTH_PARAMS() {
        // Produces the leading query fragment that each URL builder appends straight after the
        // operation name, which is why it starts with "?". With INSTANCE_ID "abc" and
        // INSTANCE_TOKEN "t1" the result is "?instance=abc&token=t1". Form bodies reuse it through
        // substring(1), which drops the question mark so the text can serve as a POST body.
        return   "?instance=" + INSTANCE_ID
               + "&token=" + INSTANCE_TOKEN;
    }


    /**
     * Service method: return standard REST parameters with formalised language definition
     *
     * @return REST parameters
     */
    private static String AUTH_AND_DEFS_PARAMS() {
        // This overload reads the current language and the profile from SEMCAUser.getUserProfile()
        // at the moment of the call. A login, logout or language change therefore affects the very
        // next URL built. No value is cached between calls, so two URLs built around a login can
        // differ only in their user pair.
        return AUTH_AND_DEFS_PARAMS(CURRENT_LOCALE, SEMCAUser.getUserProfile());
    }


    /**
     * Service method: return standard REST parameters with formalised language definition
     *
     * @param lang Language identifier
     * @param user User instance
     * @return REST parameters
     */
    private static String AUTH_AND_DEFS_PARAMS(String lang, MyUser user) {
        // Adds lang only when a language is given, and the user id/token pair only when a user is
        // given, both after the instance credentials. Example: user id 5, token "x", lang "en"
        // gives "?instance=abc&token=t1&lang=en&user=5&userToken=x". With lang null and no user,
        // the result equals AUTH_PARAMS(). The POST bodies call this with lang null and then strip
        // the leading "?" with substring(1).
        return AUTH_PARAMS()
                + (lang != null ? "&lang=" + lang : "")
                + (user != null ? "&user=" + user.getId() + "&userToken=" + user.getToken() : "");
    }


    /**
     * Service method: encode a value for use in a query string or form body
     *
     * @param value Raw value
     * @return Encoded value
     */
    private static String encodeParam(String value) {
        // A null value becomes the four-character text "null" rather than an empty parameter, so
        // the server receives that word. Any other value goes through URLEncoder with UTF-8, which
        // turns spaces into "+" and percent-escapes reserved characters: "a b&c" becomes
        // "a+b%26c". Only free text, names and credentials are passed through here by the builders
        // below.
        if (value == null) { return "null"; }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is required to support UTF-8, so this fallback returns the raw
            // value only if looking up that charset somehow fails.
            return value;
        }
    }





    /***************************************************************************************
     *                                                                                     *
     *   URL CALLS                                                                         *
     *                                                                                     *
     **************************************************************************************/

    public static String getAssetURL(String assetName) {
        // The asset, icon and image builders return null for an empty name or for the literal text
        // "null". This lets callers pass optString results straight through: a missing field
        // yields no URL instead of a request for an asset named null. The name is appended as
        // given. Example: "logo.png" gives API_ENDPOINT +
        // "getAsset?instance=abc&token=t1&assetName=logo.png". retrieveTrack also uses this URL as
        // its network address and cache key.
        if (StringUtils.isEmpty(assetName) || "null".equals(assetName)) { return null; }
        return   API_ENDPOINT + "getAsset" + AUTH_PARAMS()
               + "&assetName=" + assetName;
    }


    public static String getIconURL(String assetName) {
        if (StringUtils.isEmpty(assetName) || "null".equals(assetName)) { return null; }
        // Same guard as getAssetURL. The size parameter always comes from ICON_SIZE, so every icon
        // URL built here asks for size 128. This applies to layer icons and markers, issue
        // category icons and direction icons alike.
        return   API_ENDPOINT + "getIcon" + AUTH_PARAMS()
               + "&size=" + SEMCAInterface.ICON_SIZE
               + "&assetName=" + assetName;
    }


    public static String getImageURL(String assetName) {
        if (StringUtils.isEmpty(assetName) || "null".equals(assetName)) { return null; }
        // Identical to getAssetURL except for the getImage operation. Release covers and
        // thumbnails, route thumbnails, child page images and promotion banners are all built
        // through here, so they share its empty-or-"null" guard.
        return   API_ENDPOINT + "getImage" + AUTH_PARAMS()
               + "&assetName=" + assetName;
    }


    public static String getAppMetasURL() {
        // Only instance credentials are sent, with no language or user pair. The metadata request
        // is therefore the same whatever the login state or the language setting.
        return   API_ENDPOINT + "getInstanceMetas" + AUTH_PARAMS();
    }


    /**
     * The external address is passed, encoded, as the url value; same empty/"null" guard.
     */
    public static String getProxyImageURL(String url) {
        if (StringUtils.isEmpty(url) || "null".equals(url)) { return null; }
        return   API_ENDPOINT + "proxyImage" + AUTH_PARAMS()
               + "&url=" + encodeParam(url);
    }


    public static String getReleaseCategoriesURL(String type) {
        // The type slug comes from ReleaseCategory.releaseCatToSlug at the call site in
        // getReleaseCategories and is appended as given, after the language and user parameters.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&type=" + type;
        return   API_ENDPOINT + "getReleaseCategories" + params;
    }


    public static String getReleasesURL(String area, String activity, String time, Integer page, MyLatLng mapCenter) {
        // Each filter is added only when it is non-null, so passing all nulls requests the
        // unfiltered list. page is a boxed Integer so that null leaves the parameter out. The map
        // center becomes sortPosLat/sortPosLon using Java's default double-to-text conversion. A
        // center at 45.1, 9.2 adds "&sortPosLat=45.1&sortPosLon=9.2". Parameter order follows the
        // if statements: area, activity, time, page, then position.
        String params = AUTH_AND_DEFS_PARAMS();
        if (area != null)     { params += "&filterArea=" + area; }
        if (activity != null) { params += "&filterActivity=" + activity; }
        if (time != null)     { params += "&filterTime=" + time; }
        if (page != null)     { params += "&page=" + page; }
        if (mapCenter != null) {
            params +=   "&sortPosLat=" + mapCenter.getLatitude()
                      + "&sortPosLon=" + mapCenter.getLongitude();
        }
        return   API_ENDPOINT + "getReleases" + params;
    }


    public static String getReleasesHomeURL(String area, String activity, String time, MyLatLng mapCenter) {
        // Same filter and sort logic as getReleasesURL, but for the getReleasesHome operation and
        // without a page parameter.
        String params = AUTH_AND_DEFS_PARAMS();
        if (area != null)     { params += "&filterArea=" + area; }
        if (activity != null) { params += "&filterActivity=" + activity; }
        if (time != null)     { params += "&filterTime=" + time; }
        if (mapCenter != null) {
            params +=   "&sortPosLat=" + mapCenter.getLatitude()
                      + "&sortPosLon=" + mapCenter.getLongitude();
        }
        return   API_ENDPOINT + "getReleasesHome" + params;
    }


    public static String getReleasePageURL(String releaseID, String pageID, boolean withReviews, boolean withIssues) {
        // Delegates with withMetaInternals false.
        return getReleasePageURL(releaseID, pageID, withReviews, withIssues, false);
    }


    public static String getReleasePageURL(String releaseID, String pageID, boolean withReviews, boolean withIssues, boolean withMetaInternals) {
        // withIssues is honoured only when a page id is present. A cover request, which has pageID
        // null as built by getReleaseCover, never asks for issues even if the flag is true.
        // Reviews and meta internals do not depend on the page id. Example: release "r1", page
        // "p2", reviews and issues on, gives "...&release=r1&page=p2&withIssues=1&withReviews=1".
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&release=" + releaseID;
        if (pageID != null) {
            params += "&page=" + pageID;
            if (withIssues)  { params += "&withIssues=1"; }
        }
        if (withReviews)  { params += "&withReviews=1"; }
        if (withMetaInternals)  { params += "&withMetaInternals=1"; }
        return   API_ENDPOINT + "getReleaseDetail" + params;
    }


    public static String getReleaseReviewsURL(String releaseID, boolean onlyLast) {
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&release=" + releaseID;
        // The parameter is always present. onlyLast true sends "&onlyLast=1"; false sends
        // "&onlyLast=" with an empty value rather than "0".
        params += "&onlyLast=" + (onlyLast ? "1" : "");
        return   API_ENDPOINT + "getReleaseReviews" + params;
    }


    public static String postPremiumReleaseTxURL() {
        // POST endpoints carry no query string. Instance and user credentials travel in the form
        // body built by the matching BODY method, and the two are sent together by
        // NetworkHelper.httpsPostRequest.
        return   API_ENDPOINT + "postPremiumReleaseTx";
    }
    public static String postPremiumReleaseTxBODY(String IDr, String SKU, String Token, MyUser user) {
        // Body for a store purchase notification. substring(1) removes the "?" that
        // AUTH_AND_DEFS_PARAMS places first. lang is passed as null, so only instance and user
        // credentials lead the body. txType is fixed to "playstore", and the release id, SKU and
        // token are appended as given. Example:
        // "instance=abc&token=t1&user=5&userToken=x&txType=playstore&release=r1&txSKU=s&txToken=k".
        String body =   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&txType=" + "playstore"
                      + "&release=" + IDr
                      + "&txSKU=" + SKU
                      + "&txToken=" + Token;
        return body;
    }


    public static String postReleaseReviewURL() {
        return   API_ENDPOINT + "postReleaseReview";
    }
    public static String postReleaseReviewBODY(String rel, String lang, String msg, int score, MyUser user) {
        // Only the free-text message is encoded. The release id and language go in as given, and
        // the score as a decimal int, for example "&reviewScore=4". The language comes from the
        // caller (postReleaseReview passes CURRENT_LOCALE) because the auth fragment is built with
        // lang null.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&release=" + rel
                      + "&reviewLang=" + lang
                      + "&reviewText=" + encodeParam(msg)
                      + "&reviewScore=" + score;
    }


    public static String getContentLayersURL() {
        String params = AUTH_AND_DEFS_PARAMS();
        // The layer list depends only on the default language and user parameters.
        // getContentLayers also uses this URL as its SEMCACache key.
        return   API_ENDPOINT + "getContentLayers" + params;
    }


    public static String getContentLayerItemsURL(ContentLayer layer, CoordinateBounds bbox) {
        // layer.slug is read directly, so a null layer throws NullPointerException before any
        // request is made. When a bounding box is given, SEMCAUtils.toParamsBBox turns it into
        // query text, which is appended right after the slug. A null bbox requests the layer with
        // no area limit in the URL.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&layer=" + layer.slug;
        if (bbox != null) { params += SEMCAUtils.toParamsBBox(bbox); }
        return   API_ENDPOINT + "getContentLayer" + params;
    }


    public static String getContentCategoriesURL(String type, boolean full) {
        // depth=root is always sent. fullList=1 is added only when full is true. The type string
        // is appended as given. The finished URL doubles as the cache key for
        // getContentCategories, so the full flag gives a separate cache entry.
        String params =   AUTH_AND_DEFS_PARAMS()
                          + "&depth=root"
                          + "&type=" + type;
        if (full) { params += "&fullList=1"; }
        return   API_ENDPOINT + "getContentCategories" + params;
    }


    public static String searchContentsURL(String type, String text, String[] catFilters, boolean loadReleases) {
        // A StringBuilder is used because the number of category filters varies. Each filter adds
        // its own "&category=" pair, so filters {"a","b"} give "&category=a&category=b". The
        // search text is encoded, and a null text becomes "null" through encodeParam.
        // withReleases=1 comes before the categories in the output.
        StringBuilder builder = new StringBuilder(AUTH_AND_DEFS_PARAMS());
        builder.append("&type=").append(type);
        builder.append("&key=").append(encodeParam(text));
        if (loadReleases) { builder.append("&withReleases=1"); }
        if (catFilters != null && catFilters.length > 0) {
            for (String catFilter : catFilters) { builder.append("&category=").append(catFilter); }
        }
        return API_ENDPOINT + "searchContents" + builder;
    }


    public static String getContentsURL(ContentCategory category, String[] catFilters, String type, CoordinateBounds bbox, boolean loadReleases) {
        // When a category is given, its macroType replaces the type argument and its slug becomes
        // the first category, so the type argument is then ignored. Extra filters follow as
        // further category parameters. With category slug "hike" and filters {"easy"}, the query
        // holds "&category=hike&category=easy". The bounding box and withReleases come last.
        StringBuilder builder = new StringBuilder(AUTH_AND_DEFS_PARAMS());
        if (category != null) {
            builder.append("&type=").append(category.macroType);
            builder.append("&category=").append(category.slug);
        } else {
            builder.append("&type=").append(type);
        }
        if (catFilters != null && catFilters.length > 0) {
            for (String catFilter : catFilters) { builder.append("&category=").append(catFilter); }
        }
        if (bbox != null) { builder.append(SEMCAUtils.toParamsBBox(bbox)); }
        if (loadReleases) { builder.append("&withReleases=1"); }
        return API_ENDPOINT + "getContents" + builder;
    }


    public static String getContentURL(String contentID, boolean withReviews, boolean withIssues, boolean withPromotions) {
        // Delegates with withMetaInternals false.
        return getContentURL(contentID, withReviews, withIssues, withPromotions, false);
    }


    public static String getContentURL(String contentID, boolean withReviews, boolean withIssues, boolean withPromotions, boolean withMetaInternals) {
        // Each optional section has its own flag. With all four false, only the content id follows
        // the auth fragment. The PointLite and RouteLite getContent overloads call this with
        // promotions off and with only the flag that fits their type switched on.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&content=" + contentID;
        if (withReviews) { params += "&withReviews=1"; }
        if (withIssues) { params += "&withIssues=1"; }
        if (withPromotions) { params += "&withPromotions=1"; }
        if (withMetaInternals) { params += "&withMetaInternals=1"; }
        return   API_ENDPOINT + "getContentDetail" + params;
    }


    public static String getContentsByMetaKeyURL(String type, String metaKey, String metaValue, boolean withReleases) {
        // Key, value and type are appended as given, in that order. withReleases=1 is added only
        // when requested by getContentsByMetaKey.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&metaKey=" + metaKey
                        + "&metaValue=" + metaValue
                        + "&type=" + type;
        if (withReleases) { params += "&withReleases=1"; }
        return   API_ENDPOINT + "getContentsByMetaKey" + params;
    }


    public static String getRouteDirectionsURL(String contentID) {
        // The directions type is always "simple". This URL is also the SEMCACache key when
        // getRouteDirections reads from cache, so cached entries must have been stored under the
        // same route id.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&route=" + contentID;
        params +=   "&type=simple";
        return   API_ENDPOINT + "getRouteDirections" + params;
    }


    public static String getContentReviewsURL(String contentID, boolean onlyLast) {
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&content=" + contentID;
        // Same onlyLast handling as getReleaseReviewsURL: "1" when true, an empty value when
        // false.
        params += "&onlyLast=" + (onlyLast ? "1" : "");
        return   API_ENDPOINT + "getContentReviews" + params;
    }


    public static String postContentReviewURL() {
        return   API_ENDPOINT + "postContentReview";
    }
    public static String postContentReviewBODY(String IDcontent, String lang, String msg, int score, MyUser user) {
        // Mirrors postReleaseReviewBODY with a content id in place of the release id. Only the
        // message is encoded, the score is sent as a plain int, and the language comes from the
        // caller.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&content=" + IDcontent
                      + "&reviewLang=" + lang
                      + "&reviewText=" + encodeParam(msg)
                      + "&reviewScore=" + score;
    }
    public static NetworkHelper.MultiPartBinaryItem[] postContentReviewBIN(byte[][] pictures) {
        // Wraps each picture as a multipart part named attachment1, attachment2 and so on, in
        // array order, each with a matching ".jpg" file name. Two pictures give
        // attachment1/attachment1.jpg and attachment2/attachment2.jpg. An empty array gives an
        // empty result. A null array throws on pictures.length, and postContentReview catches that
        // and returns null.
        List<NetworkHelper.MultiPartBinaryItem> list = new ArrayList<>();
        for (int i=0; i<pictures.length; i++) {
            list.add(new NetworkHelper.MultiPartBinaryItem(
                    "attachment" + (i+1), "attachment" + (i+1) + ".jpg", pictures[i]
            ));
        }
        return list.toArray(new NetworkHelper.MultiPartBinaryItem[0]);
    }


    public static String getContentIssuesURL(String contentID) {
        // Lists the issues of one content with the default language and user. getContentIssues
        // also uses this URL as its cache key.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&content=" + contentID;
        return   API_ENDPOINT + "getContentIssues" + params;
    }


    public static String getIssueCategoriesURL() {
        // Issue categories depend only on the default language and user parameters.
        String params =   AUTH_AND_DEFS_PARAMS();
        return   API_ENDPOINT + "getIssueCategories" + params;
    }


    public static String postContentIssueURL() {
        return   API_ENDPOINT + "postContentIssue";
    }
    public static String postContentIssueBODY(String IDcontent, String lang, String type, String msg, MyLatLng location, MyUser user) {
        // The message is encoded, while the issue type slug and the coordinates are appended as
        // given. location must be non-null, because its latitude and longitude are read
        // unconditionally. Coordinates use Java's default double text, for example
        // "&issueLat=45.07&issueLon=7.68".
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&content=" + IDcontent
                      + "&issueLang=" + lang
                      + "&issueText=" + encodeParam(msg)
                      + "&issueType=" + type
                      + "&issueLat=" + location.getLatitude()
                      + "&issueLon=" + location.getLongitude();
    }
    public static NetworkHelper.MultiPartBinaryItem[] postContentIssueBIN(byte[][] pictures) {
        // Same naming scheme as postContentReviewBIN: the picture at index i becomes part
        // "attachment" + (i+1) with a .jpg file name.
        List<NetworkHelper.MultiPartBinaryItem> list = new ArrayList<>();
        for (int i=0; i<pictures.length; i++) {
            list.add(new NetworkHelper.MultiPartBinaryItem(
                    "attachment" + (i+1), "attachment" + (i+1) + ".jpg", pictures[i]
            ));
        }
        return list.toArray(new NetworkHelper.MultiPartBinaryItem[0]);
    }


    public static String getContentSuggestionsURL() {
        // Suggestions depend only on the default language and user parameters.
        // getContentSuggestion also uses this URL as its cache key.
        String params =   AUTH_AND_DEFS_PARAMS();
        return   API_ENDPOINT + "getContentSuggestions" + params;
    }


    public static String postContentSuggestionURL() {
        return   API_ENDPOINT + "postContentSuggestion";
    }
    public static String postContentSuggestioneBODY(String type, String category, String lang, String name, String msg, MyLatLng location, MyUser user) {
        // Both the suggested name and the text are encoded. The category slug, content type and
        // language are not. location is read unconditionally, so the suggestion must carry a
        // point.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&contentCategory=" + category
                      + "&contentType=" + type
                      + "&suggestionLang=" + lang
                      + "&suggestionName=" + encodeParam(name)
                      + "&suggestionText=" + encodeParam(msg)
                      + "&suggestionLat=" + location.getLatitude()
                      + "&suggestionLon=" + location.getLongitude();
    }
    public static NetworkHelper.MultiPartBinaryItem[] postContentSuggestioneBIN(byte[][] pictures) {
        // Same attachment naming as postContentReviewBIN, applied to suggestion pictures.
        List<NetworkHelper.MultiPartBinaryItem> list = new ArrayList<>();
        for (int i=0; i<pictures.length; i++) {
            list.add(new NetworkHelper.MultiPartBinaryItem(
                    "attachment" + (i+1), "attachment" + (i+1) + ".jpg", pictures[i]
            ));
        }
        return list.toArray(new NetworkHelper.MultiPartBinaryItem[0]);
    }


    public static String getGameRaceListURL(MyLatLng startPos) {
        // The race list is sorted by the optional start position, using the same
        // sortPosLat/sortPosLon names as the release lists. A null position sends no sort
        // parameters.
        String params = AUTH_AND_DEFS_PARAMS();
        if (startPos != null) {
            params +=   "&sortPosLat=" + startPos.getLatitude()
                      + "&sortPosLon=" + startPos.getLongitude();
        }
        return   API_ENDPOINT + "getGameRaces" + params;
    }


    public static String getGameRaceURL(String raceID) {
        // Detail of a single race, identified by the race parameter.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&race=" + raceID;
        return   API_ENDPOINT + "getGameRaceDetail" + params;
    }


    public static String getGameRaceScoresURL(String raceID) {
        // Delegates with no checkpoint filter.
        return getGameRaceScoresURL(raceID, null, null);
    }

    public static String getGameRaceScoresURL(String raceID, String checkpointFilterType, String checkpointFilterValue) {
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&race=" + raceID;
        // The profile filter is added only when both type and value are non-null. Supplying just
        // one of them sends the unfiltered request, with no error.
        if (checkpointFilterType != null && checkpointFilterValue != null) {
            params +=   "&filterProfileField=" + checkpointFilterType
                      + "&filterProfileValue=" + checkpointFilterValue;
        }
        return   API_ENDPOINT + "getGameRaceScores" + params;
    }


    public static String postGameRaceCheckURL() {
        return   API_ENDPOINT + "postGameRaceCheck";
    }
    public static String postGameRaceCheckBODY(String IDgame, MyUser user, MyLatLng location, String type) {
        // Check-in body: the race id, the location's coordinates and the check type follow the
        // user credentials. location is required, because both coordinates are read
        // unconditionally.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                      + "&race=" + IDgame
                      + "&checkLat=" + location.getLatitude()
                      + "&checkLon=" + location.getLongitude()
                      + "&checkType=" + type;
    }


    public static String getPromotionsURL() {
        String params = AUTH_AND_DEFS_PARAMS();
        return   API_ENDPOINT + "getPromotions" + params;
    }


    public static String getPromotionsByAreaURL(String contentID) {
        String params = AUTH_AND_DEFS_PARAMS();
        // The content id is appended after the auth fragment. The result is the same getPromotions
        // operation as getPromotionsURL, plus a content filter.
        return   API_ENDPOINT + "getPromotions" + params + "&content=" + contentID;
    }


    public static String getEventsURL(MyLatLng center) {
        // Events use startPosLat/startPosLon rather than the sortPos names used by the release and
        // race lists. The center is optional, and null sends no position.
        String params = AUTH_AND_DEFS_PARAMS();
        if (center != null) {
            params +=   "&startPosLat=" + center.getLatitude()
                      + "&startPosLon=" + center.getLongitude();
        }
        return   API_ENDPOINT + "getEvents" + params;
    }


    public static String getPagesURL() {
        String params =   AUTH_AND_DEFS_PARAMS();
        return   API_ENDPOINT + "getPages" + params;
    }


    public static String getPageURL(String pageID) {
        // Single page detail. getPageDetail also uses this URL as its cache key.
        String params =   AUTH_AND_DEFS_PARAMS()
                        + "&page=" + pageID;
        return   API_ENDPOINT + "getPageDetail" + params;
    }


    public static String postLoginUserURL() {
        return   API_ENDPOINT + "postLoginUser";
    }
    public static String postLoginUserBODY(String email, String password) {
        return AUTH_PARAMS().substring(1)
                + "&userEmail=" + encodeParam(email)
                + "&userPwd=" + encodeParam(password);
    }
    public static String postLoginUser_CheckBODY(String user, String userToken) {
        // Session check body for the same login endpoint. It carries the stored user id and token,
        // appended as given, instead of email and password.
        return AUTH_PARAMS().substring(1)
                + "&user=" + user
                + "&userToken=" + userToken;
    }


    public static String postRecoveryPasswordUserURL() {
        return   API_ENDPOINT + "postPasswordRecoveryUser";
    }
    public static String postRecoveryPasswordUserBODY(String email) {
        // Recovery needs only the encoded email after the instance credentials.
        return   AUTH_PARAMS().substring(1)
               + "&userEmail=" + encodeParam(email);
    }


    public static String postRegisterUserURL() {
        return   API_ENDPOINT + "postRegisterUser";
    }
    public static String postRegisterUserBODY(String email, String password, String name, String surname, String nickname, String country, boolean privacyMain, boolean privacyPref) {
        // Registration sends the current language as userLang, plus the encoded personal fields.
        // The country goes in the userProfile parameter. The two privacy flags map true to "1" and
        // false to "0", so both are always present in the body.
        return   AUTH_PARAMS().substring(1)
               + "&userLang=" + CURRENT_LOCALE
               + "&userFirstname=" + encodeParam(name)
               + "&userLastname=" + encodeParam(surname)
               + "&userNick=" + encodeParam(nickname)
               + "&userEmail=" + encodeParam(email)
               + "&userPwd=" + encodeParam(password)
               + "&userProfile=" + encodeParam(country)
               + "&privacyReq=" + (privacyMain ? "1" : "0")
               + "&privacyOpt=" + (privacyPref ? "1" : "0");
    }


    public static String postUpdateUserURL() {
        return   API_ENDPOINT + "postUpdateUser";
    }
    public static String postUpdateUserBODY(MyUser user, String name, String surname, String nickname, String country, boolean privacyMain, boolean privacyPref) {
        // Unlike registration, the update body carries the user credentials (lang null) and no
        // email or password. The language field still comes from CURRENT_LOCALE, so a language
        // change is saved with any profile update.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                + "&userLang=" + CURRENT_LOCALE
                + "&userFirstname=" + encodeParam(name)
                + "&userLastname=" + encodeParam(surname)
                + "&userNick=" + encodeParam(nickname)
                + "&userProfile=" + encodeParam(country)
                + "&privacyReq=" + (privacyMain ? "1" : "0")
                + "&privacyOpt=" + (privacyPref ? "1" : "0");
    }

    public static String postPrivacyUserURL() {
        return   API_ENDPOINT + "postPrivacyUser";
    }
    public static String postPrivacyUserBODY(MyUser user, boolean privacyMain, boolean privacyPref) {
        // Only the two privacy flags follow the user credentials, each sent as "1" or "0".
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
                + "&privacyReq=" + (privacyMain ? "1" : "0")
                + "&privacyOpt=" + (privacyPref ? "1" : "0");
    }


    public static String postPasswordChangeUserURL() {
        return   API_ENDPOINT + "postPasswordChangeUser";
    }
    public static String postPasswordChangeUserBODY(MyUser user, String newPassword) {
        // Only the new password is sent, encoded, after the user credentials.
        return   AUTH_AND_DEFS_PARAMS(null, user).substring(1)
               + "&newPassword=" + encodeParam(newPassword);
    }





    /***************************************************************************************
     *                                                                                     *
     *   REST CALLS                                                                        *
     *                                                                                     *
     **************************************************************************************/

    public static JSONObject getInstanceMetas() {
        // Returns the appMetas object only when response equals "OK". A non-OK answer returns null
        // silently. A network failure, a body that is not JSON, or a missing appMetas object
        // returns null after printing the stack trace.
        JSONObject decodedServerAnswer = null;
        try {
            String body = NetworkHelper.httpsGetRequest(getAppMetasURL());
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return decodedServerAnswer.getJSONObject("appMetas");
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of active events
     *
     * @param refPosition Reference position (optional)
     * @return Event list
     */
    public static List<Event> getEvents(MyLatLng refPosition) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getEventsURL(refPosition);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            // Any response other than "OK" skips parsing and returns null. A missing "events"
            // array makes getJSONArray throw, which also ends in null, so a caller never sees a
            // partial list.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<Event> events = new ArrayList<>();
                Event event;

                JSONArray jEvents = decodedServerAnswer.getJSONArray("events");
                for (int i=0; i<jEvents.length(); i++) {
                    JSONObject jEvent = jEvents.getJSONObject(i);
                    // The assignment inside add keeps a reference to the new event, so the extras,
                    // address, contacts and category are then set on the object already in the
                    // list.
                    events.add(event = new Event(
                            jEvent.optString("id"),
                            jEvent.optString("title"),
                            jEvent.optString("text"),
                            SEMCAUtils.toLatLng(jEvent.optJSONObject("gps")),
                            jEvent.optString("thumb_url"),
                            jEvent.optString("image_url"),
                            jEvent.optLong("startTS"),
                            jEvent.optLong("endTS")
                    ));
                    event.setExtras(
                            jEvent.optString("tags"),
                            jEvent.optString("url")
                    );
                    // Address and contacts are applied only when the event carries those objects.
                    // Fields missing inside them arrive as empty strings from optString.
                    if (jEvent.optJSONObject("address") != null) {
                        JSONObject jAddress = jEvent.optJSONObject("address");
                        event.setAddress(
                                jAddress.optString("place"),
                                jAddress.optString("address"),
                                jAddress.optString("city"),
                                jAddress.optString("district")
                        );
                    }
                    if (jEvent.optJSONObject("contacts") != null) {
                        JSONObject jContacts = jEvent.optJSONObject("contacts");
                        event.setContacts(
                                jContacts.optString("phone"),
                                jContacts.optString("email"),
                                jContacts.optString("web")
                        );
                    }
                    // Every event gets the same category object from SEMCAVolatileCache, whatever
                    // its own data holds.
                    event.setCategory(SEMCAVolatileCache.getEventsCategory());
                }
                return events;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of pages
     *
     * @return Page list
     */
    public static List<Page> getPages() {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getPagesURL();

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<Page> pages = new ArrayList<>();

                // Pages are listed by slug and title only. Their items are loaded separately
                // through getPageDetail.
                JSONArray jPages = decodedServerAnswer.getJSONArray("pages");
                for (int i=0; i<jPages.length(); i++) {
                    JSONObject jPage = jPages.getJSONObject(i);
                    Page page = new Page(jPage.optString("slug"), jPage.optString("title"));
                    pages.add(page);
                }
                return pages;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the page detail
     *
     * @param context  Context
     * @param pageID Page ID
     * @return Page
     */
    public static Page getPageDetail(Context context, String pageID) {
        // Delegates with forceDownload false, so a cached copy is preferred.
        return getPageDetail(context, pageID, false);
    }

    public static Page getPageDetail(Context context, String pageID, boolean forceDownload) {
        try {
            // With forceDownload false, the cached answer keyed by the page URL is tried first,
            // and a null from the cache triggers a network fetch. With forceDownload true the
            // cache is never consulted. This method does not write the downloaded answer to the
            // cache.
            JSONObject decodedServerAnswer = forceDownload ? null : SEMCACache.getFromCacheJSON(context, getPageURL(pageID));
            if (decodedServerAnswer == null || forceDownload) {
                // reading remote data
                decodedServerAnswer = new JSONObject(NetworkHelper.httpsGetRequest(getPageURL(pageID)));
            }
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jPage = decodedServerAnswer.getJSONObject("page");
                Page page = new Page(jPage.optString("slug"), jPage.optString("title"));
                // The raw items array goes to Page.loadItems and is null when the page has no
                // items key.
                page.loadItems(jPage.optJSONArray("items"));
                return page;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of release categories of a given type
     *
     * @param contentTYPE Category type
     * @return Categories list
     */
    public static List<ReleaseCategory> getReleaseCategories(ReleaseCategory.ReleaseCatType contentTYPE) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getReleaseCategoriesURL(ReleaseCategory.releaseCatToSlug(contentTYPE));

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<ReleaseCategory> categories = new ArrayList<>();

                JSONArray jCategories = decodedServerAnswer.getJSONArray("categories");
                for (int i=0; i<jCategories.length(); i++) {
                    JSONObject jCategory = jCategories.getJSONObject(i);
                    // Each category takes the requested type rather than one read from the server.
                    // Its icon name becomes an asset URL, which is null when the icon is empty or
                    // "null".
                    categories.add(new ReleaseCategory(
                            jCategory.optString("slug"),
                            jCategory.optString("label"),
                            contentTYPE,
                            getAssetURL(jCategory.optString("icon"))
                    ));
                }
                return categories;
            }

            // Only this branch logs. When the answer is not OK, the whole server answer is written
            // under the "SEMCA-Interface" tag before null is returned.
            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of releases
     *
     * @param catAreas Categories (areas) (optional)
     * @param catActivities Categories (activities) (optional)
     * @param filterTime Time category (optional)
     * @param mapCenter Map center for sorting (optional)
     * @param page Page nr for pagination (optional)
     * @return Release list
     */
    public static List<ReleaseLite> getReleaseList(String catAreas, String catActivities, String filterTime, MyLatLng mapCenter, Integer page) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getReleasesURL(catAreas, catActivities, filterTime, page, mapCenter);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<ReleaseLite> releases = new ArrayList<>();

                JSONArray jReleases = decodedServerAnswer.getJSONArray("releases");
                for (int i=0; i<jReleases.length(); i++) {
                    JSONObject jRelease = jReleases.getJSONObject(i);
                    ReleaseLite release;
                    // The sixth constructor argument is true for every release whose typeAccess is
                    // anything other than "full", including a missing field, which optString turns
                    // into the "" default. Cover and thumb go through getImageURL, so empty names
                    // give null URLs.
                    releases.add(release = new ReleaseLite(
                            jRelease.optString("id"),
                            jRelease.optString("title"),
                            SEMCAUtils.toLatLng(jRelease.optJSONObject("centerGPS")),
                            getImageURL(jRelease.optString("cover")),
                            jRelease.optBoolean("highlight"),
                            !jRelease.optString("typeAccess", "").equals("full"),
                            jRelease.optString("type", "")
                    ));
                    release.setCoverTrack(jRelease.optString("track"));
                    release.setThumbImage(getImageURL(jRelease.optString("thumb")));
                    // distance falls back to -1 when the server sends none.
                    release.setDistance(jRelease.optDouble("distance", -1));
                    // metadata is read with getJSONObject, so a release without it throws, and the
                    // whole list is lost to the catch below. The two counts inside default to 0
                    // when absent.
                    release.setMetaCounts(
                            jRelease.getJSONObject("metadata").optInt("routes_number"),
                            jRelease.getJSONObject("metadata").optInt("pois_number")
                    );
                }
                return releases;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Get the list of releases (home page)
     *
     * @param catAreas Categories (areas) (optional)
     * @param catActivities Categories (activities) (optional)
     * @param filterTime Time category (optional)
     * @param mapCenter Map center for sorting (optional)
     * @return ReleasesHome list
     */
    public static List<ReleaseLite> getReleaseHomeList(String catAreas, String catActivities, String filterTime, MyLatLng mapCenter) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getReleasesHomeURL(catAreas, catActivities, filterTime, mapCenter);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<ReleaseLite> releases = new ArrayList<>();

                JSONArray jReleases = decodedServerAnswer.getJSONArray("releases");
                for (int i=0; i<jReleases.length(); i++) {
                    JSONObject jRelease = jReleases.getJSONObject(i);
                    ReleaseLite release;
                    // Mapping identical to getReleaseList: the same constructor fields, cover
                    // track, thumbnail, distance default of -1 and metadata counts.
                    releases.add(release = new ReleaseLite(
                            jRelease.optString("id"),
                            jRelease.optString("title"),
                            SEMCAUtils.toLatLng(jRelease.optJSONObject("centerGPS")),
                            getImageURL(jRelease.optString("cover")),
                            jRelease.optBoolean("highlight"),
                            !jRelease.optString("typeAccess", "").equals("full"),
                            jRelease.optString("type", "")
                    ));
                    release.setCoverTrack(jRelease.optString("track"));
                    release.setThumbImage(getImageURL(jRelease.optString("thumb")));
                    release.setDistance(jRelease.optDouble("distance", -1));
                    release.setMetaCounts(
                            jRelease.getJSONObject("metadata").optInt("routes_number"),
                            jRelease.getJSONObject("metadata").optInt("pois_number")
                    );
                }
                return releases;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the detail of a given release cover
     *
     * @param context Context
     * @param idRelease Release ID
     * @param fromCache The content is taken locally (cache)
     * @param loadReviews Load also reviews
     * @return Release page
     */
    public static ReleasePage getReleaseCover(Context context, String idRelease, boolean fromCache, boolean loadReviews) {
        // A cover is fetched as a ReleasePage with no page id, so getReleasePageURL leaves out
        // both page and withIssues. Issues and meta internals are always off here.
        return getReleasePage(context, new ReleasePage(idRelease, null, false), fromCache, loadReviews, false, false);
    }

    /**
     * Get the detail of a given release page
     *
     * @param context Context
     * @param page Release page (ID)
     * @param fromCache The content is taken locally (cache)
     * @return Release page
     */
    public static ReleasePage getReleasePage(Context context, ReleasePage page, boolean fromCache) {
        // Delegates with reviews, issues and meta internals all off.
        return getReleasePage(context, page, fromCache, false, false, false);
    }

    public static ReleasePage getReleasePage(Context context, ReleasePage page, boolean fromCache, boolean loadReviews, boolean loadIssues) {
        // Delegates with meta internals off.
        return getReleasePage(context, page, fromCache, loadReviews, loadIssues, false);
    }

    public static ReleasePage getReleasePage(Context context, ReleasePage page, boolean fromCache, boolean loadReviews, boolean loadIssues, boolean loadMetaInternals) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getReleasePageURL(page.getIdRelease(), page.getIdPage(), loadReviews, loadIssues, loadMetaInternals);

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                // A null cache result makes the optString call below throw NullPointerException,
                // and the catch turns that into a null return.
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                Object newPage = null;

                JSONObject jPageDetail = decodedServerAnswer.getJSONObject("page");
                // contentType selects the model built as the page content: cover, route, point,
                // service or freepage. Any other value leaves newPage null while still producing a
                // ReleasePage. getString throws when contentType is missing, so such an answer
                // returns null.
                if ("cover".equals(jPageDetail.getString("contentType"))) {
                    // COVER
                    newPage = new Release(
                            page.getIdRelease(),
                            jPageDetail.getString("title"),
                            jPageDetail.getString("text"),
                            SEMCAInterfaceSnippets.toImageArray(jPageDetail.optJSONArray("images")),
                            SEMCAUtils.getTrackName(jPageDetail.optString("track")),
                            getAssetURL(jPageDetail.optString("video"))
                    );
                    // downloadEnabled defaults to true when absent. releaseAccess is mandatory,
                    // because getJSONObject throws without it.
                    page.setDownloadable(jPageDetail.optBoolean("downloadEnabled", true));
                    SEMCAInterfaceSnippets.setReleaseType((Release) newPage, jPageDetail.getJSONObject("releaseAccess"));
                    // Release reviews are read from reviewLasts only when requested, and are
                    // tagged with the release id.
                    if (loadReviews) {
                        ((Release)newPage).setReviews(
                                SEMCAInterfaceSnippets.parseReleaseReviews(((Release)newPage).getId(), jPageDetail.optJSONArray("reviewLasts")));
                    }
                } else if ("route".equals(jPageDetail.getString("contentType"))) {
                    // ROUTE
                    newPage = new Route(
                            ((page.getContent() != null) ? (RouteLite) page.getContent() : new RouteLite(
                                    jPageDetail.optString("contentId"),
                                    jPageDetail.getString("title"),
                                    SEMCAUtils.toLatLng(jPageDetail.optJSONObject("gps")),
                                    SEMCAUtils.getTrackName(jPageDetail.getString("track")),
                                    SEMCAInterfaceSnippets.toFirstImage(jPageDetail.optJSONArray("images")),
                                    getImageURL(jPageDetail.optString("thumb"))
                            )),
                            jPageDetail.getString("text"),
                            SEMCAInterfaceSnippets.toImageArray(jPageDetail.optJSONArray("images")),
                            jPageDetail.optBoolean("hasDirections", false)
                    );
                    // The Route built above reuses the caller's card from page.getContent() when
                    // there is one, so its title, gps and thumb come from that card instead of
                    // this answer. Otherwise a RouteLite is built here, with track mandatory
                    // through getString. Captions are set only when the imagesCaptions key exists.
                    if (jPageDetail.has("imagesCaptions")) {
                        ((Route)newPage).setImagesCaptions(
                                SEMCAInterfaceSnippets.toStringArray(jPageDetail.optJSONArray("imagesCaptions")));
                    }
                    // Meta fields, video URLs and infographics are applied in sequence. Video
                    // names that are empty or "null" give null URLs through getAssetURL.
                    SEMCAInterfaceSnippets.setRouteLiteMeta((RouteLite) newPage, jPageDetail.optJSONObject("meta"));
                    ((Route)newPage).setVideo(
                            getAssetURL(jPageDetail.optString("video")),
                            getAssetURL(jPageDetail.optString("videoThumb"))
                    );
                    ((Route)newPage).setInfographics(SEMCAInterfaceSnippets.parseInfographics(jPageDetail.optJSONArray("infographics")));
                    // Issues are parsed only when requested, and are tagged with the route's id.
                    if (loadIssues) {
                        ((Route)newPage).setIssues(
                                SEMCAInterfaceSnippets.parseIssues(((Route)newPage).getId(), jPageDetail.optJSONArray("issues")));
                    }
                } else if ("point".equals(jPageDetail.getString("contentType"))) {
                    // POINT
                    newPage = new Point(
                            ((page.getContent() != null) ? (PointLite) page.getContent() : new PointLite(
                                    jPageDetail.optString("contentId"),
                                    jPageDetail.getString("title"),
                                    jPageDetail.getString("abstract"),
                                    SEMCAUtils.toLatLng(jPageDetail.optJSONObject("gps")),
                                    SEMCAInterfaceSnippets.toFirstImage(jPageDetail.optJSONArray("images"))
                            )),
                            jPageDetail.getString("text"),
                            SEMCAInterfaceSnippets.toImageArray(jPageDetail.optJSONArray("images"))
                    );
                    // As with routes, a point reuses the caller's card when present. When it is
                    // not, abstract is mandatory through getString. Captions depend on the
                    // presence of the imagesCaptions key.
                    if (jPageDetail.has("imagesCaptions")) {
                        ((Point)newPage).setImagesCaptions(
                                SEMCAInterfaceSnippets.toStringArray(jPageDetail.optJSONArray("imagesCaptions")));
                    }
                    // Address, contacts and assets are filled by SEMCAInterfaceSnippets. setAssets
                    // receives the whole page object rather than a sub-object.
                    SEMCAInterfaceSnippets.setAddress((Point) newPage, jPageDetail.optJSONObject("address"));
                    SEMCAInterfaceSnippets.setContacts((Point) newPage, jPageDetail.optJSONObject("contacts"));
                    SEMCAInterfaceSnippets.setAssets((Point) newPage, jPageDetail);
                    // Meta internals are stored only when requested, since the URL asked for them
                    // only in that case.
                    if (loadMetaInternals) {
                        ((Point) newPage).setMetaInternals(jPageDetail.optJSONObject("metaInternals"));
                    }
                    if (loadReviews) {
                        ((Point)newPage).setReviews(
                                SEMCAInterfaceSnippets.parseContentReviews(((Point)newPage).getId(), jPageDetail.optJSONArray("reviewLasts")));
                    }
                } else if ("service".equals(jPageDetail.getString("contentType"))) {
                    // SERVICE
                    newPage = new Point(
                            ((page.getContent() != null) ? (PointLite) page.getContent() : new PointLite(
                                    jPageDetail.optString("contentId"),
                                    jPageDetail.getString("title"),
                                    "", //no abstract
                                    SEMCAUtils.toLatLng(jPageDetail.optJSONObject("gps")),
                                    SEMCAInterfaceSnippets.toFirstImage(jPageDetail.optJSONArray("images"))
                            )),
                            jPageDetail.getString("text"),
                            SEMCAInterfaceSnippets.toImageArray(jPageDetail.optJSONArray("images"))
                    );
                    // Service pages reuse Point with an empty abstract. Unlike points, they get no
                    // captions, assets or meta internals, only address, contacts and optional
                    // reviews.
                    SEMCAInterfaceSnippets.setAddress((Point) newPage, jPageDetail.optJSONObject("address"));
                    SEMCAInterfaceSnippets.setContacts((Point) newPage, jPageDetail.optJSONObject("contacts"));
                    if (loadReviews) {
                        ((Point)newPage).setReviews(
                                SEMCAInterfaceSnippets.parseContentReviews(((Point)newPage).getId(), jPageDetail.optJSONArray("reviewLasts")));
                    }
                } else if ("freepage".equals(jPageDetail.getString("contentType"))) {
                    // FREEPAGE
                    newPage = new Freepage(
                            jPageDetail.optString("freepageId"),
                            jPageDetail.optString("title")
                    );
                    ((Freepage)newPage).loadItems(jPageDetail.optJSONArray("items"));
                }

                // Page structure
                ReleasePage mainPage = new ReleasePage(
                        page,
                        page.getIdPage(),
                        jPageDetail.optString("idParent"),
                        jPageDetail.optString("type"),
                        jPageDetail.optString("iconType"),
                        newPage
                );

                // Children
                JSONArray jChildren = decodedServerAnswer.optJSONArray("children");
                // Children come from the top level of the answer, not from the page object. When
                // the array is absent, the page is returned without adding any child.
                if (jChildren != null) {
                    for (int i=0; i<jChildren.length(); i++) {
                        JSONObject jChildDetail = jChildren.getJSONObject(i);
                        Object newChildPage;
                        // Each child gets a lighter object than the main page: routes get
                        // RouteLite, points and services get PointLite, and freepages get a
                        // Freepage with no items loaded. The child's track is optional here,
                        // unlike on a route main page.
                        if ("route".equals(jChildDetail.getString("contentType"))) {
                            // ROUTE
                            RouteLite thePage;
                            newChildPage = thePage = new RouteLite(
                                    jChildDetail.optString("contentId"),
                                    jChildDetail.getString("title"),
                                    SEMCAUtils.toLatLng(jChildDetail.optJSONObject("gps")),
                                    SEMCAUtils.getTrackName(jChildDetail.optString("track")),
                                    getImageURL(jChildDetail.optString("image")),
                                    getImageURL(jChildDetail.optString("thumb"))
                            );
                            // A caption is set only when it is non-empty, leaving the card's own
                            // default otherwise.
                            if (StringUtils.isNotEmpty(jChildDetail.optString("imageCaption"))) {
                                thePage.setImageCaption(jChildDetail.optString("imageCaption"));
                            }
                            // The child route's category comes from parseContentCategorySimple
                            // with context, which is passed even when the page itself was read
                            // from cache.
                            thePage.setCategory(
                                    SEMCAInterfaceSnippets.parseContentCategorySimple(jChildDetail.optJSONArray("categories"), "route", context, true)
                            );
                            SEMCAInterfaceSnippets.setRouteLiteMeta(thePage, jChildDetail.optJSONObject("meta"));
                        } else if ("point".equals(jChildDetail.getString("contentType"))) {
                            // POINT
                            PointLite thePage;
                            newChildPage = thePage = new PointLite(
                                    jChildDetail.optString("contentId"),
                                    jChildDetail.getString("title"),
                                    jChildDetail.optString("abstract"),
                                    SEMCAUtils.toLatLng(jChildDetail.optJSONObject("gps")),
                                    getImageURL(jChildDetail.optString("image"))
                            );
                            // Same caption rule as for child routes.
                            if (StringUtils.isNotEmpty(jChildDetail.optString("imageCaption"))) {
                                thePage.setImageCaption(jChildDetail.optString("imageCaption"));
                            }
                        } else if ("service".equals(jChildDetail.getString("contentType"))) {
                            // SERVICE
                            newChildPage = new PointLite(
                                    jChildDetail.optString("contentId"),
                                    jChildDetail.getString("title"),
                                    "", //no abstract
                                    SEMCAUtils.toLatLng(jChildDetail.optJSONObject("gps")),
                                    getImageURL(jChildDetail.optString("image"))
                            );
                        } else if ("freepage".equals(jChildDetail.getString("contentType"))) {
                            // FREEPAGE
                            newChildPage = new Freepage(
                                    jChildDetail.optString("freepageId"),
                                    jChildDetail.optString("title")
                            );
                        } else {
                            // catch-all
                            newChildPage = null;
                        }

                        // Every child, including one with an unknown contentType and therefore
                        // null content, becomes a ReleasePage linked to the requested page. idPage
                        // is mandatory through getString.
                        ReleasePage childPage = new ReleasePage(
                                page,
                                jChildDetail.getString("idPage"),
                                jChildDetail.optString("idParent"),
                                jChildDetail.optString("type"),
                                jChildDetail.optString("iconType"),
                                newChildPage
                        );

                        // A type of "hidden" places the child in the hidden list. Any other type
                        // places it in the visible children. Server order is kept within each
                        // list. type is read with getString, so a child without it fails the whole
                        // call.
                        if ("hidden".equals(jChildDetail.getString("type"))) {
                            mainPage.getHiddenChildren().add(childPage);
                        } else {
                            mainPage.getChildren().add(childPage);
                        }
                    }
                }
                return mainPage;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Notifies a premium transaction
     *
     * @param idRelease Release ID
     * @param txSKU TX SKU
     * @param txToken TX Token
     * @return Transaction result / NULL = error
     */
    public static String postPremiumTx(String idRelease, String txSKU, String txToken) {
        String body;
        try {
            // REST call
            String restCall = postPremiumReleaseTxURL();
            // User credentials come from SEMCAUser.getUserProfile() at call time, not from a
            // parameter.
            String restBody = postPremiumReleaseTxBODY(idRelease, txSKU, txToken, SEMCAUser.getUserProfile());

            // reading remote data
            JSONObject decodedServerAnswer;

            body = NetworkHelper.httpsPostRequest(restCall, restBody);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            // Success returns "". A non-OK answer is logged and its response text is returned. An
            // exception returns null.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return "";
            }

            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
            return decodedServerAnswer.optString("response", "");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }



    /**
     * Get the list of content layers
     *
     * @param context Context
     * @param fromCache The content is taken locally (cache)
     * @return layers list
     */
    public static List<ContentLayer> getContentLayers(Context context, boolean fromCache) {
        // Delegates without loading icons, markers or AR markers.
        return getContentLayers(context, fromCache, false, false, false);
    }

    /**
     * Get the list of content layers
     *
     * @param context Context
     * @param fromCache The content is taken locally (cache)
     * @param loadIcon Load the icon
     * @param loadMarker Load the marker
     * @param loadARMarker Load the ARmarker
     * @return layers list
     */
    public static List<ContentLayer> getContentLayers(Context context, boolean fromCache, boolean loadIcon, boolean loadMarker, boolean loadARMarker) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentLayersURL();

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<ContentLayer> layers = new ArrayList<>();

                JSONArray jLayers = decodedServerAnswer.getJSONArray("layers");
                for (int i=0; i<jLayers.length(); i++) {
                    JSONObject jLayer = jLayers.getJSONObject(i);
                    // id, slug and label are mandatory through getString. The icon object is read
                    // with optJSONObject and then used directly, so a layer without one throws and
                    // the whole list becomes null. Each of the three icon names becomes a size-128
                    // icon URL.
                    ContentLayer layer = new ContentLayer(
                            jLayer.getString("id"),
                            jLayer.getString("slug"),
                            jLayer.getString("label"),
                            getIconURL(jLayer.optJSONObject("icon").getString("standard")),
                            getIconURL(jLayer.optJSONObject("icon").getString("map_marker")),
                            getIconURL(jLayer.optJSONObject("icon").getString("ar"))
                    );
                    // Each load call receives context.getResources() and runs only for the flag
                    // that is set. With all flags false and fromCache false, context is not used.
                    if (loadIcon) { layer.loadIcon(context.getResources()); }
                    if (loadMarker) { layer.loadMarker(context.getResources()); }
                    if (loadARMarker) { layer.loadARMarker(context.getResources()); }
                    layers.add(layer);
                }

                return layers;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of content layer items
     *
     * @param context Context
     * @param layer Content layer
     * @param bbox Map bounding box
     * @param fromCache The content is taken locally (cache)
     * @return layer items list
     */
    public static List<LayerItem> getContentLayerItems(Context context, ContentLayer layer, CoordinateBounds bbox, boolean fromCache) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentLayerItemsURL(layer, bbox);

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<LayerItem> items = new ArrayList<>();

                JSONArray jLayerItems = decodedServerAnswer.getJSONArray("items");
                for (int i=0; i<jLayerItems.length(); i++) {
                    JSONObject jLayerItem = jLayerItems.getJSONObject(i);
                    // Each item keeps a reference to the requested layer object. Its image goes
                    // through the proxy builder, so an empty or "null" image gives no URL.
                    items.add(new LayerItem(
                            jLayerItem.optString("id"),
                            layer,
                            jLayerItem.optString("title"),
                            SEMCAUtils.toLatLng(jLayerItem.optJSONObject("gps")),
                            getProxyImageURL(jLayerItem.optString("image")),
                            jLayerItem.optString("url")
                    ));
                }
                return items;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }




    /**
     * Get the list of content categories of a given type
     *
     * @param context Context
     * @param contentTYPE Content type
     * @param fromCache The content is taken locally (cache)
     * @param fullList Get full listing
     * @return macro-categories list
     */
    public static List<ContentCategory> getContentCategories(Context context, String contentTYPE, boolean fromCache, boolean fullList) {
        return getContentCategories(context, contentTYPE, fromCache, fullList, false, false, false);
    }

    /**
     * Get the list of content categories of a given type
     *
     * @param context Context
     * @param contentTYPE Content type
     * @param fromCache The content is taken locally (cache)
     * @param fullList Get full listing
     * @param loadIcon Load the icon
     * @param loadMarker Load the marker
     * @param loadARMarker Load the ARmarker
     * @return macro-categories list
     */
    public static List<ContentCategory> getContentCategories(Context context, String contentTYPE, boolean fromCache, boolean fullList, boolean loadIcon, boolean loadMarker, boolean loadARMarker) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentCategoriesURL(contentTYPE, fullList);

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if ("OK".equals(decodedServerAnswer.optString("response", ""))) {
                List<ContentCategory> categories = new ArrayList<>();

                JSONArray jCategories = decodedServerAnswer.getJSONArray("categories");
                for (int i=0; i<jCategories.length(); i++) {
                    // optJSONObject returns null for an entry that is not an object. That null is
                    // passed to parseContentCategory as it is, together with the type and the load
                    // flags.
                    JSONObject jCategory = jCategories.optJSONObject(i);
                    categories.add(SEMCAInterfaceSnippets.parseContentCategory(jCategory, contentTYPE, context, loadIcon, loadMarker, loadARMarker));
                }
                return categories;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of routes available by seeking
     *
     * @param context Context
     * @param seekedName Seeking name
     * @param catFilters Category filters (optional)
     * @param loadReleases Load also releases
     * @return Routes list
     */
    public static List<RouteLite> searchContentsRoute(Context context, String seekedName, String[] catFilters, boolean loadReleases) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = searchContentsURL("route", seekedName, catFilters, loadReleases);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<RouteLite> routes = new ArrayList<>();

                JSONArray jRoutes = decodedServerAnswer.getJSONArray("contents");
                for (int i=0; i<jRoutes.length(); i++) {
                    JSONObject jRoute = jRoutes.getJSONObject(i);
                    RouteLite route;
                    // id, title and track are mandatory through getString. The first image becomes
                    // the card image, and thumb goes through getImageURL.
                    routes.add(route = new RouteLite(
                            jRoute.getString("id"),
                            jRoute.getString("title"),
                            SEMCAUtils.toLatLng(jRoute.optJSONObject("gps")),
                            SEMCAUtils.getTrackName(jRoute.getString("track")),
                            SEMCAInterfaceSnippets.toFirstImage(jRoute.optJSONArray("images")),
                            getImageURL(jRoute.optString("thumb"))
                    ));
                    // The category is parsed from the route's own categories array with only the
                    // first load flag set. context is passed through for that parsing.
                    route.setCategory(SEMCAInterfaceSnippets.parseContentCategory(jRoute.optJSONArray("categories"), "route", context, true, false, false));
                    SEMCAInterfaceSnippets.setRouteLiteMeta(route, jRoute.optJSONObject("meta"));
                    // Release membership is parsed only when it was requested in the URL.
                    if (loadReleases) {
                        route.setInReleases(SEMCAInterfaceSnippets.parseInReleases("route", jRoute.optJSONArray("inReleases")));
                    }
                }
                return routes;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of routes in a given area
     *
     * @param context Context
     * @param category Reference macro-category (optional)
     * @param catFilters Category filters (optional)
     * @param bbox Map bounding box
     * @param loadReleases Load also releases
     * @return Routes list
     */
    public static List<RouteLite> getContentsRoute(Context context, ContentCategory category, String[] catFilters, CoordinateBounds bbox, boolean loadReleases) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentsURL(category, catFilters, "route", bbox, loadReleases);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<RouteLite> routes = new ArrayList<>();

                JSONArray jRoutes = decodedServerAnswer.getJSONArray("contents");
                for (int i=0; i<jRoutes.length(); i++) {
                    JSONObject jRoute = jRoutes.getJSONObject(i);
                    RouteLite route;
                    routes.add(route = new RouteLite(
                            jRoute.getString("id"),
                            jRoute.getString("title"),
                            SEMCAUtils.toLatLng(jRoute.optJSONObject("gps")),
                            SEMCAUtils.getTrackName(jRoute.getString("track")),
                            SEMCAInterfaceSnippets.toFirstImage(jRoute.optJSONArray("images")),
                            getImageURL(jRoute.optString("thumb"))
                    ));
                    // Every route gets the category argument, which may be null, instead of one
                    // parsed from its data.
                    route.setCategory(category);
                    SEMCAInterfaceSnippets.setRouteLiteMeta(route, jRoute.optJSONObject("meta"));
                    if (loadReleases) {
                        // The in-release type follows the category's macroType, falling back to
                        // "route" when no category was given.
                        route.setInReleases(SEMCAInterfaceSnippets.parseInReleases(category != null ? category.macroType : "route", jRoute.optJSONArray("inReleases")));
                    }
                }
                return routes;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of points in a given area
     *
     * @param category Reference macro-category (optional)
     * @param bbox Map bounding box
     * @param loadReleases Load also releases
     * @return Cards list
     */
    public static List<PointLite> getContentsPoint(ContentCategory category, CoordinateBounds bbox, boolean loadReleases) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentsURL(category, null, "point", bbox, loadReleases);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<PointLite> cards = new ArrayList<>();

                JSONArray jCards = decodedServerAnswer.getJSONArray("contents");
                for (int i=0; i<jCards.length(); i++) {
                    JSONObject jCard = jCards.getJSONObject(i);
                    // The category argument is attached to every card, and the abstract is always
                    // empty in this listing.
                    cards.add(new PointLite(
                            jCard.getString("id"),
                            category,
                            jCard.getString("title"),
                            "", //no abstract
                            SEMCAUtils.toLatLng(jCard.optJSONObject("gps")),
                            SEMCAInterfaceSnippets.toFirstImage(jCard.optJSONArray("images"))
                    ));
                }
                return cards;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of contents having a given metaKey/metaValue pair
     *
     * @param context Context
     * @param contentType Content type
     * @param metaKey Meta key
     * @param metaValue Meta value
     * @param loadReleases Load also releases
     * @return Contents list
     */
    public static List<Object> getContentsByMetaKey(Context context, String contentType, String metaKey, String metaValue, boolean loadReleases) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentsByMetaKeyURL(contentType, metaKey, metaValue, loadReleases);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<Object> cards = new ArrayList<>();

                JSONArray jCards = decodedServerAnswer.getJSONArray("contents");
                for (int i=0; i<jCards.length(); i++) {
                    JSONObject jCard = jCards.getJSONObject(i);
                    switch (contentType) {
                        case "point":
                            // The point case builds cards whose category comes from each card's
                            // own categories array, with icon, marker and AR marker all loaded. A
                            // contentType that matches no case adds nothing to the list.
                            cards.add(new PointLite(
                                    jCard.getString("id"),
                                    SEMCAInterfaceSnippets.parseContentCategory(jCard.optJSONArray("categories"), contentType, context, true, true, true),
                                    jCard.getString("title"),
                                    "", //no abstract
                                    SEMCAUtils.toLatLng(jCard.optJSONObject("gps")),
                                    SEMCAInterfaceSnippets.toFirstImage(jCard.optJSONArray("images"))
                            ));
                            // cards.get(cards.size()-1) is the card just added, cast back to
                            // PointLite to attach its release membership.
                            if (loadReleases) {
                                ((PointLite) cards.get(cards.size()-1)).setInReleases(SEMCAInterfaceSnippets.parseInReleases(contentType, jCard.optJSONArray("inReleases")));
                            }
                            break;
                        case "route":
                            throw new NotImplementedException();
                        case "service":
                            throw new NotImplementedException();
                    }
                }
                return cards;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get a given content detail (route or point)
     *
     * @param idContent Content ID
     * @return Content instance
     */
    public static Object getContent(String idContent) {
        // Delegates without release membership.
        return getContent(idContent, false);
    }

    /**
     * Get a given content detail (route or point)
     *
     * @param idContent Content ID
     * @param withReleases Include reference releases
     * @return Content instance
     */
    public static Object getContent(String idContent, boolean withReleases) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall =   AUTH_AND_DEFS_PARAMS()
                                + "&content=" + idContent
                                + "&withReleases=" + (withReleases ? "1" : "");
            restCall = API_ENDPOINT + "getContentDetail" + restCall;

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jContent = decodedServerAnswer.getJSONObject("data");
                // The type field selects the model. An answer whose type is neither "point" nor
                // "route" falls out of the switch, and the method returns null.
                switch (jContent.optString("type")) {
                    case "point":
                        // content is the mandatory body text. The id passed in becomes the card
                        // id, rather than one read from the answer.
                        Point point = new Point(
                                new PointLite(
                                        idContent,
                                        jContent.optString("title"),
                                        "", //no abstract
                                        SEMCAUtils.toLatLng(jContent.optJSONObject("gps")),
                                        SEMCAInterfaceSnippets.toFirstImage(jContent.optJSONArray("images"))
                                ),
                                jContent.getString("content"),
                                SEMCAInterfaceSnippets.toImageArray(jContent.optJSONArray("images"))
                        );
                        if (withReleases) {
                            point.setInReleases(SEMCAInterfaceSnippets.parseInReleases("point", jContent.optJSONArray("inReleases")));
                        }
                        // Address and contacts come after release membership, and both are filled
                        // from optional sub-objects.
                        SEMCAInterfaceSnippets.setAddress(point, jContent.optJSONObject("address"));
                        SEMCAInterfaceSnippets.setContacts(point, jContent.optJSONObject("contacts"));
                        return point;
                    case "route":
                        Route route = new Route(
                                new RouteLite(
                                        idContent,
                                        jContent.optString("title"),
                                        SEMCAUtils.toLatLng(jContent.optJSONObject("gps")),
                                        SEMCAUtils.getTrackName(jContent.optString("track")),
                                        SEMCAInterfaceSnippets.toFirstImage(jContent.optJSONArray("images")),
                                        getImageURL(jContent.optString("thumb"))
                                ),
                                jContent.getString("content"),
                                SEMCAInterfaceSnippets.toImageArray(jContent.optJSONArray("images")),
                                jContent.optBoolean("hasDirections", false)
                        );
                        if (withReleases) {
                            route.setInReleases(SEMCAInterfaceSnippets.parseInReleases("route", jContent.optJSONArray("inReleases")));
                        }
                        route.setVideo(
                                getAssetURL(jContent.optString("video")),
                                getAssetURL(jContent.optString("videoThumb"))
                        );
                        route.setInfographics(SEMCAInterfaceSnippets.parseInfographics(jContent.optJSONArray("infographics")));
                        // Issues are parsed from whatever issues array the answer holds, since no
                        // withIssues flag is sent from here.
                        route.setIssues(SEMCAInterfaceSnippets.parseIssues(route.getId(), jContent.optJSONArray("issues")));
                        return route;
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get a given content detail (point)
     *
     * @param card Card for updating (point)
     * @param loadReviews Load also reviews
     * @return Content instance
     */
    public static Point getContent(PointLite card, boolean loadReviews) {
        // Delegates with meta internals off.
        return getContent(card, loadReviews, false);
    }

    /**
     * Get a given content detail (point)
     *
     * @param card Card for updating (point)
     * @param loadReviews Load also reviews
     * @param loadMetaInternals Load also MetaInternals
     * @return Content instance
     */
    public static Point getContent(PointLite card, boolean loadReviews, boolean loadMetaInternals) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentURL(card.getId(), loadReviews, false, false, loadMetaInternals);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jContent = decodedServerAnswer.getJSONObject("data");
                // The caller's card becomes the base of the Point, so its title, location and
                // category carry over unchanged.
                Point point = new Point(
                        card,
                        jContent.getString("content"),
                        SEMCAInterfaceSnippets.toImageArray(jContent.optJSONArray("images"))
                );
                SEMCAInterfaceSnippets.setAddress(point, jContent.optJSONObject("address"));
                SEMCAInterfaceSnippets.setContacts(point, jContent.optJSONObject("contacts"));
                // setReviews runs whatever the value of loadReviews, parsing reviewLasts, which
                // the URL asked for only through withReviews.
                point.setReviews(SEMCAInterfaceSnippets.parseContentReviews(point.getId(), jContent.optJSONArray("reviewLasts")));
                return point;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get a given content detail (route)
     *
     * @param card Card for updating (route)
     * @param loadIssues Load also issues
     * @return Content instance
     */
    public static Route getContent(RouteLite card, boolean loadIssues) {
        // Delegates with meta internals off.
        return getContent(card, loadIssues, false);
    }

    /**
     * Get a given content detail (route)
     *
     * @param card Card for updating (route)
     * @param loadIssues Load also issues
     * @param loadMetaInternals Load also MetaInternals
     * @return Content instance
     */
    public static Route getContent(RouteLite card, boolean loadIssues, boolean loadMetaInternals) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentURL(card.getId(), false, loadIssues, false, loadMetaInternals);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jContent = decodedServerAnswer.getJSONObject("data");
                // As with points, the caller's card is the base of the Route. Only text, images,
                // directions flag, video, infographics and issues come from this answer.
                Route route = new Route(
                        card,
                        jContent.getString("content"),
                        SEMCAInterfaceSnippets.toImageArray(jContent.optJSONArray("images")),
                        jContent.optBoolean("hasDirections", false)
                );
                route.setVideo(
                        getAssetURL(jContent.optString("video")),
                        getAssetURL(jContent.optString("videoThumb"))
                );
                route.setInfographics(SEMCAInterfaceSnippets.parseInfographics(jContent.optJSONArray("infographics")));
                route.setIssues(SEMCAInterfaceSnippets.parseIssues(route.getId(), jContent.optJSONArray("issues")));
                return route;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the directions for a given route
     *
     * @param context Context
     * @param idRoute Route ID
     * @param fromCache The content is taken locally (cache)
     * @return ContentsDirections list
     */
    public static List<ContentDirection> getRouteDirections(Context context, String idRoute, boolean fromCache) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getRouteDirectionsURL(idRoute);

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<ContentDirection> directions = new ArrayList<>();

                JSONArray jDirections = decodedServerAnswer.getJSONArray("directions");
                for (int i=0; i<jDirections.length(); i++) {
                    JSONObject jDirection = jDirections.getJSONObject(i);
                    // Missing distances default to 0 and missing texts to "---", so every
                    // direction has text to show. iconSimple becomes a size-128 icon URL, or null
                    // when empty.
                    directions.add(new ContentDirection(
                            SEMCAUtils.toLatLng(jDirection.optJSONObject("gps")),
                            jDirection.optDouble("startDist", 0d),
                            jDirection.optDouble("interDist", 0d),
                            jDirection.optString("textCode", "---"),
                            jDirection.optString("textSimple", "---"),
                            getIconURL(jDirection.optString("iconSimple"))
                    ));
                }
                return directions;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Retrieve a track and convert it to linear array position
     *
     * @param context Context
     * @param assetID Asset ID (GPX)
     * @param fromCache The content is taken locally (cache)
     * @return Array of positions list (first) and waypoints list (second)
     */
    public static Pair<List<List<MyLatLng>>,List<GPXParser.Waypoint>> retrieveTrack(Context context, String assetID, boolean fromCache) {
        try {
            // REST call
            byte[] contentAsRaw;
            if (!fromCache) {
                // The network and cache reads both use the asset URL as their address or key. An
                // empty or "null" asset id gives a null URL.
                contentAsRaw = NetworkHelper.httpsGetRawRequest(getAssetURL(assetID));
            } else {
                contentAsRaw = SEMCACache.getFromCacheRaw(context, getAssetURL(assetID));
            }

            // parsing datasets
            GPXParser parser = new GPXParser();
            // The raw bytes are parsed as GPX. A null byte array makes the ByteArrayInputStream
            // constructor throw, which lands in the catch.
            parser.parse(new ByteArrayInputStream(contentAsRaw));
            return new Pair<>(parser.trackPoints, parser.wayPoints);
        }
        catch (Exception e) { }
        // Any failure from fetch to parse ends here silently, with both halves null rather than a
        // null Pair. Callers must therefore test the Pair's fields.
        return new Pair<>(null, null);
    }


    /**
     * Get the full set of promotions
     *
     * @return Promotions list
     */
    public static List<Promotion> getPromotions() {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getPromotionsURL();

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<Promotion> shops = new ArrayList<>();

                JSONArray jShops = decodedServerAnswer.getJSONArray("promotions");
                for (int i=0; i<jShops.length(); i++) {
                    // An entry that _parsePromotionItem cannot map comes back null and is skipped,
                    // so one bad promotion does not empty the list.
                    Promotion shop = _parsePromotionItem(jShops.getJSONObject(i));
                    if (shop != null){
                        shops.add(shop);
                    }
                }

                return shops;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of promotions related to a given content (area)
     *
     * @param idContent Content ID (area)
     * @return Promotion list
     */
    public static List<Promotion> getPromotionsByArea(String idContent) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getPromotionsByAreaURL(idContent);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<Promotion> shops = new ArrayList<>();

                JSONArray jShops = decodedServerAnswer.getJSONArray("promotions");
                for (int i=0; i<jShops.length(); i++) {
                    // Same skipping of unparseable entries as getPromotions.
                    Promotion shop = _parsePromotionItem(jShops.getJSONObject(i));
                    if (shop != null){
                        shops.add(shop);
                    }
                }

                return shops;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    private static Promotion _parsePromotionItem(JSONObject record) {
        try {
            // The shop object and its id, title, gps and images fields are mandatory. images is
            // read as a single string and handed to PointLite as its image.
            JSONObject area = record.getJSONObject("shop");
            // The shop point is built with null text and a null image list, so it carries only
            // identity, location and, below, address and contacts.
            Point point = new Point(
                      new PointLite(area.getString("id"), area.getString("title"), "", SEMCAUtils.toLatLng(area.getJSONObject("gps")), area.getString("images")),
                      null, null
            );
            // Unlike events, the promotion's address uses three fields and has no place name.
            if (area.optJSONObject("address") != null) {
                JSONObject jAddress = area.optJSONObject("address");
                point.setAddress(
                        jAddress.optString("address"),
                        jAddress.optString("city"),
                        jAddress.optString("district")
                );
            }
            if (area.optJSONObject("contacts") != null) {
                JSONObject jContacts = area.optJSONObject("contacts");
                point.setContacts(
                        jContacts.optString("phone"),
                        jContacts.optString("email"),
                        jContacts.optString("web")
                );
            }

            // id, title, text and banner are mandatory. Start and end default to 0, and dtShow
            // defaults to true. The banner name becomes an image URL.
            return new Promotion(
                    record.getString("id"),
                    record.getString("title"),
                    record.getString("text"),
                    record.optString("price"),
                    getImageURL(record.getString("banner")),
                    record.optString("web"),
                    record.optLong("dtStart", 0),
                    record.optLong("dtEnd", 0),
                    record.optBoolean("dtShow", true),
                    point
            );
        }
        catch (Exception e) { e.printStackTrace(); }
        // A failure prints the trace and returns null, and both promotion lists filter that null
        // out.
        return null;
    }


    /**
     * Get the list of releases reviews
     *
     * @param release Release
     * @param onlyLast Extract last reviews only
     * @return Review list
     */
    public static List<ReleaseReview> getReleaseReviews(Release release, boolean onlyLast) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getReleaseReviewsURL(release.getId(), onlyLast);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {

                // Reviews are parsed from the top-level reviews array and tagged with the release
                // id. A null release throws when its id is read, and the method returns null.
                return SEMCAInterfaceSnippets.parseReleaseReviews(release.getId(), decodedServerAnswer.getJSONArray("reviews"));
            }

        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Notifies a review
     *
     * @param review Review
     * @return Posting result / NULL = error
     */
    public static String postReleaseReview(ReleaseReview review, MyUser user) {
        String body;
        try {
            // REST call
            String restCall = postReleaseReviewURL();
            // The language comes from CURRENT_LOCALE, not from the review. The user is passed by
            // the caller rather than read from SEMCAUser.
            String restBody = postReleaseReviewBODY(review.getIdRelease(), CURRENT_LOCALE, review.getMessage(), review.getScore(), user);

            // reading remote data
            JSONObject decodedServerAnswer;

            body = NetworkHelper.httpsPostRequest(restCall, restBody);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return "";
            }

            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
            // Success gives "", a refusal gives the logged response text, and an exception gives
            // null.
            return decodedServerAnswer.optString("response");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of content reviews
     *
     * @param point Point
     * @param onlyLast Extract last reviews only
     * @return Review list
     */
    public static List<ContentReview> getContentReviews(PointLite point, boolean onlyLast) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentReviewsURL(point.getId(), onlyLast);

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {

                // Same shape as getReleaseReviews, tagging each review with the point's id.
                return SEMCAInterfaceSnippets.parseContentReviews(point.getId(), decodedServerAnswer.getJSONArray("reviews"));
            }

        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Notifies a review
     *
     * @param review Review
     * @return Posting result / NULL = error
     */
    public static String postContentReview(ContentReview review, MyUser user) {
        String body;
        try {
            // REST call
            String restCall = postContentReviewURL();
            String restBody = postContentReviewBODY(review.getIdContent(), CURRENT_LOCALE, review.getMessage(), review.getScore(), user);
            // Pictures from getImagesSource become multipart parts, and the three-argument
            // httpsPostRequest sends them together with the form fields.
            NetworkHelper.MultiPartBinaryItem[] restBin = postContentReviewBIN(review.getImagesSource());

            // reading remote data
            JSONObject decodedServerAnswer;

            body = NetworkHelper.httpsPostRequest(restCall, restBody, restBin);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return "";
            }

            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
            return decodedServerAnswer.optString("response");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of content suggestions
     *
     * @param context Context
     * @param fromCache data is taken locally (cache)
     * @return Suggestion list
     */
    public static List<ContentSuggestion> getContentSuggestion(Context context, boolean fromCache) {
        // Delegates without loading category icons.
        return getContentSuggestion(context, fromCache, false, false, false);
    }

    /**
     * Get the list of content suggestions
     *
     * @param context Context
     * @param fromCache data is taken locally (cache)
     * @param loadIcon Load the icon
     * @param loadMarker Load the marker
     * @param loadARMarker Load the ARmarker
     * @return Suggestion list
     */
    public static List<ContentSuggestion> getContentSuggestion(Context context, boolean fromCache, boolean loadIcon, boolean loadMarker, boolean loadARMarker) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentSuggestionsURL();

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                // parseSuggestions receives the result of optJSONArray, so a missing array is
                // passed as null.
                List<ContentSuggestion> list = SEMCAInterfaceSnippets.parseSuggestions(decodedServerAnswer.optJSONArray("suggestions"));
                // Icon loading runs on each suggestion's category, and only when at least one flag
                // is set.
                if (loadIcon || loadMarker || loadARMarker) {
                    for (ContentSuggestion item : list) {
                        if (loadIcon) { item.getCategory().loadIcon(context.getResources()); }
                        if (loadMarker) { item.getCategory().loadMarker(context.getResources()); }
                        if (loadARMarker) { item.getCategory().loadARMarker(context.getResources()); }
                    }
                }
                return list;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Notifies a suggestion
     *
     * @param suggestion Suggestion
     * @return Posting result / NULL = error
     */
    public static String postContentSuggestion(ContentSuggestion suggestion, MyUser user) {
        String body;
        try {
            // REST call
            String restCall = postContentSuggestionURL();
            // The language comes from CURRENT_LOCALE. Category type and slug, name, text and
            // location all come from the suggestion. A null location throws inside the body
            // builder.
            String restBody = postContentSuggestioneBODY(suggestion.getCatType(), suggestion.getCatSlug(), CURRENT_LOCALE, suggestion.getName(), suggestion.getText(), suggestion.getGeoPoint(), user);
            NetworkHelper.MultiPartBinaryItem[] restBin = postContentSuggestioneBIN(suggestion.getImagesSource());

            // reading remote data
            JSONObject decodedServerAnswer;

            body = NetworkHelper.httpsPostRequest(restCall, restBody, restBin);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return "";
            }

            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
            return decodedServerAnswer.optString("response");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of issue categories
     *
     * @param context Context
     * @return Categories list
     */
    public static List<IssueCategory> getIssueCategories(Context context) {
        // Delegates without loading icons.
        return getIssueCategories(context, false, false, false);
    }

    /**
     * Get the list of issue categories
     *
     * @param context Context
     * @param loadIcon Load the icon
     * @param loadMarker Load the marker
     * @param loadARMarker Load the ARmarker
     * @return Categories list
     */
    public static List<IssueCategory> getIssueCategories(Context context, boolean loadIcon, boolean loadMarker, boolean loadARMarker) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getIssueCategoriesURL();

            // reading remote data
            String body = NetworkHelper.httpsGetRequest(restCall);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                List<IssueCategory> categories = new ArrayList<>();

                JSONArray jCategories = decodedServerAnswer.getJSONArray("categories");
                for (int i=0; i<jCategories.length(); i++) {
                    JSONObject jCategory = jCategories.getJSONObject(i);
                    // slug and label are mandatory. The icon names use optString, but the icon
                    // object itself must exist, because its result is used directly.
                    IssueCategory category = new IssueCategory(
                            jCategory.getString("slug"),
                            jCategory.getString("label"),
                            getIconURL(jCategory.optJSONObject("icon").optString("standard")),
                            getIconURL(jCategory.optJSONObject("icon").optString("map_marker")),
                            getIconURL(jCategory.optJSONObject("icon").optString("ar"))
                    );
                    if (loadIcon) { category.loadIcon(context.getResources()); }
                    if (loadMarker) { category.loadMarker(context.getResources()); }
                    if (loadARMarker) { category.loadARMarker(context.getResources()); }
                    categories.add(category);
                }

                return categories;
            }
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Get the list of issues related to a given content
     *
     * @param context Context
     * @param idContent Content ID
     * @param fromCache Data is taken locally (cache)
     * @return Issue list
     */
    public static List<ContentIssue> getContentIssues(Context context, String idContent, boolean fromCache) {
        return getContentIssues(context, idContent, fromCache, false, false, false);
    }

    /**
     * Get the list of issues related to a given content
     *
     * @param context Context
     * @param idContent Content ID
     * @param fromCache Data is taken locally (cache)
     * @param loadIcon Load the icon
     * @param loadMarker Load the marker
     * @param loadARMarker Load the ARmarker
     * @return Issue list
     */
    public static List<ContentIssue> getContentIssues(Context context, String idContent, boolean fromCache, boolean loadIcon, boolean loadMarker, boolean loadARMarker) {
        JSONObject decodedServerAnswer;
        try {
            // REST call
            String restCall = getContentIssuesURL(idContent);

            // reading remote data
            if (!fromCache) {
                String body = NetworkHelper.httpsGetRequest(restCall);
                decodedServerAnswer = new JSONObject(body);
            } else {
                decodedServerAnswer = SEMCACache.getFromCacheJSON(context, restCall);
            }

            // converting JSON answer
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                // Issues are tagged with the requested content id, not with one read from the
                // answer.
                List<ContentIssue> list = SEMCAInterfaceSnippets.parseIssues(idContent, decodedServerAnswer.optJSONArray("issues"));
                if (loadIcon || loadMarker || loadARMarker) {
                    for (ContentIssue item : list) {
                        if (loadIcon) { item.getCategory().loadIcon(context.getResources()); }
                        if (loadMarker) { item.getCategory().loadMarker(context.getResources()); }
                        if (loadARMarker) { item.getCategory().loadARMarker(context.getResources()); }
                    }
                }
                return list;
            }

        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Notifies an issue
     *
     * @param issue Issue
     * @return Posting result / NULL = error
     */
    public static String postContentIssue(ContentIssue issue, MyUser user) {
        String body;
        try {
            // REST call
            String restCall = postContentIssueURL();
            // The issue's type slug, text and location go into the body. The language comes from
            // CURRENT_LOCALE.
            String restBody = postContentIssueBODY(issue.getIdContent(), CURRENT_LOCALE, issue.getTypeSlug(), issue.getText(), issue.getGeoPoint(), user);
            NetworkHelper.MultiPartBinaryItem[] restBin = postContentIssueBIN(issue.getImagesSource());

            // reading remote data
            JSONObject decodedServerAnswer;

            body = NetworkHelper.httpsPostRequest(restCall, restBody, restBin);

            // converting JSON answer
            decodedServerAnswer = new JSONObject(body);
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return "";
            }

            Log.e("SEMCA-Interface", decodedServerAnswer.toString());
            return decodedServerAnswer.optString("response");
        }
        catch (Exception e) { e.printStackTrace(); }
        return null;
    }


    /**
     * Login user with specific email/password credentials
     *
     * @param email User email
     * @param password User password
     * @return User instance
     */
    public static MyUser postLoginUser(String email, String password) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postLoginUserURL();
            String restBody = postLoginUserBODY(email, password);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            // On OK, the user object is mapped by parseUserObject.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jUser = decodedServerAnswer.getJSONObject("user");

                return SEMCAInterfaceSnippets.parseUserObject(jUser);
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                // A refused login still yields a MyUser built from the response code, so a refusal
                // (a non-null user) can be told apart from a failure (null).
                return new MyUser(decodedServerAnswer.optString("response"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Password recovery for the user with a given email
     *
     * @param email User email
     * @return Posting result / NULL = error
     */
    public static String postRecoveryPasswordUser(String email) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postRecoveryPasswordUserURL();
            String restBody = postRecoveryPasswordUserBODY(email);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                // Success gives "", a refusal gives the logged response text, and an exception
                // gives null.
                return "";
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return decodedServerAnswer.optString("response");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Check user with specific id/token credentials
     *
     * @param id User id
     * @param token User token
     * @return User instance
     */
    public static MyUser postLoginUser_Check(String id, String token) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postLoginUserURL();
            String restBody = postLoginUser_CheckBODY(id, token);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jUser = decodedServerAnswer.getJSONObject("user");

                return SEMCAInterfaceSnippets.parseUserObject(jUser);
            } else {
                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return new MyUser(decodedServerAnswer.optString("response"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Register user with specific data
     *
     * @param name User name
     * @param surname User surname
     * @param email User email
     * @param password User password
     * @param nickname User nickname
     * @param country User country
     * @return User instance
     */
    @Deprecated
    public static MyUser postRegisterUser(String name, String surname, String email, String password, String nickname, String country) {
        // Both privacy flags are sent as "0".
        return postRegisterUser(name, surname, email, password, nickname, country, false, false);
    }

    public static MyUser postRegisterUser(String name, String surname, String email, String password, String nickname, String country, boolean privacyMain, boolean privacyPref) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postRegisterUserURL();
            String restBody = postRegisterUserBODY(email, password, name, surname, nickname, country, privacyMain, privacyPref);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            // Same three outcomes as login: a parsed user, a MyUser carrying the response code, or
            // null.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jUser = decodedServerAnswer.getJSONObject("user");

                return SEMCAInterfaceSnippets.parseUserObject(jUser);
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return new MyUser(decodedServerAnswer.optString("response"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Update user with specific data
     *
     * @param user User instance
     * @param name User name
     * @param surname User surname
     * @param nickname User nickname
     * @param country User country
     * @return User instance
     */
    @Deprecated
    public static MyUser postUpdateUser(MyUser user, String name, String surname, String nickname, String country) {
        // Both privacy flags are sent as "0".
        return postUpdateUser(user, name, surname, nickname, country, false, false);
    }

    public static MyUser postUpdateUser(MyUser user, String name, String surname, String nickname, String country, boolean privacyMain, boolean privacyPref) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postUpdateUserURL();
            String restBody = postUpdateUserBODY(user, name, surname, nickname, country, privacyMain, privacyPref);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            // Same three outcomes as registration.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                JSONObject jUser = decodedServerAnswer.getJSONObject("user");

                return SEMCAInterfaceSnippets.parseUserObject(jUser);
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return new MyUser(decodedServerAnswer.optString("response"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Update user privacy
     *
     * @param user User instance
     * @param privacyMain Main privacy enabled
     * @param privacyPref Preference privacy enabled
     * @return true if this operation is ok
     */
    public static Boolean postPrivacyUser(MyUser user, boolean privacyMain, boolean privacyPref) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postPrivacyUserURL();
            String restBody = postPrivacyUserBODY(user, privacyMain, privacyPref);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            // Boolean is used for three outcomes: true for OK, false for a refused request
            // (logged), and null when the request or parsing throws.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return true;
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Change the password
     *
     * @param user User instance
     * @param newPassword New password
     * @return true if this operation is ok
     */
    public static Boolean postChangePasswordUser(MyUser user, String newPassword) {
        JSONObject decodedServerAnswer;

        try {
            //Parameters preparation
            // REST call
            String restCall = postPasswordChangeUserURL();
            String restBody = postPasswordChangeUserBODY(user, newPassword);

            String body = NetworkHelper.httpsPostRequest(restCall, restBody);
            decodedServerAnswer = new JSONObject(body);

            // Same three-way Boolean result as postPrivacyUser.
            if (decodedServerAnswer.optString("response", "").equals("OK")) {
                return true;
            } else {

                Log.e("SEMCA-Interface", decodedServerAnswer.toString());
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
