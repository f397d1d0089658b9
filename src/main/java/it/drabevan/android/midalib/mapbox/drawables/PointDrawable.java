// Stand-in for midalib's PointDrawable (library source not in the project), written from its callers.
package it.drabevan.android.midalib.mapbox.drawables;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;

public class PointDrawable {

    /** A round dot of the given diameter and colour. */
    public static Bitmap getPointMarkerBitmap(Resources res, @DimenRes int size, @ColorRes int color) {
        int s = Math.max(1, res.getDimensionPixelSize(size));
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(res.getColor(color, null));
        new Canvas(b).drawCircle(s / 2f, s / 2f, s / 2f, p);
        return b;
    }
}
