/*
 * Describes a release category by slug, display label, one of three fixed kinds and icon URL, all
 * final and set in the constructor. releaseCatToSlug maps each kind to a fixed slug, for example
 * TEMPO to "time".
 */
package it.drabevan.android.semcalib.model.releases;

import java.io.Serializable;

public class ReleaseCategory implements Serializable {
    private static final long serialVersionUID = -8268053447982834537L;

    public enum ReleaseCatType { AREA, ATTIVITA, TEMPO }
    public static String releaseCatToSlug(ReleaseCatType type) {
        switch (type) {
            case AREA:
                return "area";
            case ATTIVITA:
                return "activity";
            case TEMPO:
                return "time";
            default:
                // All three current constants have their own case, so this empty result is reached
                // only by a constant without one.
                return "";
        }
    }

    public final String slug, label;
    public final ReleaseCatType tipo;
    public final String iconURL;

    public ReleaseCategory(String slug, String label, ReleaseCatType tipo,
                           String iconURL) {
        this.slug = slug;
        this.label = label;
        this.tipo = tipo;
        this.iconURL = iconURL;
    }
}
