package it.drabevan.semcaskel.data.model;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.appunta.android.point.impl.SimplePoint;
import com.appunta.android.point.renderer.PointRenderer;

import it.drabevan.semcaskel.components.views.ARMixDrawable;

import org.apache.commons.lang.StringUtils;

/**
 * Custom point implementation for this app
 */
public class ARPoint extends SimplePoint {
    /**
     * Names longer than this are cut to 12 characters plus "...".
     */
    private static final int STR_LIMITER = 15;            // Max string length for marker names
    private Drawable srcMarker = null;                      // Original marker given by category
    private Drawable myMarker = null,                       // Myself marker
            myDetailMarker = null,                  // (Detailed) myself marker
            actualMarker;                           // Last used marker (to refresh bounds)
    private Rect drwBounds;                                 // Boundaries of last used marker
    private int markerSize;                                 // Standard marker size
    private int markerTextColor;                            // Standard marker text color
    private int detailThresh;                               // Distance threshold to show detailed view with additional information
    private Object relatedObject;                           // Related object

    /**
     * Create new marker for a point of interest
     *
     * @param name            Name of point
     * @param marker          Non-detailed marker
     * @param location        Point location
     * @param renderer        Renderer used to project point in space
     * @param markerSize      Size of standard marker
     * @param markerTextColor Text color of detailed marker
     * @param detailThresh    Distance threshold to show extended details
     */
    public ARPoint(String name, Drawable marker, Location location, PointRenderer renderer, int markerSize, int markerTextColor, int detailThresh) {
        // The id is the hash of the full name, taken before abbreviation, so points with equal
        // names share an id. A null name throws here.
        super(name.hashCode(), location, renderer, name);
        // Replaces the name given to super. The detail label drawn later shows this shortened
        // form.
        setName(StringUtils.abbreviate(name, STR_LIMITER));
        srcMarker = marker;
        this.markerSize = markerSize;
        this.markerTextColor = markerTextColor;
        this.detailThresh = detailThresh;
        // Must run after srcMarker is set, because it copies from it.
        initStandardMarker();
        drwBounds = new Rect();
        relatedObject = null;
    }

    /**
     * Forge a normal (unselected) marker
     */
    protected void initStandardMarker() {
        // A separate drawable instance, so setBounds on it does not move the category's shared
        // marker.
        myMarker = srcMarker.getConstantState().newDrawable();
    }

    /**
     * Get boundaries of selected marker
     */
    protected Rect getSelectedBounds() {
        // Anchored bottom-centre on the point. For markerSize 100 this gives (-50, -100, 50, 0).
        return new Rect(-Math.round(markerSize * 0.5f),
                -markerSize,
                Math.round(markerSize * 0.5f), 0);
    }

    /**
     * Get boundaries of normal (unselected) marker
     */
    protected Rect getStandardBounds() {
        // 60% of the selected size, same anchor. For markerSize 100 this gives (-30, -60, 30, 0).
        return new Rect(-Math.round(markerSize * 0.3f),
                -Math.round(markerSize * 0.6f),
                Math.round(markerSize * 0.3f), 0);
    }

    public void setRelatedObject(Object related) {
        relatedObject = related;
    }

    public Object getRelatedObject() {
        return relatedObject;
    }

    /**
     * Draw itself onto given canvas and set bounds
     *
     * @param canvas Canvas where draw onto
     */
    public void drawOnCanvas(Canvas canvas) {
        // Gets drawable and bounds based on current status
        if (isSelected()) {
            drwBounds.set(getSelectedBounds());
            if (myDetailMarker == null) {
                // Built lazily and cached until setDistance clears it. The distance is truncated
                // to whole metres.
                myDetailMarker = new ARMixDrawable(
                        getName() + "\n( " + ((int) getDistance()) + " m. )",
                        markerTextColor,
                        srcMarker,
                        false);
            }
            actualMarker = myDetailMarker;
        } else {
            drwBounds.set(getStandardBounds());
            actualMarker = myMarker;
        }
        // Adjust marker boundaries and draws on canvas
        drwBounds.offset((int) getX(), (int) getY());
        actualMarker.setBounds(drwBounds);
        actualMarker.draw(canvas);
        // Keeps the bounds the drawable actually holds, as a separate Rect, for later hit tests.
        drwBounds = actualMarker.copyBounds();
    }

    /**
     * Sets current distance from user
     *
     * @param distance New distance
     */
    @Override
    public void setDistance(double distance) {
        super.setDistance(distance);
        // Drops the cached detail marker so the next draw shows the new distance.
        myDetailMarker = null;
    }

    /**
     * Decide if point is hit by user's touch
     *
     * @param x x coordinate
     * @param y y coordinate
     * @return True if point is hit, else false
     */
    @Override
    public boolean isHit(float x, float y) {
        // Uses the bounds from the last draw. Before the first draw the Rect is empty and nothing
        // hits.
        return drwBounds.contains((int) x, (int) y);
    }

    /**
     * Retrieve selection state of this point
     *
     * @return Selection state
     */
    @Override
    public boolean isSelected() {
        // Points within detailThresh also count as selected, so they draw the larger detail marker
        // and hit area.
        return super.isSelected() || isInDetailView();
    }

    /**
     * Decide if point must be shown in detailed view or not
     *
     * @return True if point must be shown in detailed view, else false
     */
    private boolean isInDetailView() {
        // Inclusive: a distance equal to the threshold shows details.
        return getDistance() <= detailThresh;
    }
}
