/*
 * Draws an elevation profile stretched to the whole measured area, with separate horizontal and
 * vertical scales. onMeasure takes both spec sizes as they are; onSizeChanged turns the min/max
 * indexes into pixel-per-unit ratios, rebuilds the filled path and snaps each marker onto a
 * profile point. onDraw reuses those ratios for the labelled grid, then draws the markers and the
 * user's position. onDraw draws nothing until onSizeChanged has built pth.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileViewSingle extends ProfileView {
	private double convRatioH, convRatioW;

	public ProfileViewSingle(Context context) {
		super(context);
	}

	public ProfileViewSingle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileViewSingle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		parentSize[0] = MeasureSpec.getSize(widthMeasureSpec);
		parentSize[1] = MeasureSpec.getSize(heightMeasureSpec);
		super.setMeasuredDimension(parentSize[0], parentSize[1]);
	}

	@Override
	protected int getBOXPadding() {
		return getBOTPadding()*2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (profileData!=null) {
			double yElevMax = profileData.get(mmIdxElev[1]).elevation;
			// The elevation span is floored at minYSpan. For example, with a minimum of 300 and a
			// maximum of 400 the span of 100 becomes 250, so gentle tracks do not fill the whole
			// height.
			if (ZERO_HEIGHT)
				yElevMax = Math.max(yElevMax, minYSpan);   //ensure a minimum visual span
			else
				yElevMax = Math.max(yElevMax-profileData.get(mmIdxElev[0]).elevation, minYSpan);   //ensure a minimum visual span

			// For example, with h=1000, bottom padding 50 and spacer 100, box padding is 100, so
			// (1000-150-100)/250 gives 3 px per metre.
			convRatioH=(h-(getHeightSpacer()+getBOTPadding()) - getBOXPadding())/yElevMax;

			double xDistMax = profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance;
			convRatioW=(w-(2*getLRPadding()))/xDistMax;

			topSpacer=h-getBOTPadding();

			initProfilePixelData(convRatioW, convRatioH, getLRPadding(), topSpacer);   //force a reload of drawing data

			List<MarkerPos> markersTmp = new ArrayList<>(markers);
			// Each marker takes the first profile point closer than 100 and is then dropped from
			// the copy, so it is placed only once. The scan stops early once every marker is
			// placed. Markers that never match keep their previous screenPos.
			for (int pidx = 0; pidx < profileData.size(); pidx++){
				if (markersTmp.size() <= 0)
					break;
				boolean found = false;
				for (int marker = 0; marker < markersTmp.size() && !found; marker++){
					if (profileData.get(pidx).gp.distanceTo(markersTmp.get(marker).gp)< 100) {
						markersTmp.get(marker).screenPos[0] = pixelDist[pidx];
						markersTmp.get(marker).screenPos[1] = pixelElev[pidx];
						markersTmp.remove(marker);
						found = true;
					}
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pth!= null){
			drawPath(canvas, pth);

			double yElevMax = profileData.get(mmIdxElev[1]).elevation;
			if (ZERO_HEIGHT)
				yElevMax = Math.max(yElevMax, minYSpan);   //ensure a minimum visual span
			else
				yElevMax = Math.max(yElevMax-profileData.get(mmIdxElev[0]).elevation, minYSpan);   //ensure a minimum visual span

			int divider = 10;
			// Grid steps are a tenth of the span, truncated; a 250 span gives 25 m steps. Lines
			// climb from the baseline until they pass the box padding.
			int inc = (int) (yElevMax/divider);
			int startingHeigth = (ZERO_HEIGHT ? parentSize[1]-getBOTPadding() : pixelElev[mmIdxElev[0]]);
			for (int i=0; startingHeigth-(convRatioH*(i*inc)) >= getBOXPadding() ; i++){
				drawHorizontalGridLine(canvas, (float) (startingHeigth-(i*inc*convRatioH)),
						roundAltim((ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation)+(i*inc))+" m", i);
			}

			double xDistMax = profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance;
			int incDivider = 10;
			// Distances are in metres and labelled in rounded km. For example, a span of 12345
			// gives steps of 1234.
			int incH = Math.max((int) (xDistMax/incDivider), 1);   //always 10 increments, at least 1 apart
			for (int j=0; getLRPadding()+(float)(convRatioW*j*incH) < pixelDist[pixelDist.length-1]; j++){
				drawVerticalGridLine(canvas, getLRPadding()+(float)(convRatioW*j*incH),
						roundDist(j*incH)+" km", j);
			}

			Collections.sort(markers, markerPosComparator);
			collList.clear();
			for (MarkerPos m : markers) {
				if (m.screenPos[0]!=-1)
					drawIcon(canvas, m);
			}

			// The location is requested only once; its callback calls invalidate, so a later draw
			// picks up currentUserLoc.
			runUpdateLocationIfNeeded();
			if (currentUserLoc!=null){
				calculateActualUserPosition(currentUserLoc);
				drawActualUserPosition(canvas);
			}
		}
	}
}
