// Stand-in for midalib's TextDrawable (library source not in the project), written from its callers.
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

/** Map labels: text drawn into a bitmap, optionally over a halo. */
public class TextDrawable {

    public static Paint forgeTextPaint(Resources res, Typeface font, @ColorRes int color, @DimenRes int size) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(font);
        p.setColor(res.getColor(color, null));
        p.setTextSize(res.getDimension(size));
        return p;
    }

    /** The same text stroked thick, drawn under the text as a halo. */
    public static Paint forgeShadowPaint(Resources res, Typeface font, @ColorRes int color, @DimenRes int size) {
        Paint p = forgeTextPaint(res, font, color, size);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setStrokeWidth(p.getTextSize() / 5);
        return p;
    }

    public static Bitmap getTextMarkerBitmap(Resources res, String text, Paint paint) {
        return getTextMarkerBitmap(res, text, paint, null);
    }

    public static Bitmap getTextMarkerBitmap(Resources res, String text, Paint paint, Paint shadow) {
        if (text == null)
            text = "";
        int pad = (int) Math.ceil(shadow != null ? shadow.getStrokeWidth() : 1);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int w = (int) Math.ceil(paint.measureText(text)) + pad * 2;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + pad * 2;
        Bitmap b = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (shadow != null)
            c.drawText(text, pad, pad - fm.ascent, shadow);
        c.drawText(text, pad, pad - fm.ascent, paint);
        return b;
    }
}
