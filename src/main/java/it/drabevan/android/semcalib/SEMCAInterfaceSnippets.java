/*
 * Static helpers that turn server JSON into model objects (release page lists, reviews, issues,
 * suggestions, infographics, content categories and a user) and copy address, contact, asset,
 * route length and release type fields onto objects that already exist. Icon, image and asset
 * names become full URLs through SEMCAInterface, and every image list goes through toImageArray.
 * Each list parser returns null for a null array and parses each element in its own try, so a bad
 * entry is logged and skipped while the rest of the list is still built. No state is kept between
 * calls.
 */
package it.drabevan.android.semcalib;

import android.content.Context;

import it.drabevan.android.semcalib.model.MyUser;
import it.drabevan.android.semcalib.model.contents.ContentCategory;
import it.drabevan.android.semcalib.model.contents.ContentInfographic;
import it.drabevan.android.semcalib.model.contents.Point;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.extras.ContentReview;
import it.drabevan.android.semcalib.model.extras.ContentSuggestion;
import it.drabevan.android.semcalib.model.extras.IssueCategory;
import it.drabevan.android.semcalib.model.extras.ReleaseReview;
import it.drabevan.android.semcalib.model.releases.Release;
import it.drabevan.android.semcalib.model.releases.ReleasePageLite;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SEMCAInterfaceSnippets {
	
	

	//
	// UTILS
	//
	
	public static void setReleaseType(Release res, JSONObject json) {
		// With no JSON the release falls back to type "standard" with no price and no SKU.
		if (json == null) {
			res.setRelType("standard", null, null);
		} else {
			JSONObject skus = json.optJSONObject("iap_skus");
			// Missing type or price arrive as "", but the SKU stays null when iap_skus is absent
			// or its playstore_sku is missing or JSON null.
			res.setRelType(
					json.optString("type"),
					json.optString("price"),
					(skus == null || skus.isNull("playstore_sku")) ? null : skus.optString("playstore_sku")
			);
		}
	}

	
	public static List<ReleasePageLite> parseInReleases(String contentType, JSONArray json) {
		if (json == null) return null;
		List<ReleasePageLite> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
                JSONObject idPageObj = json.getJSONObject(i);
				// getString throws when idRelease, idPage or title is missing, so such entries are
				// dropped; every entry gets the same contentType.
				res.add(new ReleasePageLite(
						idPageObj.getString("idRelease"),
						idPageObj.getString("idPage"),
						contentType,
						idPageObj.getString("title")
						));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	public static ContentCategory parseContentCategory(JSONArray json,
                                                String contentBase,
                                                Context context,
                                                boolean loadIcon,
                                                boolean loadMarker,
                                                boolean loadARMarker
) {
		// Only the first element is used; a null or empty array yields null.
		if (json != null && json.length()>0) {
		    return parseContentCategory(
		    		json.optJSONObject(0),
		    		contentBase,
		    		context,
		    		loadIcon, loadMarker, loadARMarker
		    );
		}
		return null;
	}
	
	public static ContentCategory parseContentCategory(JSONObject json,
	                                            String contentBase,
	                                            Context context,
	                                            boolean loadIcon,
	                                            boolean loadMarker,
	                                            boolean loadARMarker
) {
		if (json != null) {
			// json must carry an icon object, since its standard, map_marker and ar names are read
			// from it without a null check before going through getIconURL.
			ContentCategory cat = new ContentCategory(
					json.optString("slug"),
				    contentBase,
				    json.optString("label"),
					SEMCAInterface.getIconURL(json.optJSONObject("icon").optString("standard")),
					SEMCAInterface.getIconURL(json.optJSONObject("icon").optString("map_marker")),
					SEMCAInterface.getIconURL(json.optJSONObject("icon").optString("ar"))
			);
			// context is only touched when a load flag is set, so it may be null when all three
			// flags are false.
			if (loadIcon) cat.loadIcon(context.getResources());
			if (loadMarker) cat.loadMarker(context.getResources());
			if (loadARMarker) cat.loadARMarker(context.getResources());
			return cat;
		}
		return null;
	}
	
	public static ContentCategory parseContentCategorySimple(JSONArray json, String contentBase, Context ctx, boolean loadIcon) {
		if (json != null && json.length()>0) {
		    return parseContentCategorySimple(json.optJSONObject(0), contentBase, ctx, loadIcon);
		}
		return null;
	}
	
	/**
	 * Here icon is a plain string, and the marker and AR URLs stay null.
	 */
	public static ContentCategory parseContentCategorySimple(JSONObject json, String contentBase, Context ctx, boolean loadIcon) {
		if (json != null) {
			ContentCategory cat = new ContentCategory(
					json.optString("slug"),
				    contentBase,
				    json.optString("label"),
					SEMCAInterface.getIconURL(json.optString("icon")),
					null, null
			);
			if (loadIcon)  cat.loadIcon(ctx.getResources());
			return cat;
		}
		return null;
	}
	
	public static List<ContentReview> parseContentReviews(String idContent, JSONArray json) {
		if (json == null) return null;
		List<ContentReview> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
                JSONObject jRev = json.getJSONObject(i);
                // score is narrowed to short, missing text fields become "" and numbers 0, and
                // images is null when the array is absent.
                res.add(new ContentReview(
                        idContent,
                        jRev.optString("user"),
                        jRev.optString("review"),
                        (short) jRev.optInt("score"),
                        jRev.optInt("ts"),
                        toImageArray(jRev.optJSONArray("images"))
                ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static List<ReleaseReview> parseReleaseReviews(String idRelease, JSONArray json) {
		if (json == null) return null;
		List<ReleaseReview> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
				JSONObject jRev = json.getJSONObject(i);
				// Same shape as content reviews, but without images.
				res.add(new ReleaseReview(
						idRelease,
						jRev.optString("user"),
						jRev.optString("review"),
						(short) jRev.optInt("score"),
						jRev.optInt("ts")
				));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	public static List<ContentIssue> parseIssues(String idContent, JSONArray json) {
		if (json == null) return null;
		List<ContentIssue> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
                JSONObject jIss = json.getJSONObject(i);
                // extractIcon yields null when the icon object or its key is missing, so
                // getIconURL receives null rather than ""; a missing gps object gives a null
                // position.
                res.add(new ContentIssue(
                        new IssueCategory(
                              jIss.optString("slug"),
                              jIss.optString("label"),
                              SEMCAInterface.getIconURL(extractIcon(jIss.optJSONObject("icon"), "standard")),
                              SEMCAInterface.getIconURL(extractIcon(jIss.optJSONObject("icon"), "map_marker")),
                              SEMCAInterface.getIconURL(extractIcon(jIss.optJSONObject("icon"), "ar"))
                        ),
                        idContent,
                        jIss.optString("issue"),
                        jIss.optLong("ts"),
                        SEMCAUtils.toLatLng(jIss.optJSONObject("gps")),
                        toImageArray(jIss.optJSONArray("images"))
                ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static List<ContentSuggestion> parseSuggestions(JSONArray json) {
		if (json == null) return null;
		List<ContentSuggestion> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
				JSONObject obj = json.getJSONObject(i);
                // A missing category makes jCat null, and the resulting exception drops only this
                // suggestion through the catch below; the content base is always "service".
                final JSONObject jCat = obj.optJSONObject("category");
                res.add(new ContentSuggestion(
                        new ContentCategory(
                                jCat.optString("slug"),
                                "service",
                                jCat.optString("label"),
                                SEMCAInterface.getIconURL(extractIcon(jCat.optJSONObject("icon"), "standard")),
                                SEMCAInterface.getIconURL(extractIcon(jCat.optJSONObject("icon"), "map_marker")),
                                SEMCAInterface.getIconURL(extractIcon(jCat.optJSONObject("icon"), "ar"))
                        ),
                        obj.optString("title"),
                        obj.optString("text"),
                        obj.optLong("ts"),
                        SEMCAUtils.toLatLng(obj.optJSONObject("gps")),
                        toImageArray(obj.optJSONArray("images"))
                ));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static List<ContentInfographic> parseInfographics(JSONArray json) {
		if (json == null) return null;
		List<ContentInfographic> res = new ArrayList<>();
		for (int i=0; i<json.length(); i++) {
			try {
				JSONObject info = json.getJSONObject(i);
				// Missing texts become "", and the icon name goes through getIconURL.
				res.add(new ContentInfographic(
						info.optString("textTop"),
						info.optString("textBottom"),
						SEMCAInterface.getIconURL(info.optString("icon"))
				));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}
	
	
	public static void setRouteLiteMeta(RouteLite res, JSONObject json) {
		if (json != null) {
			// length stays null when missing or JSON null, instead of the "" optString would give.
			res.setMeta(json.isNull("length") ? null : json.optString("length"));
		}
	}
	
	public static MyUser parseUserObject(JSONObject root) {
		if (root == null) return null;
		try {
			// id, token, firstname, lastname and email are required, so one missing field makes
			// the whole user null; privacyCheck defaults to true.
			return new MyUser(
					root.getString("id"),
					root.getString("token"),
					root.getString("firstname"),
					root.getString("lastname"),
					root.getString("email"),
					root.optString("nick"),
					root.optString("profile"),
					root.optBoolean("privacyCheck", true)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void setAddress(Point res, JSONObject json) {
		if (json != null) {
			// Missing fields become "".
			res.setAddress(json.optString("address"), json.optString("city"), json.optString("district"));
		}
	}

	public static void setContacts(Point res, JSONObject json) {
		if (json != null) {
			// Missing fields become "".
			res.setContacts(json.optString("phone"), json.optString("mail"), json.optString("web"));
		}
	}
	
	public static void setAssets(Point res, JSONObject json) {
		if (json != null) {
			String audioURL = null;
			String visitURL = null;
			// The "video" key feeds the visit URL, and empty or missing names leave a URL null
			// instead of passing "" to getAssetURL.
			String audio = json.optString("audio");
			String visit = json.optString("video");
			if (StringUtils.isNotEmpty(audio)) audioURL = SEMCAInterface.getAssetURL(audio);
			if (StringUtils.isNotEmpty(visit)) visitURL = SEMCAInterface.getAssetURL(visit);
			res.setAssets(audioURL, visitURL);
		}
	}
	
	public static String extractIcon(JSONObject cat, String iconType) {
		if (cat != null) {
			// The two-argument optString returns null for a missing key, where the one-argument
			// form would return "".
			return cat.optString(iconType, null);
		}
		return null;
	}
	
	public static String[] toImageArray(JSONArray images) {
		if (images != null) {
			List<String> imgs = new ArrayList<>();
			for (int j=0; j<images.length(); j++) {
				try {
					// Entries whose URL comes back null are skipped, so the array can be shorter
					// than the input, for example three names with one unresolved give two URLs.
					if (SEMCAInterface.getImageURL(images.getString(j))!=null)
						imgs.add(SEMCAInterface.getImageURL(images.getString(j)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// A null input returns null, while an empty array returns an empty array.
			return imgs.toArray(new String[0]);
		} else return null;
	}

	public static String toFirstImage(JSONArray images) {
		if (images != null && images.length() > 0) {
			try {
				// Only the first image is converted, and a failure is logged and gives null.
				return SEMCAInterface.getImageURL(images.getString(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

    /**
     * jsonStrings must be non-null; each element is kept in order as its optString value.
     */
    public static String[] toStringArray(JSONArray jsonStrings) {
		List<String> tmp = new ArrayList<>();
		for (int j=0; j<jsonStrings.length(); j++) tmp.add(jsonStrings.optString(j));
		return tmp.toArray(new String[0]);
    }

}
