/*
 * Pairs a free page's id and title with an item array that is attached later through loadItems
 * rather than at construction, so isLoaded tells whether the items are present yet.
 */
package it.drabevan.android.semcalib.model.releases;

import java.io.Serializable;

import org.json.JSONArray;

public class Freepage implements Serializable {
    private static final long serialVersionUID = -1007399816848795454L;

    /**
     * Transient, so a deserialized Freepage has null items and isLoaded reports false until
     * loadItems is called again.
     */
    protected transient JSONArray items;
    protected String idFreepage, title;

    public Freepage(String idFreepage, String title) {
        this.idFreepage = idFreepage;
        this.title = title;
    }

    public void loadItems(JSONArray items) { this.items = items; }

    public String getIdFreepage() { return idFreepage; }
    public String getTitle() { return title; }
    public JSONArray getItems() { return items; }

    public boolean isLoaded() { return items != null; }
}
