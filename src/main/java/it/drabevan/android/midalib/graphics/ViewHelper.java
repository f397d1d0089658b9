// Stand-in for midalib's ViewHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.graphics;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.drabevan.android.midalib.helpers.NetworkHelper;

public class ViewHelper {

    public static void setTextFont(View v, Typeface font) {
        if (v instanceof TextView)
            ((TextView) v).setTypeface(font);
    }

    public static void setTextColor(View v, @ColorRes int color) {
        ((TextView) v).setTextColor(v.getContext().getColor(color));
    }

    /** Colour of the field's underline. */
    public static void setEditTextColor(View v, @ColorRes int color) {
        v.setBackgroundTintList(ColorStateList.valueOf(v.getContext().getColor(color)));
    }

    public static void setProgressIndeterminateColor(View v, @ColorRes int color) {
        ((ProgressBar) v).setIndeterminateTintList(ColorStateList.valueOf(v.getContext().getColor(color)));
    }

    public static void setRatingBarColor(View v, @ColorRes int filled, @ColorRes int empty) {
        RatingBar rb = (RatingBar) v;
        rb.setProgressTintList(ColorStateList.valueOf(v.getContext().getColor(filled)));
        rb.setSecondaryProgressTintList(ColorStateList.valueOf(v.getContext().getColor(empty)));
        rb.setProgressBackgroundTintList(ColorStateList.valueOf(v.getContext().getColor(empty)));
    }

    /** The switch shows the colour when on, grey when off. */
    public static void setSwitchColor(View v, @ColorRes int color) {
        int[][] states = {{android.R.attr.state_checked}, {}};
        int c = v.getContext().getColor(color);
        ((Switch) v).setThumbTintList(new ColorStateList(states, new int[]{c, Color.LTGRAY}));
        ((Switch) v).setTrackTintList(new ColorStateList(states, new int[]{c, Color.GRAY}));
    }

    /** The text of a TextView/EditText, never null. */
    public static String getEditableText(View v) {
        CharSequence t = ((TextView) v).getText();
        return t == null ? "" : t.toString();
    }

    public static boolean getCheckboxCheck(View v) {
        return ((CompoundButton) v).isChecked();
    }

    public static short getRating(View v) {
        return (short) Math.round(((RatingBar) v).getRating());
    }

    public static void setViewHeight(View v, int px) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px));
        } else {
            lp.height = px;
            v.requestLayout();
        }
    }

    public static void setDividerDrawable(View v, @DrawableRes int drawable) {
        LinearLayout ll = (LinearLayout) v;
        ll.setDividerDrawable(v.getContext().getDrawable(drawable));
        ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    /**
     * Blocking download of an image, or a "drawable://<id>" resource; the drawable holds no bitmap
     * when the download fails.
     */
    public static BitmapDrawable getDrawableFromURL(Resources res, String url) {
        if (url != null && url.startsWith("drawable://"))
            return new BitmapDrawable(res, BitmapFactory.decodeResource(res, Integer.parseInt(url.substring(11))));
        byte[] raw = url != null ? NetworkHelper.httpsGetRawRequest(url, 0) : null;
        Bitmap bmp = raw != null ? BitmapFactory.decodeByteArray(raw, 0, raw.length) : null;
        return new BitmapDrawable(res, bmp);
    }

    public static void forceCloseKeyboard(View v) {
        if (v == null)
            return;
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void simpleAnimate(View v, @AnimRes int anim, boolean show) {
        simpleAnimate(v, anim, show, null);
    }

    /** Runs the animation: the view is VISIBLE before it when show, GONE after it otherwise. */
    public static void simpleAnimate(View v, @AnimRes int anim, boolean show, Runnable onEnd) {
        Animation a = AnimationUtils.loadAnimation(v.getContext(), anim);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show)
                    v.setVisibility(View.GONE);
                if (onEnd != null)
                    onEnd.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        if (show || v.getVisibility() == View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.startAnimation(a);
        } else {
            v.setVisibility(View.GONE);
            if (onEnd != null)
                onEnd.run();
        }
    }

    /** The button expands or collapses the text. */
    public static void setExpandAction(View button, ExpandableTextView text) {
        button.setOnClickListener(v -> text.toggle());
    }

    /** Selected: the drawable as it is; otherwise its transformed look. */
    public static Drawable makeFilterSelector(Resources res, Drawable d, DrawableHelper.DrawableTransforms transform) {
        Bitmap b = DrawableHelper.toBitmap(d);
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(res, b));
        sel.addState(new int[]{}, new BitmapDrawable(res, DrawableHelper.transform(b, transform)));
        return sel;
    }

    public static ColorStateList makeFilterTextSelector(Resources res, @ColorRes int selected, @ColorRes int normal) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{res.getColor(selected, null), res.getColor(normal, null)});
    }

    /** Loads the image with Universal Image Loader and animates it once shown. */
    public static void imageLoadAndAnimate(ImageView img, String uri, @AnimRes int anim) {
        ImageLoader.getInstance().displayImage(uri, img, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), anim));
            }
        });
    }

    public static void imageLoadAndAnimate(ImageView img, byte[] raw, @AnimRes int anim) {
        if (raw == null || raw.length == 0)
            return;
        img.setImageBitmap(BitmapFactory.decodeByteArray(raw, 0, raw.length));
        img.startAnimation(AnimationUtils.loadAnimation(img.getContext(), anim));
    }
}
