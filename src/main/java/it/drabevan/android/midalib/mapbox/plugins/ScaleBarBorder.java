// Stand-in for midalib's ScaleBarBorder (library source not in the project), written from its caller.
package it.drabevan.android.midalib.mapbox.plugins;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;

/** Scale-bar outline: a bottom line with a tick at each end, in the given colour. */
public class ScaleBarBorder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleBarBorder(Resources res, @ColorRes int color) {
        paint.setColor(res.getColor(color, null));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * res.getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float h = paint.getStrokeWidth() / 2;
        float l = b.left + h, r = b.right - h, bottom = b.bottom - h, top = b.top + b.height() / 2f;
        canvas.drawLine(l, bottom, r, bottom, paint);
        canvas.drawLine(l, top, l, bottom, paint);
        canvas.drawLine(r, top, r, bottom, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
