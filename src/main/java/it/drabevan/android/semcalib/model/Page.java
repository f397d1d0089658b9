/*
 * Holds a page's slug and title, with its item array attached later through loadItems; isLoaded is
 * true only once items are set. Items are transient, so a deserialized Page reports not loaded
 * until loadItems runs again.
 */
package it.drabevan.android.semcalib.model;

import java.io.Serializable;

import org.json.JSONArray;

public class Page implements Serializable {
    private static final long serialVersionUID = -1007399866848795454L;
    protected String slug;
    protected String title;
    protected transient JSONArray items;

    public Page (String slug, String title) {
        this.slug   = slug;
        this.title  = title;
    }

    public void loadItems(JSONArray items) { this.items = items; }

    public String getSlug() { return slug; }
    public String getTitle() { return title; }
    public JSONArray getItems() { return items; }
    public boolean isLoaded() { return items != null;}

}
