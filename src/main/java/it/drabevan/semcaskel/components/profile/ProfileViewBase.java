package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.maps.CoordinateBounds;

import it.drabevan.android.midalib.helpers.LocationEngineHelpers;
import it.drabevan.android.midalib.mapbox.BBoxHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ProfileViewBase extends View {
	protected Path pth;

	protected int[] parentSize = {0,0};  //to be managed by the subclasses

	protected List<ProfilePoint> profileData;
	protected boolean ZERO_HEIGHT = false;   //when true, the baseline is elevation 0 instead of the minimum elevation
	protected int minYSpan = 250;  //a minimum span for high altitude

	protected int[] pixelDist = null;
	protected int[] pixelElev = null;
	protected int[] mmIdxDist = null;
	protected int[] mmIdxElev = null;

	protected Location currentUserLoc = null;
	protected boolean currentUserLocRequested = false;
	protected int currentUserIdx = -1;
	protected Map<CoordinateBounds, List<ProfilePoint>> userFinderStruct;

	public ProfileViewBase(Context context) {
		super(context);
	}

	public ProfileViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds cumulative distances from the track first, so the view only ever sees ProfilePoint
	 * data.
	 */
	public boolean setDataFromTrack(List<MyLatLng> track){
		return setDataFromProfile(extractProfileData(track));
	}

	/**
	 * profileData keeps the new list even when false is returned. False means an empty list or a
	 * point with elevation -999, and then no layout is requested.
	 */
	protected boolean setDataFromProfile(List<ProfilePoint> data){
		profileData = data;
		initSupportState();
		if (mmIdxElev[0] == mmIdxElev[1] && mmIdxElev[0] == -1)
			return false;
		else {
			initUserPosition();
			requestLayout();
			return true;
		}
	}

	/**
	 * Finds the indexes of min/max distance and min/max elevation. Any elevation of -999 resets
	 * all four to -1, so one missing height rejects the whole profile. On ties the first index
	 * wins, because the comparisons are strict.
	 */
	protected void initSupportState(){
		mmIdxDist = new int[] {-1, -1};
		mmIdxElev = new int[] {-1, -1};
		for (int i=0; i<profileData.size(); i++){
			if (profileData.get(i).elevation == -999){
				mmIdxDist = new int[] {-1, -1};
				mmIdxElev = new int[] {-1, -1};
				return;
			}
			if (mmIdxDist[0] == -1 || profileData.get(i).distance < profileData.get(mmIdxDist[0]).distance)
				mmIdxDist[0] = i;
			if (mmIdxDist[1] == -1 || profileData.get(i).distance > profileData.get(mmIdxDist[1]).distance)
				mmIdxDist[1] = i;
			if (mmIdxElev[0] == -1 || profileData.get(i).elevation < profileData.get(mmIdxElev[0]).elevation)
				mmIdxElev[0] = i;
			if (mmIdxElev[1] == -1 || profileData.get(i).elevation > profileData.get(mmIdxElev[1]).elevation)
				mmIdxElev[1] = i;
		}
	}

	protected void initProfilePixelData(double ratio, int lr_pad, int height) {
		initProfilePixelData(ratio, ratio, lr_pad, height);
	}

	/**
	 * Needs at least one point, since the closing segment reads pixelDist[dim-1]. Example: ratioH
	 * 0.5, elevation 1200, minimum 1000, height 400 gives y = 400 - 100 = 300.
	 */
	protected void initProfilePixelData(double ratioW, double ratioH, int lr_pad, int height) {  //assumes profileData not null
		int dim = profileData.size();
		pixelDist = new int[dim];
		pixelElev = new int[dim];
		pth = new Path();
		for (int i=0; i<dim; i++){
			pixelDist[i]=(int) (profileData.get(i).distance*ratioW) +lr_pad;
			pixelElev[i]=height-(int) ((profileData.get(i).elevation-(ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation))*ratioH);
			if (i==0){
				// The outline starts and ends one pixel below the baseline, so the filled area
				// closes under the lowest point.
				pth.moveTo(pixelDist[i], height+1);
			}
			pth.lineTo(pixelDist[i], pixelElev[i]);
		}
		pth.lineTo(pixelDist[dim-1], height+1);
		pth.close();
	}

	/**
	 * Example: 1234.6 becomes 1235, then 1230. A negative value goes toward zero, because % keeps
	 * the sign: -37 gives -30.
	 */
	protected static int roundAltim(double x){  //rounds the height value to lower tens
		x=(float) Math.rint(x);  //round-half-to-even
		double y = x % 10;
		return (int) (x-y);
	}

	/**
	 * Example: 1499 m gives 1 and 1500 m gives 2 (half rounds up).
	 */
	protected static int roundDist(double x){  //converts the distance from meters to rounded kilometers
		return (int) Math.round(x/1000);
	}

	//initializes data structures used for finding the actual user position, from GPS Coordinates, inside the profile
	protected void initUserPosition() {
		if (profileData!=null) {
			userFinderStruct = new HashMap<>();
			List<ProfilePoint> subset = new ArrayList<>();
			// Windows of 50 consecutive points, each keyed by its own bounding box. For example,
			// 120 points give windows of 50, 50 and 20.
			for (int idx = 0; idx < profileData.size(); idx++) {  //use a subset of the points to segment the profile area with geographic subsets
				subset.add(profileData.get(idx));
				if (subset.size() == 50) {
					userFinderStruct.put(forgeWindowBounds(subset), subset);
					subset = new ArrayList<>();
				}
			}
			if (!subset.isEmpty())
				userFinderStruct.put(forgeWindowBounds(subset), subset);  //the remnant
		} else {
			userFinderStruct = null;
		}
	}

	private CoordinateBounds forgeWindowBounds(List<ProfilePoint> subset) {
		List<MyLatLng> subGpList = new ArrayList<>();
		for (ProfilePoint p : subset)
			subGpList.add(p.gp);
		return BBoxHelper.forgeBBoxMy(subGpList);
	}

	//When the User position changes, this method looks for the "currentUserIdx" the closer point in the profile
	@MainThread
	protected void calculateActualUserPosition(@NonNull Location userPos){
		if (userFinderStruct!=null) {
			MyLatLng userLoc = new MyLatLng(userPos);
			List<ProfilePoint> candidates = calculatePointCandidatesForPosition(userLoc);
			ProfilePoint nearest = findNearestPoint(candidates, userLoc);
			if (nearest != null)
				currentUserIdx = profileData.indexOf(nearest);
			else
				currentUserIdx = -1;
		} else {
			currentUserIdx = -1;
		}
	}

	//get ProfilePoints belonging to windows having bounds containing the user location, or an empty list if none
	@NonNull
	private List<ProfilePoint> calculatePointCandidatesForPosition(MyLatLng userLoc) {
		// Windows can overlap, so a point may be a candidate from more than one window.
		List<ProfilePoint> listOut = new ArrayList<>();
		for (Map.Entry<CoordinateBounds, List<ProfilePoint>> entry : userFinderStruct.entrySet()) {
			if (entry.getKey().contains(userLoc.getPoint(), true)) {
				listOut.addAll(entry.getValue());
			}
		}
		return listOut;
	}

	//out of a set of candidate points, looks for the nearest point to the user and returns it, or null if no candidates
	@Nullable
	private ProfilePoint findNearestPoint(List<ProfilePoint> candidates, MyLatLng userLoc) {
		ProfilePoint winner = null;
		double distWinner = -1;
		for (ProfilePoint candidate : candidates){
			if (winner == null){
				winner = candidate;
				distWinner = userLoc.distanceTo(candidate.gp);
			} else if (userLoc.distanceTo(candidate.gp) < distWinner){
				winner = candidate;
				distWinner = userLoc.distanceTo(candidate.gp);
			}
		}
		return winner;
	}

	/**
	 * Nothing here clears the flag, so a view asks for a location at most once, however often it
	 * draws.
	 */
	protected synchronized void runUpdateLocationIfNeeded(){
		if (!currentUserLocRequested){
			currentUserLocRequested = true;
			LocationEngineHelpers.getLastLocationAsync(getContext(), loc -> {
				// A redraw is scheduled in both branches, so a null result also removes the marker
				// on the next frame.
				if (loc!=null) {
					currentUserLoc = loc;
					invalidate(); //schedule a redraw
				} else {
					currentUserLoc = null;
					invalidate(); //schedule a redraw
				}
			});
		}
	}

	public static class ProfilePoint {
		final double distance;
		final double elevation;
		final MyLatLng gp;

		ProfilePoint(MyLatLng gp, double distance){
			this.distance = distance;
			// Elevation is read once, when the point is built.
			this.elevation = gp.getElevation();
			this.gp = gp;
		}
	}

	@NonNull
	public static List<ProfilePoint> extractProfileData(@NonNull List<MyLatLng> track) {
		List<ProfilePoint> dataOut = new ArrayList<>();
		double cdist = 0;
		MyLatLng lastGp = null;
		for (int i=0; i < track.size(); i++){
			if (lastGp!=null) {
				Double d = lastGp.distanceTo(track.get(i));
				// A NaN segment adds nothing. Example: segments 100, NaN, 50 give 0, 100, 100,
				// 150. The first point is always 0.
				if (!d.isNaN())
					cdist=cdist+d;
			}
			dataOut.add(new ProfilePoint(track.get(i),cdist));
			lastGp = track.get(i);
		}
		return dataOut;
	}
}
