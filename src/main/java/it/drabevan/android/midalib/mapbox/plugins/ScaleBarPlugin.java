/*
 * Draws a text scale bar inside a Mapbox MapView: a bordered TextView whose width spans a rounded
 * ground distance. The private constructor builds and adds the view, subscribes to camera changes
 * and draws once immediately; the public constructors pin it bottom-right and vary only color and
 * typeface. On each camera change, metres per pixel at the center latitude and zoom times the
 * minimum width in pixels gives a distance, capMeter rounds it down to a step, and the view is
 * resized to that step's pixel length with a km or m label. The bar is hidden when the distance is
 * over 1,000 km.
 */
package it.drabevan.android.midalib.mapbox.plugins;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.mapbox.maps.CameraState;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxMap;
import com.mapbox.maps.Projection;
import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData;
import com.mapbox.maps.plugin.delegates.listeners.OnCameraChangeListener;

public class ScaleBarPlugin implements OnCameraChangeListener {
    private MapView mapView;
    private MapboxMap mapboxMap;
    private TextView scaleText;

    /**
     * MARGIN, PADDING and MIN_WIDTH are in dp and are multiplied by the screen density; TEXT_SIZE
     * is in sp.
     */
    private final int MARGIN = 10;
    private final int PADDING = 4;
    private final int TEXT_SIZE = 10;
    private final int MIN_WIDTH = 124;
    /**
     * Minimum bar width in pixels, set in initTextView; it is 0 until then.
     */
    private int scaleMinWidthPx = 0;

    private ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap,
                            int gravity, int textColor, Typeface typeface) {

        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
        initTextView(mapView.getContext(), gravity, textColor, typeface);

        this.mapView.addView(scaleText);
        this.mapboxMap.addOnCameraChangeListener(this);
        // The event data is never read, so null works for this first draw from the current camera
        // state.
        onCameraChanged(null);
    }

    public ScaleBarPlugin(MapView mapView, MapboxMap map) {
        this(mapView, map, Gravity.BOTTOM|Gravity.RIGHT, android.R.color.black, Typeface.DEFAULT);
    }

    public ScaleBarPlugin(MapView mapView, MapboxMap map, @ColorRes int textColor) {
        this(mapView, map, Gravity.BOTTOM|Gravity.RIGHT, textColor, Typeface.DEFAULT);
    }

    public ScaleBarPlugin(MapView mapView, MapboxMap map, @ColorRes int textColor, Typeface typeface) {
        this(mapView, map, Gravity.BOTTOM|Gravity.RIGHT, textColor, typeface );
    }

    public void setMargins(int pixels) {
        setMargins(pixels, pixels, pixels, pixels);
    }

    public void setMargins(int left, int top, int right, int bottom) {
        // Needs the FrameLayout.LayoutParams set in initTextView, so it must not run before
        // initTextView.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scaleText.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        scaleText.invalidate();
    }

    /**
     * Width is in pixels and replaces the minimum width set in initTextView.
     */
    protected void resetWidth(int width) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scaleText.getLayoutParams();
        params.width = width;
        scaleText.requestLayout();
    }

    public void setLateralPadding(int pixels) {
        setPadding(pixels, 0, pixels, 0);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        scaleText.setPadding(left, top, right, bottom);
    }

    protected void initTextView(Context context, int gravity, @ColorRes int textColor, Typeface typeface) {
        scaleText = new TextView(context);
        // Starting width is MIN_WIDTH dp, for example 248 px at density 2.
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                (int) (MIN_WIDTH * context.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                gravity
        );
        this.scaleText.setLayoutParams(textParams);

        scaleMinWidthPx = (int) (MIN_WIDTH * context.getResources().getDisplayMetrics().density);
        setMargins((int) (MARGIN * context.getResources().getDisplayMetrics().density));
        setLateralPadding((int) (PADDING * this.scaleText.getResources().getDisplayMetrics().density));
        scaleText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        // textColor is a color resource id, used both for the border and, resolved through
        // getColor, for the text.
        this.scaleText.setBackground(new ScaleBarBorder(context.getResources(), textColor));
        this.scaleText.setTypeface(typeface);
        this.scaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        this.scaleText.setTextColor(context.getResources().getColor(textColor));
    }

    @Override
    public void onCameraChanged(CameraChangedEventData eventData) {
        CameraState cameraPosition = mapboxMap.getCameraState();
        double zoomedMeterPerPixel = Projection.getMetersPerPixelAtLatitude(cameraPosition.getCenter().latitude(),
                cameraPosition.getZoom());

        // Example: at 2.0 m/px and a 248 px minimum, 496 m caps to 250, so the label reads 250m
        // and the bar is 125 px wide.
        double cappedMeters = this.capMeter(zoomedMeterPerPixel, scaleMinWidthPx);
        if (cappedMeters != -1) {
            this.scaleText.setText(formatScaleText(cappedMeters));
            this.resetWidth((int)(cappedMeters / zoomedMeterPerPixel));
            this.scaleText.invalidate();
        }

        // -1 from capMeter hides the bar but keeps its space in the layout.
        this.scaleText.setVisibility(cappedMeters != -1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only values above 1000 switch to km: 1000 gives "1000m", 2000 gives "2km", 750000 gives
     * "750km".
     */
    protected String formatScaleText(double meters) {
        return (meters > 1000 ? (Math.round(meters/1000.0) + "km") : (Math.round(meters) + "m"));
    }

    /**
     * Returns the largest step not above the distance, from 1, 5, 10, 25, 50, 75, 100, 250, 500,
     * 750, 1000, 2000, 5000 up to 750000, or -1 above 1,000,000; for example 3200 gives 2000 and
     * exactly 1,000,000 gives 750000.
     */
    protected double capMeter(double meterPerPixel, double minWidth) {
        double width = meterPerPixel * minWidth;

        if (width > 1000000) {
            return -1;
        }
        else if (width >= 100000) {
            if (width >= 750000) {
                return 750000;
            } else if (width >= 500000) {
                return 500000;
            } else if (width >= 250000) {
                return 250000;
            } else {
                return 100000;
            }
        }
        else if (width >= 10000) {
            if (width >= 75000) {
                return 75000;
            } else if (width >= 50000) {
                return 50000;
            } else if (width >= 25000) {
                return 25000;
            } else {
                return 10000;
            }
        }
        else if (width >= 1000) {
            if (width >= 5000) {
                return 5000;
            } else if (width >= 2000) {
                return 2000;
            } else {
                return 1000;
            }
        }
        else if (width >= 100) {
            if (width >= 750) {
                return 750;
            } else if (width >= 500) {
                return 500;
            } else if (width >= 250) {
                return 250;
            } else {
                return 100;
            }
        }
        else if (width >= 75) {
            return 75;
        }
        else if (width >= 50) {
            return 50;
        }
        else if (width >= 25) {
            return 25;
        }
        else if (width >= 10) {
            return 10;
        }
        else if (width >= 5) {
            return 5;
        }
        else {
            // Any distance below 5, including zero, maps to 1.
            return 1;
        }
    }
}
