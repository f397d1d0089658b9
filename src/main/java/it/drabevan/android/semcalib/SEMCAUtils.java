package it.drabevan.android.semcalib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.mapbox.maps.CoordinateBounds;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.releases.ReleaseLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.json.JSONObject;

public class SEMCAUtils {

	/** Items per Release Request Query */
	public static int RELEASE_PAGE_ITEMS = 10;

	/**
	 * Generic Image Loader
	 * @param ctx Context for Load
	 * @param imgURI Image URI
	 * @param anyAsset Is Image Part of Asset?
	 * @return Loaded Image (Synch) or Null
	 */
	public static Bitmap rawImageLoad(Context ctx, String imgURI, boolean anyAsset) {
		if (!anyAsset) {
			// loadImageSync blocks, so this branch must not run on the main thread. Asset images
			// come from cached bytes instead; null when nothing is cached.
			return ImageLoader.getInstance().loadImageSync(imgURI);
		} else {
			Bitmap b = null;
			byte[] assetRaw = SEMCACache.getFromCacheRaw(ctx, imgURI);
			if (assetRaw != null && assetRaw.length > 0) {
				b = BitmapFactory.decodeByteArray(assetRaw, 0, assetRaw.length);
			}
			return b;
		}
	}
	

	/**
	 * Generic Image Loader
	 * @param imgV Image View for Load
	 * @param imgURI Image URI
	 * @param anyAsset Is Image Part of Asset?
	 */
	public static void imageLoad(ImageView imgV, String imgURI, boolean anyAsset) {
		if (!anyAsset) {
			ImageLoader.getInstance().displayImage(imgURI, imgV);
		} else {
			// With assets stored in the DB the bytes are decoded directly. Otherwise the cache
			// supplies a URI for the image loader.
			if (SEMCACache.areAssetsInDB()) {
				byte[] assetRaw = SEMCACache.getFromCacheRaw(imgV.getContext(), imgURI);
				if (assetRaw != null && assetRaw.length > 0) {
					imgV.setImageBitmap(BitmapFactory.decodeByteArray(assetRaw, 0, assetRaw.length));
				}
			} else {
				ImageLoader.getInstance().displayImage(
						SEMCACache.getFromCacheRawURI(imgV.getContext(), imgURI),
						imgV
				);
			}
		}
	}
	

	/**
	 * Generic Image Loader With Animation
	 * @param imgV Image View for Load
	 * @param imgURI Image URI
	 * @param anyAsset Is Image Part of Asset?
	 * @param animrId Animation Resource ID
	 */
	public static void imageLoadAndAnimate(ImageView imgV, String imgURI, boolean anyAsset, int animrId) {
		if (!anyAsset) {
			ViewHelper.imageLoadAndAnimate(imgV, imgURI, animrId);
		} else {
			byte[] assetRaw = SEMCACache.getFromCacheRaw(imgV.getContext(), imgURI);
			ViewHelper.imageLoadAndAnimate(imgV, assetRaw, animrId);
		}
	}

	
	/**
	 * Canonical formatting of a Latitude-Longitude Bounding Box into API-Accepted Params
	 * @param llb Bounding Box
	 * @return String to be appended to Params for request
	 */
	public static String toParamsBBox(CoordinateBounds llb) {
		// Yields e.g. "&latNorth=45.1&latSouth=44.9&lonEast=9.3&lonWest=9.1". The leading "&"
		// means it is appended to an existing query.
		return	"&latNorth=" + llb.getNortheast().latitude() +
				"&latSouth=" + llb.getSouthwest().latitude() +
				"&lonEast="  + llb.getNortheast().longitude() +
				"&lonWest="  + llb.getSouthwest().longitude();
	}

	
	public static MyLatLng toLatLng(JSONObject gps) {
		if (gps != null) {
			try {
				// A missing altitude reads as NaN, which fails "> 0", so a 2D point is built.
				// Missing latitude or longitude gives null.
				return (gps.optDouble("altitude") > 0) ? new MyLatLng(
						gps.getDouble("latitude"),
						gps.getDouble("longitude"),
						gps.getDouble("altitude")
				) : new MyLatLng(
						gps.getDouble("latitude"),
						gps.getDouble("longitude")
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	public static String getTrackName(String name) {
		// Maps the literal text "null" to a real null.
		return ("null".equals(name)) ? null : name;
	}


	/**
	 * Converts a byte array (BLOB DB Load) to a String
	 * @param b Byte Array (BLOB DB Load)
	 * @return The output String
	 */
	public static String blobToString(byte[] b) {
		// Decodes with the platform default charset.
		return new String(b);
	}
	
	
	public static long getTimestamp() {
		// Seconds, not milliseconds.
		return System.currentTimeMillis() / 1000;
	}
	
	
	public static String formatElapsedTime(long elapsedSeconds) {
		// 3725 s gives "01:02:05". Hours do not wrap at a day, so 90000 s gives "25:00:00".
		return DurationFormatUtils.formatDuration(
				elapsedSeconds * 1000, "HH:mm:ss"
		);
	}
	
	
	/**
	 * Moves matching releases out of src, which is modified. Order follows idsRes, and only the
	 * first match per id is taken. Breaking right after remove keeps the loop from continuing over
	 * a changed list, which would throw ConcurrentModificationException.
	 */
	public static List<ReleaseLite> purgeReleases(List<ReleaseLite> src, Set<String> idsRes) {
		List<ReleaseLite> purged = new ArrayList<>();
		for (String id : idsRes) {
			for (ReleaseLite rel : src) {
				if (Objects.equals(rel.getIdRelease(), id)) {
					purged.add(rel);
					src.remove(rel);
					break;
				}
			}
		}
		return purged;
	}
	
	
	public static String formatDistance(double m) {
		// 850 gives "850 m", 2345 gives "2.3 km" and 12600 gives "13 km". 999.6 is below 1000 and
		// prints "1000 m". The decimal separator follows the default locale.
		if (m < 1000) {
			return String.format("%.0f m", m);
		} else if (m < 10000) {
			return String.format("%.1f km", m / 1000);
		} else {
			return String.format("%.0f km", m / 1000);
		}
	}
	
}
