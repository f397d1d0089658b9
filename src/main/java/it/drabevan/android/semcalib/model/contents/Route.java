/*
 * Extends the route summary into a full route with body text, image URLs and captions, an optional
 * video with a thumbnail, and a directions flag. Issues and infographics start null and are
 * attached later through setters. The hasVideo, hasIssues and hasInfographics checks let callers
 * test for each before reading it.
 */
package it.drabevan.android.semcalib.model.contents;

import it.drabevan.android.semcalib.model.extras.ContentIssue;

import java.io.Serializable;
import java.util.List;

public class Route extends RouteLite implements Serializable {
    private static final long serialVersionUID = -9173752814112402210L;

    protected String content;
    protected String[] images;
    protected String[] imagesCaptions;
    protected String video = null;
    protected String videoThumb;
    protected boolean hasDirections;

    protected List<ContentIssue> issues;
    protected List<ContentInfographic> infographics;

    public Route(RouteLite r, String content,
                 String[] images,
                 boolean hasDirections) {
        // The RouteLite copy constructor brings over the summary fields and the track path, but
        // not the image caption or the release list. The cached GPX data is reset, so the track is
        // fetched again on first use.
        super(r);

        this.content = content;
        this.images = images;
        // The video starts absent; setVideo is the only way to add one.
        this.video = null;
        this.videoThumb = null;
        this.hasDirections = hasDirections;

        issues = null;
        infographics = null;
    }

    // -------------------------------------------------------------------------

    public void setIssues(List<ContentIssue> content) { issues = content; }

    public void setInfographics(List<ContentInfographic> content) { infographics = content; }

    public void setVideo(String url, String imgUrl) {
        video = url;
        videoThumb = imgUrl;
    }

    // -------------------------------------------------------------------------

    public String             getContent()           { return content; }
    public String[]           getImages()            { return images; }
    public void               setImagesCaptions(String[] captions) { imagesCaptions = captions; }
    public String[]           getImagesCaptions()    { return imagesCaptions; }

    /**
     * getVideoThumb falls back to the route image, so this is true when a video URL is set and
     * either a thumbnail or an image exists. For example, video "v", thumbnail null and image "x"
     * gives true.
     */
    public boolean            hasVideo()             { return (video != null) && (getVideoThumb() != null); }
    public String             getVideo()             { return video; }
    public String             getVideoThumb()        { return (videoThumb != null) ? videoThumb : getImage(); }

    /**
     * A null list and an empty list both count as no issues; hasInfographics below treats its list
     * the same way.
     */
    public boolean            hasIssues()            { return ((issues != null) && !issues.isEmpty()); }
    public List<ContentIssue> getIssues()            { return issues; }

    public boolean            hasInfographics()      { return ((infographics != null) && !infographics.isEmpty()); }
    public List<ContentInfographic> getInfographics() { return infographics; }
}
