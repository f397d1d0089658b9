/*
 * Stores an infographic's top text, bottom text and icon path, set in the constructor and read
 * through getters; no setters exist, so they change only by direct field access from subclasses or
 * the same package.
 */
package it.drabevan.android.semcalib.model.contents;

import java.io.Serializable;

public class ContentInfographic implements Serializable {
    private static final long serialVersionUID = -9171232814112402210L;

    protected String topText;
    protected String bottomText;
    protected String iconPath;

    public ContentInfographic(String topText, String bottomText, String iconPath) {
        this.topText        = topText;
        this.bottomText     = bottomText;
        this.iconPath       = iconPath;
    }

    public String getTopText() { return topText; }
    public String getBottomText() { return bottomText; }
    public String getIconPath() { return iconPath; }
}
