// Stand-in for midalib's IconDrawable (library source not in the project), written from its callers.
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

/**
 * A marker made of a base drawable with an icon on it. relCenter is the icon centre and relSize
 * its longest side, both as fractions of the base's width and height.
 */
public class IconDrawable {

    public static Drawable getIconDrawable(Resources res, Bitmap icon, PointF relCenter, float relSize, @DrawableRes int base) {
        return new BitmapDrawable(res, getIconDrawable(icon, relCenter, relSize, res.getDrawable(base, null)));
    }

    /** The base is tinted with the mask colour first. */
    public static Bitmap getIconDrawable(Bitmap icon, PointF relCenter, float relSize, @ColorInt int mask, Drawable base) {
        Drawable tinted = base.getConstantState() != null ? base.getConstantState().newDrawable().mutate() : base.mutate();
        tinted.setColorFilter(new PorterDuffColorFilter(mask, PorterDuff.Mode.MULTIPLY));
        return getIconDrawable(icon, relCenter, relSize, tinted);
    }

    public static Bitmap getIconDrawable(Bitmap icon, PointF relCenter, float relSize, Drawable base) {
        int w = Math.max(1, base.getIntrinsicWidth()), h = Math.max(1, base.getIntrinsicHeight());
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        base.setBounds(0, 0, w, h);
        base.draw(c);
        if (icon != null) {
            float side = relSize * Math.max(w, h);
            float scale = side / Math.max(icon.getWidth(), icon.getHeight());
            float iw = icon.getWidth() * scale / 2, ih = icon.getHeight() * scale / 2;
            float cx = relCenter.x * w, cy = relCenter.y * h;
            c.drawBitmap(icon, null, new RectF(cx - iw, cy - ih, cx + iw, cy + ih), new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        }
        return out;
    }
}
