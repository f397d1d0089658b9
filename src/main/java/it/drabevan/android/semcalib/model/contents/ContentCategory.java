/*
 * Describes a content category by slug, macro type, title and three optional image paths, and
 * keeps the drawables built from those paths. The drawables are transient and filled only by the
 * load methods, so each getter returns null until its loader (or loadAllGraphic, which runs all
 * three) has run, and again after deserialization. The static preset methods set the mutable
 * enabled flag across a whole list, either by slug membership or to a single value.
 */
package it.drabevan.android.semcalib.model.contents;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import it.drabevan.android.midalib.graphics.ViewHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class ContentCategory implements Serializable {
    private static final long serialVersionUID = -8268053447982812737L;

    /**
     * Starts false for every new category until a preset call or direct assignment changes it.
     */
    public boolean enabled = false;
    public final String slug;
    public final String macroType;
    public final String title;
    public final String iconPath;
    public final String markerPath;
    public final String arPath;

    protected transient BitmapDrawable iconDrw;
    protected transient BitmapDrawable markerDrw;
    protected transient BitmapDrawable arDrw;

    /**
     * Leaves all three paths null, so every loader skips and the drawable getters keep returning
     * null.
     */
    public ContentCategory(String slug, String macroType, String title) {
        this.slug       = slug;
        this.macroType  = macroType;
        this.title      = title;
        this.iconPath   = null;
        this.markerPath = null;
        this.arPath     = null;
    }

    public ContentCategory(String slug, String macroType, String title, String iconPath, String markerPath, String arPath) {
        this.slug       = slug;
        this.macroType  = macroType;
        this.title      = title;
        this.iconPath   = iconPath;
        this.markerPath = markerPath;
        this.arPath     = arPath;
    }


    /** Loads icon, marker and AR marker */
    public void loadAllGraphic(Resources res) {
        this.loadIcon(res);
        this.loadMarker(res);
        this.loadARMarker(res);
    }

    /** Returns icon */
    public BitmapDrawable getIcon() { return iconDrw; }

    /** Loads icon */
    public void loadIcon(Resources res) {
        // A null path leaves any drawable already loaded in place instead of clearing it.
        if (iconPath != null) {
            iconDrw = ViewHelper.getDrawableFromURL(res, iconPath);
        }
    }

    /** Returns marker */
    public BitmapDrawable getMarker() { return markerDrw; }

    /** Loads marker */
    public void loadMarker(Resources res) {
        if (markerPath != null) {
            markerDrw = ViewHelper.getDrawableFromURL(res, markerPath);
        }
    }

    /** Returns AR marker */
    public BitmapDrawable getARMarker() { return arDrw; }

    /** Loads AR marker */
    public void loadARMarker(Resources res) {
        if (arPath != null) {
            arDrw = ViewHelper.getDrawableFromURL(res, arPath);
        }
    }


    /** Presets the enabled state */
    public static void preset(List<ContentCategory> categories, String[] slugs) {
        // A null list makes the call do nothing.
        if (categories != null)
            for (ContentCategory category : categories) {
                // Categories whose slug is not listed are switched off, not left as they were;
                // ArrayUtils.contains returns false for a null array, so passing null slugs
                // disables every category.
                category.enabled = ArrayUtils.contains(slugs, category.slug);
            }
    }

    /** Presets the enabled state */
    public static void preset(List<ContentCategory> categories, boolean enabled) {
        if (categories != null)
            for (ContentCategory category : categories)
                category.enabled = enabled;
    }

}
