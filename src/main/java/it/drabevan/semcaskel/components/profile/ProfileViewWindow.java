/*
 * Draws a side-scrolling window of an elevation profile that keeps the user's current point at the
 * horizontal centre. onSizeChanged turns the view height, minus a footer band, into
 * pixels-per-metre ratios and passes them to the base class to build the pixel arrays. onDraw then
 * fills the part of the profile that lies within half a view width on each side of the user index,
 * and draws grid lines, a two-line footer, an optional scale bar and a marker on top.
 * setUserLocation updates the user index through the base class and requests a redraw. When that
 * index is -1, onDraw shows a centred "not on track" message instead of the profile.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;

import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

public abstract class ProfileViewWindow extends ProfileViewBase{

    /**
     * Static, so every instance shares it; onSizeChanged overwrites it with the latest view width.
     */
    protected static int WINDOW_RANGE = 1;

    /**
     * When this stays false, pthScale is never built and drawScale is never called. A subclass
     * must set it before the size pass for the scale bar to appear.
     */
    protected boolean SHOW_SCALE = false;

    protected Paint pLine, pScale, pLabel, pPath, pActLoc;

    protected Path pthScale;

    /**
     * Vertical pixels per metre of elevation, set in onSizeChanged and read by drawGrid.
     */
    private double convRatioH;

    /**
     * Horizontal pixels per metre of distance, read by drawGrid and drawScale. Outside single-page
     * mode it equals convRatioH.
     */
    private double convRatioW;

    public ProfileViewWindow(Context context) {
        super(context);
        init();
    }

    public ProfileViewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProfileViewWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected int getLRPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_nav_lat_padd);
    }

    protected void init() {
        pPath = new Paint();
        pPath.setStyle(Paint.Style.FILL_AND_STROKE);
        pPath.setAntiAlias(true);
        pPath.setStrokeWidth(5);
        pPath.setStrokeCap(Paint.Cap.ROUND);
        pPath.setStrokeJoin(Paint.Join.ROUND);


        // Copies pPath's fill style, round caps and joins, then halves the opacity (128 of 255)
        // for the position marker.
        pActLoc = new Paint(pPath);
        pActLoc.setAlpha(128);
        pActLoc.setStrokeWidth(5);


        pLine = new Paint();
        pLine.setAntiAlias(true);
        pLine.setStyle(Paint.Style.STROKE);
        pLine.setStrokeWidth(1);

        pScale = new Paint();
        pScale.setAntiAlias(true);
        pScale.setStyle(Paint.Style.STROKE);
        pScale.setStrokeWidth(3);
        pScale.setColor(Color.BLACK);

        pLabel = new Paint();
        pLabel.setAntiAlias(true);
        pLabel.setTextAlign(Paint.Align.CENTER);
        pLabel.setStyle(Paint.Style.FILL);
        // A white halo behind the labels keeps them readable where they cross grid lines and the
        // filled profile.
        pLabel.setShadowLayer(10.0f, 0, 0, Color.WHITE);
        pLabel.setTextSize(getResources().getDimension(R.dimen.aprof_nav_label_size));
        pLabel.setTypeface(AppConfig.STD_FONT);
    }

    public void setUserLocation(Location location) {
        calculateActualUserPosition(location);
        invalidate();
    }

    protected int getFooterSpace()  {

        // The footer holds three text heights. For example, a 20 px label size gives a 60 px band
        // below the profile for the two footer lines plus spacing.
        return (int) (pLabel.getTextSize() * 3);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Without profile data the ratios stay 0 and no pixel arrays are built, so onDraw stops
        // early while pth is null.
        if(profileData != null) {
            WINDOW_RANGE = w;
            if(!AppConfig.FEAT_SINGLEPAGE_PROFILE) {
                // Both axes use the same ratio. For example, h = 400, footer = 60 and an elevation
                // span of 170 m give 2.0 px/m. Because getElevationSpan is floored at minYSpan, a
                // flat track does not get an extreme ratio.
                convRatioW = (h-getFooterSpace())/getElevationSpan();
                convRatioH = convRatioW;
                initProfilePixelData(convRatioW, getLRPadding(), h - getFooterSpace());
            } else {
                // Single-page mode stretches the axes independently: the raw elevation span fills
                // the height, and the whole length fits the width. For example, w = 1000 and a
                // 5000 m length give 0.2 px/m horizontally.
                convRatioH = (h-getFooterSpace())/getElevationSpanRaw();
                convRatioW = w/getLengthSpan();

                initProfilePixelData(convRatioW, convRatioH, getLRPadding(), h - getFooterSpace());
            }
            if(SHOW_SCALE) {
                // The bar is one distance base unit long in pixels. For example, a 12000 m length
                // picks 500 m, which at 0.2 px/m gives 100 px.
                int scaleLength = (int) (convRatioW * getDistanceBaseScale((int) getLengthSpan()));
                // pScale never gets a text size in init, so the tick height uses Paint's default
                // text size.
                int scalePixel = (int) (pScale.getTextSize());
                int x = w - getLRPadding();
                int y = (int) (h-getFooterSpace()+pScale.getTextSize() * 2);
                // Builds an open bracket that starts at the right padding edge, drops by
                // scalePixel, runs left for scaleLength and rises again.
                pthScale = new Path();
                pthScale.moveTo(x, y);
                pthScale.lineTo(x, y + scalePixel);
                pthScale.lineTo(x - scaleLength, y + scalePixel);
                pthScale.lineTo(x - scaleLength, y);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        // pth is only non-null once the base class holds pixel data, so nothing but the background
        // is drawn before then.
        if(pth == null)
            return;
        if(currentUserIdx != -1) {

            // Order matters: the filled profile goes first, then the grid and text over it, and
            // the marker last so it stays on top.
            Path path = generateSubPath(canvas, currentUserIdx);
            drawPath(canvas, path);
            drawGrid(canvas);
            drawFooter(canvas, currentUserIdx);
            if(SHOW_SCALE)
                drawScale(canvas);
            drawUserMarker(canvas, getHalfWidth(canvas), currentUserIdx);

        } else
            canvas.drawText(getContext().getString(R.string.navi_alert_notontrack), getHalfWidth(canvas), getHalfHeight(canvas), pLabel);
    }

    protected void drawFooter(Canvas canvas, int userIdx) {
        // The first baseline sits 1.5 text heights below the profile base, and the second one text
        // height further down.
        int y = (int) (getHeight() - getFooterSpace()+pLabel.getTextSize() * 3/2);
        Double dM = profileData.get(userIdx).distance;
        Double dK = profileData.get(profileData.size() - 1).distance;
        Double eL = profileData.get(userIdx).elevation;
        // Current distance and total distance are formatted in km, plus the elevation. The
        // formatted resource must contain " - " so that label[1] exists.
        String[] label = getContext().getString(R.string.navi_profile_footer, dM/1000, dK/1000, eL).split(" - ");
        canvas.drawText(label[0],getHalfWidth(canvas), y,  pLabel);
        canvas.drawText(label[1],getHalfWidth(canvas), y+pLabel.getTextSize(),  pLabel);
    }

    protected void drawScale(Canvas canvas) {
        if(pthScale != null) {
            canvas.drawPath(pthScale, pScale);
            int baseScale = getDistanceBaseScale((int) getLengthSpan());
            int y = (int) (canvas.getHeight() - getFooterSpace() +pScale.getTextSize() * 2);
            // Centres the distance text under the bar: right padding edge minus half the bar's
            // pixel length, one text line below the bar.
            canvas.drawText(SEMCAUtils.formatDistance(baseScale), canvas.getWidth() - getLRPadding()-(float) convRatioW * baseScale / 2, y+pScale.getTextSize() + pLabel.getTextSize(), pLabel);
        }
    }


    /**
     * Builds a closed polygon. It walks forward from the user point with x shifted so the user's
     * distance maps to half the width, down to the baseline, back to centre, then left along the
     * baseline and up the profile behind the user. For example, with a 400 px half width and the
     * user at pixelDist 1000, forward points run up to and including the first one beyond 1400.
     */
    private Path generateSubPath(Canvas canvas, int userRealtimePos) {
        Path p = new Path();

        p.moveTo(getHalfWidth(canvas), pixelElev[userRealtimePos]);
        int leftPhaseIdx = userRealtimePos;
        boolean inRange = true;
        while(inRange && leftPhaseIdx < pixelDist.length) {
            p.lineTo(pixelDist[leftPhaseIdx] - pixelDist[userRealtimePos] + getHalfWidth(canvas), pixelElev[leftPhaseIdx]);
            if(Math.abs(pixelDist[leftPhaseIdx] - pixelDist[userRealtimePos]) > canvas.getWidth() / 2)
                inRange = false;
            else
                leftPhaseIdx++;
        }
        // If the walk ran past the last point, it steps back to the final valid index so the
        // baseline drop uses an existing point.
        if(leftPhaseIdx == pixelDist.length)
            leftPhaseIdx--;
        // Sits one pixel below the profile base so the fill covers the bottom edge.
        p.lineTo(pixelDist[leftPhaseIdx] - pixelDist[userRealtimePos] + getHalfWidth(canvas), canvas.getHeight() - getFooterSpace()+1);
        p.lineTo(getHalfWidth(canvas), canvas.getHeight() - getFooterSpace()+1);

        int elevCount = userRealtimePos;
        // The loop has an empty body and only moves elevCount back. It stops at index 0 or at the
        // first point at least half a width behind the user.
        for(elevCount = userRealtimePos; elevCount > 0 && Math.abs(pixelDist[elevCount] - pixelDist[userRealtimePos]) < canvas.getWidth() / 2; elevCount--);
        p.lineTo(pixelDist[elevCount] - pixelDist[userRealtimePos] + getHalfWidth(canvas), canvas.getHeight()  - getFooterSpace()+1);

        for(;elevCount < userRealtimePos; elevCount++)
            p.lineTo(pixelDist[elevCount] - pixelDist[userRealtimePos] + getHalfWidth(canvas), pixelElev[elevCount]);
        p.lineTo(getHalfWidth(canvas), pixelElev[userRealtimePos]);
        p.close();
        return p;
    }

    protected void drawPath(Canvas canvas, Path p) {
        canvas.drawPath(p, pPath);
    }

    protected void drawUserMarker(Canvas canvas, int halfWidth, int currentUserIdx) {
        // A 6 px half-transparent dot at the centre column and the user's pixel elevation.
        canvas.drawCircle(halfWidth, pixelElev[currentUserIdx], 6, pActLoc);
    }

    protected void drawBackground(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
    }

    protected void drawGrid(Canvas canvas) {
        int baseScaleElev = getElevationBaseScale(getElevationSpan());
        // The grid baseline is the pixel y of the minimum-elevation point. In ZERO_HEIGHT mode it
        // is instead the profile bottom taken from parentSize[1].
        int hProfElev = !ZERO_HEIGHT ? pixelElev[mmIdxElev[0]] : parentSize[1] - getFooterSpace();
        int ilength = 0;
        // Lines go upward every baseScaleElev metres until y drops below 0. For example, a 17 m
        // step at 2 px/m from y = 340 gives lines at 340, 306 and so on down to 0, eleven in all.
        while((hProfElev - ilength * baseScaleElev * convRatioH) >= 0) {
            float offset = (float) (hProfElev - ilength * baseScaleElev * convRatioH);
            // Each label is the minimum elevation (or 0) plus a multiple of the step, rounded by
            // roundAltim.
            String label = (roundAltim( (ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation) + ilength * baseScaleElev)) + " m";
            drawHorizontalGridLine(canvas, offset,label, ilength);
            ilength++;
        }

        int baseScaleDist = getDistanceBaseScale((int) getLengthSpan());
        int distLineIdx = 0;
        // Vertical lines are spaced one distance base unit apart starting from x = 0, and stop
        // once past the last pixelDist value.
        float fOffset = (float) (distLineIdx * convRatioW * baseScaleDist);
        while(fOffset < pixelDist[pixelDist.length-1]) {
            drawVerticalGridLine(canvas, fOffset);
            distLineIdx++;
            fOffset = (float) (distLineIdx * convRatioW * baseScaleDist);
        }
    }

    protected void drawHorizontalGridLine(Canvas canvas, float y, String label, int idxlenght) {
        // The line spans from 0 to the padding plus the pixel distance of the maximum-distance
        // index. Only even indices get a label, so every other line is labelled.
        canvas.drawLine(0, y, getLRPadding() + pixelDist[mmIdxDist[1]], y, pLine);
        if(idxlenght%2 == 0)
            canvas.drawText(label, getLRPadding(), y - pLabel.getTextSize()/2, pLabel);

    }

    protected void drawVerticalGridLine(Canvas canvas, float x) {
        canvas.drawLine(x, 0 , x, canvas.getHeight() - getFooterSpace(), pLine);
    }

    protected double getElevationSpanRaw() {
        // The maximum elevation minus the minimum, or minus 0 when ZERO_HEIGHT is set.
        return profileData.get(mmIdxElev[1]).elevation - (ZERO_HEIGHT?  0 : profileData.get(mmIdxElev[0]).elevation);
    }

    protected double getElevationSpan() {
        return Math.max(getElevationSpanRaw(), minYSpan);
    }

    protected double getLengthSpan() {
        return profileData.get(mmIdxDist[1]).distance - profileData.get(mmIdxDist[0]).distance;
    }

    protected int getHalfWidth(Canvas canvas) {
        return canvas.getWidth()/2;
    }

    protected int getHalfHeight(Canvas canvas) {
        return canvas.getHeight()/2;
    }

    /**
     * Picks the largest step that gives more than ten intervals. For example, 25000 m gives 2000,
     * 8000 m gives 500 (16 > 10), and 3000 m gives 100.
     */
    protected int getDistanceBaseScale(double d) {
        if(d / 2000 > 10)
            return 2000;
        if(d / 500 > 10)
            return 500;
        return 100;
    }

    protected int getElevationBaseScale(double h) {
        // One tenth of the elevation span, truncated. For example, 170 m gives a 17 m step.
        return (int) (h / 10);
    }

}
