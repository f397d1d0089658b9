// Stand-in for midalib's SlideMiniGallery (library source not in the project), written from its callers.
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A paged image gallery with page dots. Subclasses build each page in instantiateGalleryItem.
 */
public abstract class SlideMiniGallery extends FrameLayout {

    public interface GalleryListener {
        void onImageClick(Object tag);
        void onImageChanged(Object tag);
    }

    /** One page: its view once built, the tag given for it, the image to show. */
    public static class GalleryImage {
        public View img;
        public Object tag;
        public String imgPath;
    }

    protected GalleryImage[] imgs = new GalleryImage[0];
    protected LayoutInflater inflater;
    protected GalleryListener galleryListener = null;
    protected View.OnClickListener imageListener = v -> {
        if (galleryListener != null)
            galleryListener.onImageClick(v.getTag());
    };

    private final ViewPager pager;
    private final LinearLayout dots;
    private int indicatorOn, indicatorOff;

    public SlideMiniGallery(Context context) {
        this(context, null);
    }

    public SlideMiniGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideMiniGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        dots.setPadding(pad, pad, pad, pad);
        addView(dots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
    }

    /** Builds the view of a page, adds it to container and returns it. */
    protected abstract Object instantiateGalleryItem(int position, ViewGroup container);

    public void setGalleryListener(GalleryListener listener) {
        this.galleryListener = listener;
    }

    public void initGallery(String[] urls, @DrawableRes int indicatorOn, @DrawableRes int indicatorOff) {
        initGallery(null, urls, null, indicatorOn, indicatorOff);
    }

    public void initGallery(String[] urls, Object[] tags, @DrawableRes int indicatorOn, @DrawableRes int indicatorOff) {
        initGallery(null, urls, tags, indicatorOn, indicatorOff);
    }

    /** firstView, when given, is an extra first page (tagged with its own view tag). */
    public void initGallery(View firstView, String[] urls, Object[] tags, @DrawableRes int indicatorOn, @DrawableRes int indicatorOff) {
        this.indicatorOn = indicatorOn;
        this.indicatorOff = indicatorOff;
        int first = firstView != null ? 1 : 0;
        imgs = new GalleryImage[first + urls.length];
        if (firstView != null) {
            imgs[0] = new GalleryImage();
            imgs[0].img = firstView;
            imgs[0].tag = firstView.getTag();
            firstView.setOnClickListener(imageListener);
        }
        for (int i = 0; i < urls.length; i++) {
            GalleryImage g = new GalleryImage();
            g.imgPath = urls[i];
            g.tag = tags != null && i < tags.length ? tags[i] : null;
            imgs[first + i] = g;
        }

        dots.removeAllViews();
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; imgs.length > 1 && i < imgs.length; i++) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            dots.addView(dot, lp);
        }

        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return instantiateGalleryItem(position, container);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        if (imgs.length > 0)
            showPage(0);
    }

    private void showPage(int position) {
        for (int i = 0; i < dots.getChildCount(); i++)
            ((ImageView) dots.getChildAt(i)).setImageResource(i == position ? indicatorOn : indicatorOff);
        if (galleryListener != null)
            galleryListener.onImageChanged(imgs[position].tag);
    }
}
