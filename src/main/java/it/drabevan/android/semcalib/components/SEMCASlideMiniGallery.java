package it.drabevan.android.semcalib.components;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.semcalib.R;
import it.drabevan.android.semcalib.SEMCACache;
import it.drabevan.android.semcalib.SEMCAUtils;

/**
 * An implementation of SlideMiniGallery.
 */
public class SEMCASlideMiniGallery extends SlideMiniGallery {

    /**
     * Zero means no animation; any other value sends loading through
     * SEMCAUtils.imageLoadAndAnimate, which then takes precedence over the cached setting.
     */
    protected int animR = 0;
    /**
     * Only read when animR is zero: chooses between loading through SEMCACache and loading the raw
     * imgPath.
     */
    protected boolean cached = false;

    /**
     * Class's constructor.
     *
     * @param context Application's context, containing important meta information.
     */
    public SEMCASlideMiniGallery(Context context) {
        super(context);
    }

    /**
     * Class's constructor.
     *
     * @param context Application's context, containing important meta information.
     * @param attrs   Attributes for the view, typically passed from a parent view.
     */
    public SEMCASlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Class's constructor.
     *
     * @param context  Application's context, containing important meta information.
     * @param attrs    Attributes for the view, typically passed from a parent view.
     * @param defStyle The default style to apply to this view.
     */
    public SEMCASlideMiniGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCached(boolean cached) { this.cached = cached; }
    public void setAnimation(int animR) { this.animR = animR; }

    /**
     * Builds each position's view only once and keeps it in imgs[position].img, so image loading
     * runs once per item.
     */
    @Override
    protected Object instantiateGalleryItem(int position, ViewGroup container) {
        // Later calls for the same position skip inflation and loading, and reuse the stored view
        // as is.
        if (imgs[position].img == null) {
            GalleryImage gimg = imgs[position];
            final View img = inflater.inflate(R.layout.gallery_image_item, container, false);
            gimg.img = img;

            img.setTag(imgs[position].tag); // We set the gallery image's tag on the view
            img.setOnClickListener(imageListener);

            // We load it
            if (animR != 0)
                SEMCAUtils.imageLoadAndAnimate((ImageView) img.findViewById(R.id.imgMain), imgs[position].imgPath, cached, animR);
            else if (cached) {
                if (SEMCACache.areAssetsInDB()) {
                    byte[] fileAsset = SEMCACache.getFromCacheRaw(getContext(), imgs[position].imgPath);
                    // When the database has no bytes for this path, the image is left empty rather
                    // than falling back to the network.
                    if (fileAsset != null)
                        ((ImageView) img.findViewById(R.id.imgMain)).setImageBitmap(BitmapFactory.decodeByteArray(fileAsset, 0, fileAsset.length));
                } else {
                    // Assets not stored in the database are resolved to a cache URI and handed to
                    // ImageLoader.
                    ImageLoader.getInstance().displayImage(SEMCACache.getFromCacheRawURI(getContext(), imgs[position].imgPath), (ImageView) img.findViewById(R.id.imgMain));
                }
            }
            else {
                ImageLoader.getInstance().displayImage(imgs[position].imgPath, (ImageView) img.findViewById(R.id.imgMain));
            }
        }

        // The same view object is added on every call, and Android rejects adding a view that
        // still has a parent.
        container.addView(imgs[position].img, 0);

        return imgs[position].img;
    }
}
