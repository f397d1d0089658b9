/*
 * Subclasses the library map helper so that info windows use the app's title and body fonts, while
 * map init options pass through unchanged.
 */
package it.drabevan.semcaskel.data;

import android.content.Context;
import android.view.View;

import com.google.gson.JsonElement;
import com.mapbox.maps.MapInitOptions;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.semcaskel.R;

@SuppressWarnings("WeakerAccess")
public class MyMapViewHelper extends MapViewHelper {

    public MyMapViewHelper(final Context context, final View rootView, final String accessToken, final OnMapCallback mapCallback) {
        super(context, rootView, accessToken, mapCallback, false);
    }

    public MyMapViewHelper(Context context, View rootView, String accessToken, final OnMapCallback mapCallback, final OnMiniMapClick miniListener) {
        super(context, rootView, accessToken, mapCallback, miniListener, false);
    }

    @Override
    protected void populateInfoWindow(final View view, final JsonElement poiInfo) {
        super.populateInfoWindow(view, poiInfo);
        ViewHelper.setTextFont(view.findViewById(R.id.infowindow_title), AppConfig.AB_FONT);
        ViewHelper.setTextFont(view.findViewById(R.id.infowindow_description), AppConfig.STD_FONT);
    }

    @Override
    protected MapInitOptions customInitOpts(Context context, boolean mini, MapInitOptions opts) {
        return opts;
    }
}
