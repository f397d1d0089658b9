/*
 * Base for compact profile views that paint a white background, a header with the min/max
 * elevation, a footer with the total distance, the filled path, an unlabelled grid and a dot at
 * the user's nearest profile point. AppConfig.FEAT_SINGLEPAGE_PROFILE selects the layout. When it
 * is off, the height is derived from the width so that both axes share one scale. When it is on,
 * the height is fixed at the minimum and each axis gets its own scale, with the elevation span
 * floored at minYSpan. Every constructor calls init so the Paints exist before measuring or
 * drawing.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;

import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public abstract class ProfileViewSmall extends ProfileViewBase {
	protected Paint pPath;
	protected Paint pLabel;
	protected Paint pActLoc;
	protected Paint pLine;
	/**
	 * Converted to pixels in onMeasure and used as the floor for the measured height.
	 */
	protected int MIN_HEIGHT_DP = 75;
	private double convRatioH, convRatioW;

	public ProfileViewSmall(Context context) {
		super(context);
		init();
	}

	public ProfileViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfileViewSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		pPath = new Paint();
		pPath.setStyle(Paint.Style.FILL_AND_STROKE);
		pPath.setAntiAlias(true);
		pPath.setStrokeWidth(5);
		pPath.setStrokeCap(Paint.Cap.ROUND);
		pPath.setStrokeJoin(Paint.Join.ROUND);

		pActLoc = new Paint(pPath);

		pLine = new Paint();
		pLine.setAntiAlias(true);
		pLine.setStyle(Paint.Style.STROKE);
		pLine.setStrokeWidth(1);

		pLabel = new Paint();
		pLabel.setAntiAlias(true);
		pLabel.setTextAlign(Paint.Align.CENTER);
		pLabel.setStyle(Paint.Style.FILL);
		pLabel.setShadowLayer(10, 0, 0, Color.WHITE);
		pLabel.setTextSize(getResources().getDimension(R.dimen.aprof_altim_label_font));
		pLabel.setTypeface(AppConfig.STD_FONT);
	}

	protected int getHalfWidth(Canvas canvas){
		return canvas.getWidth() / 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		parentSize[0] = MeasureSpec.getSize(widthMeasureSpec);
		parentSize[1] = MeasureSpec.getSize(heightMeasureSpec);
		int dim = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				MIN_HEIGHT_DP, getResources().getDisplayMetrics());
		if (profileData!=null) {
			if (!AppConfig.FEAT_SINGLEPAGE_PROFILE) {
					// Same-scale mode: for example, a width of 1000 px over a 10000 m span gives
					// 0.1 px/m, so a 500 m climb needs 50 px plus header and footer.
					double convRatioW=parentSize[0]/(profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance);
					double yElevMax = profileData.get(mmIdxElev[1]).elevation - (ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation);
					parentSize[1]=(int) (yElevMax*convRatioW) + getHeaderSpace() + getFooterSpace();
				} else {
					parentSize[1] = dim;
				}
		}
		// The max keeps the height at least MIN_HEIGHT_DP, also when profileData is still null.
		super.setMeasuredDimension(parentSize[0], Math.max(parentSize[1],dim));
	}

	protected int getHeaderSpace(){
		// Header and footer each reserve two text heights, so they are equal.
		return (int) (pLabel.getTextSize() * 2);
	}

	protected int getFooterSpace(){
		return (int) (pLabel.getTextSize() * 2);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (profileData!=null) {
			if (!AppConfig.FEAT_SINGLEPAGE_PROFILE) {
				// One ratio serves both axes, passed through the single-ratio overload with no
				// side padding. The span is not floored here, so a flat track is drawn thin. The
				// baseline sits getHeaderSpace() above the bottom, which matches the footer.
				double convRatioXY = w/(profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance);
				convRatioW=convRatioXY;
				convRatioH=convRatioXY;

				initProfilePixelData(convRatioXY, 0, h - getHeaderSpace());   //force a reload of drawing data
			} else {
				double yElevMax = profileData.get(mmIdxElev[1]).elevation;
				if (ZERO_HEIGHT)
					yElevMax = Math.max(yElevMax, minYSpan);   //ensure a minimum visual span
				else
					yElevMax = Math.max(yElevMax-profileData.get(mmIdxElev[0]).elevation, minYSpan);   //ensure a minimum visual span

				// The vertical ratio fits the floored span between the header and the footer.
				convRatioH=(h-(getHeaderSpace()+getFooterSpace()))/yElevMax;

				convRatioW=w/(profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance);

				initProfilePixelData(convRatioW, convRatioH, 0, h - getHeaderSpace());   //force a reload of drawing data
			}
		}
	}

	//assume profileData not null
	@Override
	protected void onDraw(Canvas canvas) {
		// The background goes first because every later layer paints over it.
		drawBackground(canvas);
		drawFooter(canvas);
		drawHeader(canvas);

		if (pth!= null){
			drawPath(canvas, pth);
		}

		drawGrid(canvas);

		runUpdateLocationIfNeeded();
		if (currentUserLoc!=null){
			calculateActualUserPosition(currentUserLoc);
			// currentUserIdx is -1 when no window's bounds contain the user, so no dot is drawn.
			if (currentUserIdx!=-1)
				drawUserMarker(canvas);
		}
	}

	protected void drawUserMarker(Canvas canvas) {  //circle at the current user index position
		// The dot, of 10 px radius, is shifted by half the path stroke so that it sits on the
		// drawn line.
		canvas.drawCircle(
				pixelDist[currentUserIdx] + (pActLoc.getStrokeWidth() / 2),
				pixelElev[currentUserIdx], 10, pActLoc);
	}

	protected void drawBackground(Canvas canvas){
		canvas.drawColor(Color.WHITE);
	}

	protected void drawFooter(Canvas canvas){
		// The last point carries the cumulative track distance, shown in km.
		canvas.drawText(getContext().getString(R.string.profile_distance, profileData.get(profileData.size() - 1).distance / 1000),
				getHalfWidth(canvas), getHeight() - (pLabel.getTextSize() / 2), pLabel);
	}

	protected void drawHeader(Canvas canvas){
		canvas.drawText(getContext().getString(R.string.profile_maxmin, profileData.get(mmIdxElev[0]).elevation, profileData.get(mmIdxElev[1]).elevation),
				getHalfWidth(canvas), pLabel.getTextSize(), pLabel);
	}

	protected void drawPath(Canvas canvas, Path pth){
		canvas.drawPath(pth, pPath);
	}

	protected void drawGrid(Canvas canvas){
		double yElevMax = profileData.get(mmIdxElev[1]).elevation;
		if (ZERO_HEIGHT)
			yElevMax = Math.max(yElevMax, minYSpan);   //ensure a minimum visual span
		else
			yElevMax = Math.max(yElevMax-profileData.get(mmIdxElev[0]).elevation, minYSpan);   //ensure a minimum visual span
		int divider = 10;
		int inc = (int) (yElevMax/divider);
		// The baseline is the bottom above the footer under ZERO_HEIGHT; otherwise it is the pixel
		// row of the lowest point.
		int startingHeigth = ZERO_HEIGHT ? parentSize[1]-getFooterSpace() : pixelElev[mmIdxElev[0]];
		for (int i=0; startingHeigth-(convRatioH*(i*inc)) >= getHeaderSpace() ; i++){
			drawHorizontalGridLine(canvas, (float) (startingHeigth-(i*inc*convRatioH)));
		}

		double xDistMax = profileData.get(mmIdxDist[1]).distance-profileData.get(mmIdxDist[0]).distance;
		int incDivider = 10;
		int incH = Math.max((int) (xDistMax/incDivider), 1);   //always 10 increments, at least 1 apart
		// Vertical lines start at x=0 and stop at the last point's x.
		for (int j=0; (float) (convRatioW*j*incH) < pixelDist[pixelDist.length-1]; j++){
			drawVerticalGridLine(canvas, (float) (convRatioW*j*incH));
		}
	}

	protected void drawHorizontalGridLine(Canvas canvas, float y){
		// Horizontal lines run from the left edge to the farthest point.
		canvas.drawLine(0, y, pixelDist[mmIdxDist[1]], y, pLine);
	}

	protected void drawVerticalGridLine(Canvas canvas, float x){
		// Vertical lines span only the band between the header and the footer.
		canvas.drawLine(x, getHeaderSpace(), x, canvas.getHeight() - getFooterSpace(), pLine);
	}
}
