/*
 * Keeps a compact reference to a release page (its id, its release's id and title, and a content
 * type) and can rebuild a full ReleasePage around content that the caller supplies.
 */
package it.drabevan.android.semcalib.model.releases;

import java.io.Serializable;

public class ReleasePageLite implements Serializable {
    private static final long serialVersionUID = -1007230066808755454L;

    protected String idPage, contentType;
    protected String idRelease, releaseTitle;

    public ReleasePageLite(String idRelease, String idPage, String contentType,
                           String releaseTitle) {
        this.idRelease = idRelease;
        this.idPage = idPage;
        this.releaseTitle = releaseTitle;
        this.contentType = contentType;
    }

    public String                   getIdRelease() { return this.idRelease; }
    public String                   getIdPage() { return this.idPage; }
    public String                   getReleaseTitle() { return this.releaseTitle; }

    /**
     * The rebuilt page is not downloadable and has no parent; through this constructor it also
     * gets no child lists, and contentType and releaseTitle are not carried over.
     */
    public ReleasePage toReleasePage(Object content) {
        return new ReleasePage(this.idRelease, content, false, this.idPage, null);
    }
}
