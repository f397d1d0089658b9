// Stand-in for midalib's GenericImageLabel (library source not in the project), written from its callers.
package it.drabevan.android.midalib.recycler;

import androidx.annotation.DrawableRes;

/** A list item with a slug, a label and an image (a drawable resource or an image path). */
public class GenericImageLabel {
    public String slug;
    public String label;
    public int drawableR;
    public String imagePath = null;

    public GenericImageLabel(String slug, String label, @DrawableRes int drawableR) {
        this.slug = slug;
        this.label = label;
        this.drawableR = drawableR;
    }

    public boolean isImagePath() {
        return imagePath != null;
    }

    /** What an ArrayAdapter shows. */
    @Override
    public String toString() {
        return label;
    }
}
