/*
 * Describes a map layer by id, slug, label and three image paths, with transient drawables loaded
 * on demand and an enabled flag that the static preset methods set across a list. Unlike the
 * category loaders, these pass each path to ViewHelper.getDrawableFromURL without a null check and
 * always assign the result, so every load replaces the previous drawable. Drawables read null
 * until loaded and again after deserialization.
 */
package it.drabevan.android.semcalib.model.contents;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import it.drabevan.android.midalib.graphics.ViewHelper;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * No serialVersionUID is declared, so Java serialization computes one from the class structure.
 */
public class ContentLayer implements Serializable {

    public boolean enabled = false;
    public final String id;
    public final String slug;
    public final String label;
    public final String iconPath;
    public final String markerPath;
    public final String arPath;

    protected transient BitmapDrawable iconDrw;
    protected transient BitmapDrawable markerDrw;
    protected transient BitmapDrawable arDrw;

    /**
     * Leaves all three paths null; the loaders still pass them on unchecked.
     */
    public ContentLayer(String id, String slug, String label) {
        this.id         = id;
        this.slug       = slug;
        this.label      = label;
        this.iconPath   = null;
        this.markerPath = null;
        this.arPath     = null;
    }

    public ContentLayer(String id, String slug, String label, String iconPath, String markerPath, String arPath) {
        this.id         = id;
        this.slug       = slug;
        this.label      = label;
        this.iconPath   = iconPath;
        this.markerPath = markerPath;
        this.arPath     = arPath;
    }


    /** Returns icon */
    public BitmapDrawable getIcon() { return iconDrw; }

    /** Loads icon */
    public void loadIcon(Resources res) { iconDrw = ViewHelper.getDrawableFromURL(res, iconPath); }

    /** Returns marker */
    public BitmapDrawable getMarker() { return markerDrw; }

    /** Loads marker */
    public void loadMarker(Resources res) { markerDrw = ViewHelper.getDrawableFromURL(res, markerPath); }

    /** Returns AR marker */
    public BitmapDrawable getARMarker() { return arDrw; }

    /** Loads AR marker */
    public void loadARMarker(Resources res) { arDrw = ViewHelper.getDrawableFromURL(res, arPath); }


    /** Presets the enabled state */
    public static void preset(List<ContentLayer> layers, String[] slugs) {
        if (layers != null)
            for (ContentLayer layer : layers) {
                // Layers whose slug is not listed are switched off; a null slugs array matches
                // nothing, so every layer is disabled.
                layer.enabled = ArrayUtils.contains(slugs, layer.slug);
            }
    }

    /** Presets the enabled state */
    public static void preset(List<ContentLayer> layers, boolean enabled) {
        // A null list does nothing; otherwise every layer receives the same flag.
        if (layers != null)
            for (ContentLayer layer : layers)
                layer.enabled = enabled;
    }
}
