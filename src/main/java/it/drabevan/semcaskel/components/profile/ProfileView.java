/*
 * Draws a track's elevation profile as a filled shape with altitude and distance grid lines,
 * labels on local peaks and valleys, icons for points of interest and GPX waypoints with stacked
 * labels, and the user's position. Track data arrives through the inherited setDataFromTrack and
 * markers through setMarkerData. onMeasure then sizes the width from track length at the same
 * pixels-per-metre scale used vertically. onSizeChanged turns the track into pixel coordinates and
 * snaps each marker onto it, and onDraw paints everything in layers. Marker screen positions
 * written during layout are read back by the tap handler, which passes the tapped marker's object
 * to the MarkerHitListener.
 */
package it.drabevan.semcaskel.components.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileView extends ProfileViewBase {

    protected Paint pPath, pFooter, pPOILine, pPOIPoint, pPOILabel, pPOILabelBox, pGridLine, pGridLabel, pGridLabel2, pAltimLabel, pUserPoint;
    /**
     * Null until setMarkerData runs; read in onSizeChanged, onDraw, isClean and the tap handler.
     */
    protected List<MarkerPos> markers;
    /**
     * Starts at MAX_VALUE so the first peak or valley always passes the 50 m gap check; onDraw
     * resets it every frame.
     */
    protected double lastDrawPeak = Double.MAX_VALUE;
    protected Bitmap bmUser;
    /**
     * Y pixel of the profile baseline, height minus bottom padding, which is also the top of the
     * footer band.
     */
    protected int topSpacer;
    /**
     * X pixel of the user's point, set when it is drawn and -1 until then.
     */
    public int actualLocDist = -1;
    private MarkerHitListener hitList;
    /**
     * Pixels per metre, used on both axes: the grids step 100 m up and 500 m across with this same
     * ratio.
     */
    private double convRatio;

    public interface MarkerHitListener {
        void onHit(Object relatedObj);
    }

    /**
     * One marker tied to a geo point; screenPos stays at -1 until onSizeChanged snaps it to the
     * track, and r is its label box, rebuilt each draw.
     */
    public class MarkerPos {
        final Bitmap bmIcon;
        public final Object relatedObj;
        final MyLatLng gp;
        public final String text;
        public int[] screenPos;
        public RectF r;

        MarkerPos(MyLatLng gp, Bitmap bmIcon, String text, Object relatedObj) {
            this.bmIcon = bmIcon;
            this.relatedObj = relatedObj;
            this.gp = gp;
            // long titles are wrapped onto a second line at the first space after the 9th character
            if (text.length() > 10) {
                // Example: "Monte Rosa Hut" has 14 characters, the first space at or after index 9
                // is at 10, giving "Monte Rosa" and " Hut" with the space kept at the start of
                // line two.
                int idx = text.indexOf(" ", 9);
                if (idx != -1) {
                    this.text = text.substring(0, idx) + "\n" + text.substring(idx);
                } else
                    this.text = text;
            } else
                this.text = text;

            screenPos = new int[]{-1, -1};
            r = null;
        }

        /**
         * Scaled by getIconScalingFactor, so a 96-pixel bitmap gives 24 here; drawing and tap
         * testing both use these sizes.
         */
        int iconW() {
            return (int) (bmIcon.getWidth() * getIconScalingFactor());
        }

        int iconH() {
            return (int) (bmIcon.getHeight() * getIconScalingFactor());
        }
    }

    public ProfileView(Context context) {
        super(context);
        initView();
    }

    public ProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    public ProfileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }


    /**
     * The spacing getters read a dimension resource on each call, and subclasses can override them
     * to change the layout.
     */
    protected int getLRPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_lat_padd);
    }

    protected int getBOTPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_bottom_padd);
    }

    protected int getBOXPadding() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_box_padd);
    }

    protected int getWidthSpacer() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_width_spacer);
    }

    protected int getHeightSpacer() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_height_spacer);
    }

    protected int getProfileSpacer() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_profile_spacer);
    }

    protected int getAltimeLabelSpacer() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.aprof_label_altim_spacer);
    }

    /**
     * Run by every constructor. Paints built with the copy constructor, such as pPOILabelBox from
     * pPath, take a snapshot, so later changes to the source paint do not carry over.
     */
    protected void initView() {
        bmUser = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_user_profile);
        pPath = new Paint();
        pPath.setAntiAlias(true);
        pPath.setStyle(Paint.Style.FILL);
        pGridLine = new Paint();
        pGridLine.setAntiAlias(true);
        pGridLine.setStyle(Paint.Style.STROKE);
        pGridLine.setColor(Color.WHITE);
        pGridLine.setAlpha(76);
        pGridLabel = new Paint();
        pGridLabel.setAntiAlias(true);
        pGridLabel.setTextAlign(Paint.Align.CENTER);
        pGridLabel.setStyle(Paint.Style.FILL);
        pGridLabel.setColor(Color.DKGRAY);
        pGridLabel.setTextSize(getResources().getDimension(R.dimen.aprof_grid_label_font));
        pGridLabel.setTypeface(AppConfig.STD_FONT);
        // Same font and size as the grid labels but white, for the distance labels drawn in the
        // footer band.
        pGridLabel2 = new Paint(pGridLabel);
        pGridLabel2.setColor(Color.WHITE);
        pAltimLabel = new Paint();
        pAltimLabel.setAntiAlias(true);
        pAltimLabel.setTextAlign(Paint.Align.CENTER);
        pAltimLabel.setStyle(Paint.Style.FILL);
        pAltimLabel.setShadowLayer(10, 0, 0, Color.WHITE);
        pAltimLabel.setTextSize(getResources().getDimension(R.dimen.aprof_altim_label_font));
        pAltimLabel.setTypeface(AppConfig.STD_FONT);
        pPOILine = new Paint();
        pPOILine.setAntiAlias(true);
        pPOILine.setStyle(Paint.Style.STROKE);
        pPOILine.setColor(Color.DKGRAY);
        pPOIPoint = new Paint();
        pPOIPoint.setAntiAlias(true);
        pPOIPoint.setFilterBitmap(true);
        pPOIPoint.setStyle(Paint.Style.FILL);
        pPOILabel = new Paint();
        pPOILabel.setAntiAlias(true);
        pPOILabel.setTextAlign(Paint.Align.CENTER);
        pPOILabel.setTextSize(getResources().getDimension(R.dimen.aprof_poi_label_font));
        pPOILabel.setStyle(Paint.Style.FILL);
        pPOILabel.setColor(Color.WHITE);
        pPOILabel.setTypeface(AppConfig.STD_FONT);
        pPOILabelBox = new Paint(pPath);
        pFooter = new Paint(pPOILabelBox);
        pUserPoint = new Paint(pPOIPoint);
    }

    /**
     * Rebuilds the list on each call. Only pages whose content is a PointLite with a geo point
     * become markers, and waypoints are added only while FEAT_DIRECTION_ROUTE is off. The related
     * object given to the tap listener is the ReleasePage or the Waypoint.
     */
    public void setMarkerData(List<ReleasePage> rpagesToMark, Bitmap bmPoi, List<GPXParser.Waypoint> gpxWaypoints, Bitmap bmPoiGpx) {
        markers = new ArrayList<>();
        if (rpagesToMark != null)
            for (ReleasePage rp : rpagesToMark) {
                if (rp.getContent() instanceof PointLite) {
                    PointLite p = (PointLite) rp.getContent();
                    if (p.getGeo() != null)
                        markers.add(new MarkerPos(p.getGeo(), bmPoi, p.getTitle(), rp));
                }
            }
        if (gpxWaypoints != null && !AppConfig.FEAT_DIRECTION_ROUTE)
            for (GPXParser.Waypoint wp : gpxWaypoints)
                markers.add(new MarkerPos(wp.point, bmPoiGpx, wp.description, wp));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        parentSize[0] = MeasureSpec.getSize(widthMeasureSpec);
        parentSize[1] = MeasureSpec.getSize(heightMeasureSpec);
        if (profileData != null) {
            // The span between the elevations at mmIdxElev[1] and mmIdxElev[0], or from zero when
            // ZERO_HEIGHT is set, is raised to at least minYSpan.
            double altespan = Math.max((profileData.get(mmIdxElev[1]).elevation - (ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation)), minYSpan);
            // Example: a 600-pixel height minus 100 pixels of spacers over a 1000 m span gives 0.5
            // px/m, so a 12000 m track is 6000 pixels wide plus both side paddings.
            double convRatio2 = (parentSize[1] - (getHeightSpacer() + getBOTPadding()) - getBOXPadding()) / altespan;
            parentSize[0] = (int) (profileData.get(profileData.size() - 1).distance * convRatio2) + 2 * getLRPadding();
        }
        setMeasuredDimension(parentSize[0], parentSize[1]);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (profileData != null) {
            double altespan = Math.max((profileData.get(mmIdxElev[1]).elevation - (ZERO_HEIGHT ? 0 : profileData.get(mmIdxElev[0]).elevation)), minYSpan);
            // Same formula as onMeasure, so the width measured there matches this scale.
            convRatio = (h - (getHeightSpacer() + getBOTPadding()) - getBOXPadding()) / altespan;
            topSpacer = h - getBOTPadding();
            // Fills pixelDist and pixelElev, which the code below uses as screen coordinates.
            initProfilePixelData(convRatio, getLRPadding(), topSpacer);

            // snap each marker to the first profile point closer than 100 m
            List<MarkerPos> markersTodo = new ArrayList<>(markers);
            for (int i = 0; i < profileData.size() && markersTodo.size() > 0; i++) {
                boolean found = false;
                // At most one pending marker, the first in list order within range, is placed per
                // profile point. Markers that never come within range keep -1 and are skipped when
                // drawing.
                for (int j = 0; j < markersTodo.size() && !found; j++) {
                    double dist = profileData.get(i).gp.distanceTo(markersTodo.get(j).gp);
                    if (dist < 100) {
                        markersTodo.get(j).screenPos[0] = pixelDist[i];
                        markersTodo.get(j).screenPos[1] = pixelElev[i];
                        markersTodo.remove(j);
                        found = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // onDown returns true so the detector keeps getting the rest of the gesture and can report
        // the single tap.
        return gestDect.onTouchEvent(me) || super.onTouchEvent(me);
    }

    private final GestureDetector gestDect = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            for (MarkerPos m : markers) {
                // The hit box spans half an icon width either side of the anchor x and the iconH
                // pixels just above the anchor y. Example: anchor (200,300) with a 24×24 icon
                // accepts x in (188,212) and y in (276,300).
                if (Math.abs(e.getX() - m.screenPos[0]) < m.iconW() / 2 && Math.abs(e.getY() - m.screenPos[1] + m.iconH() / 2) < m.iconH() / 2) {
                    if (hitList != null)
                        hitList.onHit(m.relatedObj);
                    // The first matching marker in list order wins, and the tap is consumed even
                    // when no listener is set.
                    return true;
                }
            }
            return false;
        }
    });

    /**
     * Label boxes already placed in the current frame, cleared at the start of each marker pass.
     */
    protected ArrayList<RectF> collList = new ArrayList<>();
    /**
     * Orders markers left to right by screen x.
     */
    protected Comparator<MarkerPos> markerPosComparator = (markerPos, markerPos2) -> Double.compare(markerPos.screenPos[0], markerPos2.screenPos[0]);

    /**
     * Width is the widest line plus a widthSpacer on each side; height is lines times text size
     * plus heightSpacer. Example: an 80-pixel line with a 6-pixel spacer gives a box from x-46 to
     * x+46, its top at heightSpacer.
     */
    protected RectF measureLabelBox(MarkerPos m) {
        int lines = m.text.split("\n").length;

        String[] lineArr = m.text.split("\n");
        float maxLen = 0;
        for (String s : lineArr)
            maxLen = Math.max(maxLen, pPOILabel.measureText(s));
        RectF r = new RectF(-maxLen / 2 - getWidthSpacer(), 0, maxLen / 2 + getWidthSpacer(), lines * pPOILabel.getTextSize() + getHeightSpacer());
        r.offset(m.screenPos[0], getHeightSpacer());
        return r;
    }

    /**
     * False when any marker's x is within 45 pixels; markers still at -1 count too, so this also
     * holds near the left edge.
     */
    protected boolean isClean(final int pixel) {
        boolean res = true;
        for (MarkerPos m : markers) {
            if (Math.abs(m.screenPos[0] - pixel) < 45) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * Icons draw at a quarter of the bitmap size; subclasses can override this.
     */
    protected float getIconScalingFactor() {
        return 0.25f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pth != null) {
            drawPath(canvas, pth);

            //altim grid
            for (int i = 0; pixelElev[mmIdxElev[0]] - (i * 100 * convRatio) >= getBOXPadding(); i++) {
                String label = roundAltim(profileData.get(mmIdxElev[0]).elevation + (i * 100)) + " m";
                drawHorizontalGridLine(canvas, (float) (pixelElev[mmIdxElev[0]] - (i * 100 * convRatio)), label, i);
            }

            //dist grid
            for (int i = 0; getLRPadding() + (i * 500 * convRatio) < pixelDist[pixelDist.length - 1]; i++) {
                String label = (i / 2) + " km";
                drawVerticalGridLine(canvas, (float) (getLRPadding() + (i * 500 * convRatio)), label, i);
            }

            //peaks and valleys
            Collections.sort(markers, markerPosComparator);
            lastDrawPeak = Double.MAX_VALUE;
            for (int i = 1; i < profileData.size() - 1; i++) {
                // Only strict local maxima or minima away from markers are labelled, and one
                // within 50 m of the last labelled elevation is skipped. Example: after 1200 m, a
                // 1230 m peak is skipped and a 1260 m one is labelled.
                if (isClean(pixelDist[i]))
                    if (profileData.get(i - 1).elevation < profileData.get(i).elevation && profileData.get(i + 1).elevation < profileData.get(i).elevation) {
                        if (Math.abs(lastDrawPeak - profileData.get(i).elevation) > 50) {
                            lastDrawPeak = profileData.get(i).elevation;
                            drawAltimLabel(canvas, i, (short) 1);
                        }
                    } else if (profileData.get(i - 1).elevation > profileData.get(i).elevation && profileData.get(i + 1).elevation > profileData.get(i).elevation)
                        if (Math.abs(lastDrawPeak - profileData.get(i).elevation) > 50) {
                            lastDrawPeak = profileData.get(i).elevation;
                            drawAltimLabel(canvas, i, (short) -1);
                        }
            }

            //markers
            collList.clear();
            for (MarkerPos m : markers) {
                if (m.screenPos[0] != -1) {
                    m.r = measureLabelBox(m);
                    boolean coll = true;
                    // On the first overlap the box moves down so its top sits heightSpacer below
                    // the placed box's bottom, and all placed boxes are checked again. Example: a
                    // placed bottom of 60 and spacer 10 move a box with top 10 down to top 70.
                    while (coll) {
                        coll = false;
                        for (RectF rl : collList) {
                            coll = RectF.intersects(rl, m.r);
                            if (coll) {
                                m.r.offset(0, rl.bottom + getHeightSpacer() - m.r.top);
                                break;
                            }
                        }
                        if (!coll) {
                            collList.add(m.r);
                            drawIconAndLine(canvas, m);
                        }
                    }
                }
            }
            // Labels are drawn in a second pass so their text lies over every icon and leader
            // line.
            for (MarkerPos m : markers) {
                if (m.screenPos[0] != -1) {
                    drawBoxAndLabel(canvas, m);
                }
            }

            //user position
            runUpdateLocationIfNeeded();
            if (currentUserLoc != null) {
                calculateActualUserPosition(currentUserLoc);
                drawActualUserPosition(canvas);
            }
        }
    }

    /**
     * The line spans the whole profile width; even steps get a label in both side paddings, half a
     * text height above the line.
     */
    protected void drawHorizontalGridLine(Canvas canvas, float posH, String label, int i) {
        canvas.drawLine(0, posH, pixelDist[mmIdxDist[1]] + getLRPadding(), posH, pGridLine);
        if (i % 2 == 0) {
            canvas.drawText(label, getLRPadding() / 2, posH - pGridLabel.getTextSize() / 2, pGridLabel);
            canvas.drawText(label, pixelDist[mmIdxDist[1]] + getLRPadding() / 2, posH - pGridLabel.getTextSize() / 2, pGridLabel);
        }
    }

    protected void drawVerticalGridLine(Canvas canvas, float posV, String label, int i) {
        // Runs from the box padding down to the baseline; even steps get a label centred in the
        // footer band.
        canvas.drawLine(posV, getBOXPadding(), posV, topSpacer, pGridLine);
        if (i % 2 == 0) {
            canvas.drawText(label, posV, topSpacer + getBOTPadding() / 2 + pGridLabel.getTextSize() / 2, pGridLabel2);
        }
    }


    /**
     * Rectangle from the baseline down by the bottom padding, across the full profile width.
     */
    protected Path footerArea() {
        Path karea = new Path();
        karea.moveTo(0, topSpacer);
        karea.lineTo(pixelDist[mmIdxDist[1]] + getLRPadding(), topSpacer);
        karea.lineTo(pixelDist[mmIdxDist[1]] + getLRPadding(), topSpacer + getBOTPadding());
        karea.lineTo(0, topSpacer + getBOTPadding());
        return karea;
    }

    protected void drawPath(Canvas pCanv, Path pth) {
        pCanv.drawPath(footerArea(), pFooter);
        pCanv.drawPath(pth, pPath);
    }

    protected void drawIconAndLine(Canvas canvas, MarkerPos m) {
        // Leader line from the bottom of the label box to the top of the icon, which sits
        // profileSpacer above the icon's own height over the anchor.
        canvas.drawLine(m.screenPos[0], m.r.bottom, m.screenPos[0], m.screenPos[1] - m.iconH() - getProfileSpacer(), pPOILine);
        drawIcon(canvas, m);
    }

    protected void drawIcon(Canvas canvas, MarkerPos m) {
        canvas.drawCircle(m.screenPos[0], m.screenPos[1], 8, pPOIPoint);
        RectF rdest = new RectF(0, 0, m.iconW(), m.iconH());
        // Centres the scaled icon on the anchor x with its bottom edge profileSpacer above the
        // anchor point.
        rdest.offset(m.screenPos[0] - m.iconW() / 2, m.screenPos[1] - m.iconH() - getProfileSpacer());
        canvas.drawBitmap(m.bmIcon, null, rdest, pPOIPoint);
    }

    protected void drawBoxAndLabel(Canvas canvas, MarkerPos m) {
        int i = 0;
        for (String s : m.text.split("\n"))
            canvas.drawText(s, m.r.centerX(), m.r.top + pPOILabel.getTextSize() * (++i), pPOILabel);
    }

    protected void drawAltimLabel(Canvas canvas, int posistion, short delta) {
        canvas.drawCircle(pixelDist[posistion], pixelElev[posistion], 5, pPOIPoint);
        String label = Math.round(profileData.get(posistion).elevation) + " m";
        int labelOffset;
        if (delta > 0)
            labelOffset = -2 * (getAltimeLabelSpacer());
        else
            labelOffset = 3 * (getAltimeLabelSpacer());
        // A peak (delta 1) puts the label above the point and a valley below. Example: text size
        // 20, spacer 10, point y 300 gives y 290 for a peak and 320 for a valley.
        canvas.drawText(label, pixelDist[posistion], pixelElev[posistion] + Math.signum(delta) * (pAltimLabel.getTextSize() / 2) + labelOffset, pAltimLabel);
    }

    protected void drawActualUserPosition(Canvas canvas) {
        // Draws nothing until currentUserIdx points at a profile point; the user bitmap is centred
        // horizontally with its bottom on the point.
        if (currentUserIdx != -1) {
            actualLocDist = pixelDist[currentUserIdx];
            canvas.drawCircle(actualLocDist, pixelElev[currentUserIdx], 10, pUserPoint);
            canvas.drawBitmap(bmUser, actualLocDist - bmUser.getWidth() / 2f, (pixelElev[currentUserIdx] - bmUser.getHeight()), pUserPoint);
        }
    }

    /**
     * A null listener is allowed; taps on markers are still consumed.
     */
    public void setOnMarkerHit(MarkerHitListener hitList) {
        this.hitList = hitList;
    }
}
