/*
 * Static helpers that inflate list rows with a text label and optional left and right images, and
 * that turn a content-type icon URL into an AR drawable or a map marker bitmap. The addItem
 * overloads chain: each builds on the text-only version and then adds an image. Icon URLs come
 * from getURLCustomType, and the render methods load that bitmap and return null when loading
 * yields nothing.
 */
package it.drabevan.semcaskel.components.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.mapbox.drawables.IconDrawable;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;

import org.apache.commons.lang.StringUtils;

public class MyViewHelper {

    public static View addItem(Context context, int layoutXML, String content, Typeface typeface, Object tag, View.OnClickListener ocl) {
        // Inflated with no parent. The layout must contain a TextView with id txtRight.
        View v = LayoutInflater.from(context).inflate(layoutXML, null);
        ((TextView)v.findViewById(R.id.txtRight)).setTypeface(typeface);
        ((TextView)v.findViewById(R.id.txtRight)).setText(content);
        // The tag and listener are set on the row root, so the click handler can recover the tag
        // from the clicked view.
        v.setTag(tag);
        v.setOnClickListener(ocl);
        return v;
    }
    public static View addItem(Context context, int layoutXML, Bitmap bmp, String content, Typeface typeface, Object tag, View.OnClickListener ocl) {
        View v = addItem(context, layoutXML, content, typeface, tag, ocl);
        ((ImageView)v.findViewById(R.id.imgLeft)).setImageBitmap(bmp);
        return v;
    }

    public static View addItem(Context context, int layoutXML, String url, boolean useCache, String content, Typeface typeface, Object tag, View.OnClickListener ocl) {
        View v = addItem(context, layoutXML, content, typeface, tag, ocl);
        // Hands the left image load to SEMCAUtils.imageLoad, passing the caller's cache flag.
        SEMCAUtils.imageLoad(((ImageView) v.findViewById(R.id.imgLeft)), url, useCache);
        return v;
    }

    public static View addItem(Context context, int layoutXML, String url, boolean useCache, String urlRight, String content, Typeface typeface, Object tag, View.OnClickListener ocl) {
        View v = addItem(context, layoutXML, url, useCache, content, typeface, tag, ocl);
        // The right image is loaded through the Universal Image Loader singleton and shown only
        // when a URL is given. Otherwise its visibility stays as the layout defines it.
        if (urlRight != null) {
            ImageLoader.getInstance().displayImage(urlRight, (ImageView) v.findViewById(R.id.imgRight));
            v.findViewById(R.id.imgRight).setVisibility(View.VISIBLE);
        }
        return v;
    }

    public static String getURLCustomType(ReleasePage p) {
        return getURLCustomType(p.getCustomType(), p.getCustomTypeIcon());
    }

    public static String getURLCustomType(String customTypeName, String customTypeNameIcon) {
        // An empty icon or the literal text "null" falls back to a path built from the type name.
        // For example, type "museum" gives contentType/museum.png, and an empty type gives
        // contentType/poi_generic.png.
        if (StringUtils.isEmpty(customTypeNameIcon) || "null".equals(customTypeNameIcon))
            return SEMCAInterface.getIconURL("contentType/" + (StringUtils.isEmpty(customTypeName)? "poi_generic": customTypeName) + ".png");
        else
            return SEMCAInterface.getIconURL(customTypeNameIcon);
    }

    public static Drawable renderARCustomType(Context ctx, ReleasePage p, boolean secureCon) {
        // A null bitmap makes this return null, so callers must handle a missing icon.
        Bitmap b = SEMCAUtils.rawImageLoad(ctx, getURLCustomType(p), secureCon);
        if (b != null) {
            return renderARDrawable(ctx.getResources(), b);
        }
        return null;
    }

       public static Drawable renderARDrawable(Resources res, Bitmap b) {
        return IconDrawable.getIconDrawable(res, b, AppConfig.AR_DRW_POINT, AppConfig.AR_DRW_SIZE, AppConfig.AR_BASE_DRW);
    }

    public static Bitmap renderMapCustomType(Context ctx, ReleasePage p, boolean secureCon) {
        Bitmap b = SEMCAUtils.rawImageLoad(ctx, getURLCustomType(p), secureCon);
        if (b != null) {
            return renderMapDrawable(ctx.getResources(), b);
        }
        return null;
    }

    public static Bitmap renderMapDrawable(Resources res, Bitmap b) {
        // -1 means no colour mask. Any other value is a colour resource id, resolved and passed as
        // the marker mask.
        if(AppTheme.MARKER_MAP_COLOR_MASK_R != -1)
            return IconDrawable.getIconDrawable(b, AppConfig.MAP_DRW_POINT, AppConfig.MAP_DRW_SIZE, res.getColor(AppTheme.MARKER_MAP_COLOR_MASK_R), res.getDrawable(AppConfig.MAP_BASE_DRW));
        else
            return IconDrawable.getIconDrawable(b, AppConfig.MAP_DRW_POINT, AppConfig.MAP_DRW_SIZE, res.getDrawable(AppConfig.MAP_BASE_DRW));
    }

    public static void toggleABProgress(AppCompatActivity ctx, boolean visible) {
        // A null activity is ignored. Otherwise the cast requires a MainActivity.
        if(ctx != null)
            ((MainActivity) ctx).setProgressVisibile(visible);
    }
}
