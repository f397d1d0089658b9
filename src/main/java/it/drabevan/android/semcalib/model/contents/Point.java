package it.drabevan.android.semcalib.model.contents;

import it.drabevan.android.semcalib.model.extras.ContentReview;

import java.io.Serializable;
import java.util.List;

/**
 * A class representing generic Content point.
 */
public class Point extends PointLite implements Serializable {

    /** The serial UID. */
    private static final long serialVersionUID = -1007318866848755454L;

    /** The content */
    protected String content;

    /** The images */
    protected String[] images;

    /** The images captions */
    protected String[]  imagesCaptions;

    /** The video */
    protected String videoPath;

    /** The audio */
    protected String audioPath;

    // - important infos
    /** The point address */
    protected String    add_address, add_city, add_district;

    /** Contacts */
    protected String    cont_phone, cont_email, cont_web;

    /** Reviews */
    protected List<ContentReview> reviews;


    /**
     * Class's constructor.
     * @param pl    The point lite
     * @param content   The content text
     * @param images    The images array
     */
    public Point(PointLite pl, String content, String[] images) {
        // The lite fields come from pl. content and images are stored by reference, not copied.
        super(pl);

        this.content = content;
        // getImage falls back to the lite image only when images is null or empty. A null first
        // entry is returned as null.
        this.images = images;
    }

    /** Sets point optional contact information */
    public void setContacts(String phone, String email, String web) {
        // Empty strings are stored as null, so the getters return null for them. Whitespace-only
        // values are kept.
        this.cont_phone = phone == null || phone.isEmpty() ? null : phone;
        this.cont_email = email == null || email.isEmpty() ? null : email;
        this.cont_web = web == null || web.isEmpty() ? null : web;
    }

    /** Sets point optional address information */
    public void setAddress(String add, String city, String district) {
        // Same rule as contacts: empty strings are stored as null.
        this.add_address = add == null || add.isEmpty() ? null : add;
        this.add_city = city == null || city.isEmpty() ? null : city;
        this.add_district = district == null || district.isEmpty() ? null : district;
    }

    /** Sets point reviews */
    public void setReviews(List<ContentReview> reviews) {
        // Stored as given, so the list is shared with the caller and may be null.
        this.reviews = reviews;
    }

    /** Sets point assets */
    public void setAssets(String audioPath, String videoPath) {
        // hasAudio and hasVideo only test for null, so an empty path still counts as available.
        this.audioPath = audioPath;
        this.videoPath = videoPath;
    }


    /** Returns this point's content */
    public String getContent() { return content; }

    /** Returns this point's first image, or the lite image if there are none */
    @Override
    public String getImage() { return images != null && images.length > 0 ? images[0] : image; }

    /** Returns this point's images */
    public String[] getImages() { return images; }

    /** Sets this point's images' captions */
    public void setImagesCaptions(String[] imagesCaptions) { this.imagesCaptions = imagesCaptions; }

    /** Returns this point's images' captions */
    public String[] getImagesCaptions() { return this.imagesCaptions; }

    /** Returns the address of this point */
    public String getAddress() { return add_address; }
    /** Returns the city of this point */
    public String getCity() { return add_city; }
    /** Returns the district/area of this point */
    public String getDistrict() { return add_district; }
    /** Returns the phone of this point */
    public String getPhone() { return cont_phone; }
    /** Returns the email of this point */
    public String getEmail() { return cont_email; }
    /** Returns the website of this point */
    public String getWeb() { return cont_web; }


    /** Returns this point's reviews */
    public List<ContentReview> getReviews() { return reviews; }

    /** Returns if this point has a video available */
    public boolean hasVideo() { return videoPath != null; }
    /** Returns the video path */
    public String getVideo() { return videoPath; }

    /** Returns if this point has an audio available */
    public boolean hasAudio() { return audioPath != null; }
    /** Returns the audio path */
    public String getAudio() { return audioPath; }
}
