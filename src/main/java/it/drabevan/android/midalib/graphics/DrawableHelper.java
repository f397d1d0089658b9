// Stand-in for midalib's DrawableHelper (library source not in the project), written from its callers.
package it.drabevan.android.midalib.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;

public class DrawableHelper {

    /** Looks of a filter icon that is switched off. */
    public enum DrawableTransforms { Alpha50, TintGrey, GrayScale }

    /** Tints the drawable itself (every user of this instance sees the colour). */
    public static void tintDrawable(Context ctx, Drawable d, @ColorRes int color) {
        d.setTint(ctx.getColor(color));
    }

    /** The drawable as it draws now (tint included), at its intrinsic size. */
    static Bitmap toBitmap(Drawable d) {
        int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Rect old = new Rect(d.getBounds());
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(b));
        d.setBounds(old);
        return b;
    }

    static Bitmap transform(Bitmap src, DrawableTransforms t) {
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        switch (t) {
            case Alpha50:
                p.setAlpha(128);
                break;
            case TintGrey:
                p.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN));
                break;
            case GrayScale:
                ColorMatrix m = new ColorMatrix();
                m.setSaturation(0);
                p.setColorFilter(new ColorMatrixColorFilter(m));
                break;
        }
        Bitmap b = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(b).drawBitmap(src, 0, 0, p);
        return b;
    }
}
