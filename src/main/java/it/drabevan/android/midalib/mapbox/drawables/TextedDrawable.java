// Stand-in for midalib's TextedDrawable (library source not in the project), written from its callers.
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

/** A marker with a short text (an index number) centred on a point of it. */
public class TextedDrawable {

    private static Paint defaultPaint = forgePaint(null, 0, 0, true);

    /** Sets the paint used when getTextedDrawable gets none. */
    public static void initPaint(Resources res, @DimenRes int size, @ColorRes int color, boolean bold) {
        defaultPaint = forgePaint(res, size, color, bold);
    }

    public static Paint forgePaint(Resources res, @DimenRes int size, @ColorRes int color, boolean bold) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        if (res != null) {
            p.setColor(res.getColor(color, null));
            p.setTextSize(res.getDimension(size));
        }
        return p;
    }

    /** relAnchor is the text centre as fractions of the base's width and height. */
    public static Bitmap getTextedDrawable(String text, PointF relAnchor, Drawable base, Paint paint) {
        if (paint == null)
            paint = defaultPaint;
        int w = Math.max(1, base.getIntrinsicWidth()), h = Math.max(1, base.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        base.setBounds(0, 0, w, h);
        base.draw(c);
        Paint.FontMetrics fm = paint.getFontMetrics();
        c.drawText(text, relAnchor.x * w, relAnchor.y * h - (fm.ascent + fm.descent) / 2, paint);
        return b;
    }
}
