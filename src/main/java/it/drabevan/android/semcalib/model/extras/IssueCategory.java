/*
 * Describes an issue category with a slug, a title and up to three image paths. The icon, map
 * marker and AR marker drawables are built only when loadIcon, loadMarker or loadARMarker is
 * called with Resources. Until that call, the matching getter returns null.
 */
package it.drabevan.android.semcalib.model.extras;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;

import it.drabevan.android.midalib.graphics.ViewHelper;

import java.io.Serializable;

public class IssueCategory implements Serializable {
    private static final long serialVersionUID = -8268023447982812337L;

    public final String slug;
    public final String title;
    public final String iconPath;
    public final String markerPath;
    public final String arPath;
    /**
     * The three drawables are transient, so after deserialization they are null until the matching
     * load method runs again.
     */
    protected transient BitmapDrawable iconDrw;
    protected transient BitmapDrawable markerDrw;
    protected transient BitmapDrawable arDrw;

    // -------------------------------------------------------------------------

    public IssueCategory(String slug, String title) {
        this.slug = slug;
        this.title = title;
        iconPath = null;
        markerPath = null;
        arPath = null;
    }

    public IssueCategory(String slug, String title, String iconPath, String markerPath, String arPath) {
        this.slug = slug;
        this.title = title;
        this.iconPath = iconPath;
        this.markerPath = markerPath;
        this.arPath = arPath;
    }

    // -------------------------------------------------------------------------

    public BitmapDrawable getIcon() { return iconDrw; }
    public void loadIcon(Resources res) {
        // Each call rebuilds the drawable from the path and replaces whatever value was held
        // before.
        iconDrw = ViewHelper.getDrawableFromURL(res, iconPath);
    }

    public BitmapDrawable getMarker() { return markerDrw; }
    public void loadMarker(Resources res) {
        markerDrw = ViewHelper.getDrawableFromURL(res, markerPath);
    }

    public BitmapDrawable getARMarker() { return arDrw; }
    public void loadARMarker(Resources res) {
        arDrw = ViewHelper.getDrawableFromURL(res, arPath);
    }
}
