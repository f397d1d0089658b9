/*
 * Represents a node in a release's page tree: each page knows its release id, its own id and its
 * parent's id, holds a content object of loose type, and keeps lists of visible and hidden
 * children. The id-only and copy-based constructors allocate empty child lists, while the
 * content-based ones do not. getTitle and getImage inspect the runtime type of the content to pick
 * a title or image, falling back to null.
 */
package it.drabevan.android.semcalib.model.releases;

import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.RouteLite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReleasePage implements Serializable {
    private static final long serialVersionUID = -1007233566848755454L;

    protected String idPage;
    protected String idParent;
    protected String idRelease;
    protected boolean isDownloadable;
    /**
     * getTitle and getImage read a PointLite, RouteLite, Release or Freepage here; any other type
     * gives null from both.
     */
    protected Object content;
    protected String customType, customTypeIcon;
    protected List<ReleasePage> children, hiddenChildren;

    public ReleasePage(String idRelease, String idPage) {
        this.idRelease = idRelease;
        this.idPage = idPage;
        this.children = new ArrayList<ReleasePage>();
        this.hiddenChildren = new ArrayList<ReleasePage>();
    }

    /**
     * Creates a page with no id and no parent.
     */
    public ReleasePage(String idRelease, Object content, boolean isDownloadable) {
        this(idRelease, content, isDownloadable, null, null);
    }

    /** children lists are left uninitialised by this constructor **/
    public ReleasePage(String idRelease, Object content, boolean isDownloadable,
                       String idPage, String idParent) {
        this.idRelease = idRelease;
        this.isDownloadable = isDownloadable;
        this.idPage = idPage;
        this.idParent = idParent;
        this.content = content;
    }

    /** keeps the id of the given page and attaches it to idParent **/
    public ReleasePage(ReleasePage page, String idParent, Object content) {
        this(page, page.getIdPage(), idParent, null, null, content);
    }

    /**
     * Takes only the release id and downloadable flag from the given page; its children are not
     * copied, and the new page starts with empty lists.
     */
    public ReleasePage(ReleasePage page, String idPage, String idParent, String customType,
                       String customTypeIcon, Object content) {
        this.idRelease = page.idRelease;
        this.isDownloadable = page.isDownloadable;
        this.idPage = idPage;
        this.idParent = idParent;
        this.customType = customType;
        this.customTypeIcon = customTypeIcon;
        this.content = content;
        this.children = new ArrayList<ReleasePage>();
        this.hiddenChildren = new ArrayList<ReleasePage>();
    }

    public String                   getIdRelease() { return this.idRelease; }
    public void                     setDownloadable(boolean isDownloadable) { this.isDownloadable = isDownloadable; }
    public boolean                  isDownloadable() { return this.isDownloadable; }

    public String                   getIdPage() { return this.idPage; }
    public String                   getIdParent() { return this.idParent; }
    public Object                   getContent() { return this.content; }
    public String                   getCustomType() { return this.customType; }
    public String                   getCustomTypeIcon() { return this.customTypeIcon; }
    public List<ReleasePage>        getChildren() { return this.children; }
    public List<ReleasePage>        getHiddenChildren() { return this.hiddenChildren; }

    public String                   getTitle() {
        // Checks content types in the order PointLite, RouteLite, Release, Freepage; null content
        // or any other type returns null.
        Object content = this.content;
        if(content != null) {
            if (content instanceof PointLite) {
                return ((PointLite) content).getTitle();
            } else if (content instanceof RouteLite) {
                return ((RouteLite) content).getTitle();
            } else if (content instanceof Release) {
                return ((Release) content).getTitle();
            } else if(content instanceof Freepage) {
                return ((Freepage)content).getTitle();
            }
        }
        return null;
    }

    public String                   getImage() {
        Object content = this.content;
        if(content != null) {
            if (content instanceof PointLite) {
                return ((PointLite) content).getImage();
            } else if (content instanceof RouteLite) {
                // Route content has no image here, unlike points and releases.
                return null;
            } else if(content instanceof Release) {
                // Release content uses its first image.
                return ((Release)content).getImages()[0];
            }
        }
        // Freepage content and unknown types also end here with null.
        return null;
    }
}
