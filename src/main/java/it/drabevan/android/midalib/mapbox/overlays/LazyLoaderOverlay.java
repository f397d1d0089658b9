/*
 * Reloads map data for the visible area once the camera has settled. Camera events arrive in run,
 * which skips them while paused or during a gesture and starts a refresh only when the rounded
 * zoom changes or the center moves more than 75 m. startRefresh debounces by posting updateJob 350
 * ms later on the map view and removing any pending post first. updateJob reads the camera and
 * visible bounds, calls the listener's runUpdate on a new thread, and posts the result to
 * processToMap on the main looper, with updateRunning(true) and updateRunning(false) around each
 * load. pause and resume toggle okForRunning, and quitAll clears the map view and listener so
 * later callbacks return early.
 */
package it.drabevan.android.midalib.mapbox.overlays;

import android.os.Handler;
import android.os.Looper;

import com.mapbox.maps.CameraChanged;
import com.mapbox.maps.CameraChangedCallback;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.MapboxMap;
import com.mapbox.turf.TurfConstants;
import com.mapbox.turf.TurfMeasurement;

import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;

public class LazyLoaderOverlay implements CameraChangedCallback {

    private static final int START_DELAY = 350; // in ms
    private static final double SCROLL_THRESHOLD = 75.0;

    private MapViewHelper mapView;
    private LazyLoaderListener callback;

    /**
     * Background thread of the load in progress, or null when none; the thread clears it itself
     * when it finishes.
     */
    private Thread refreshThread = null;

    /**
     * Last camera seen by run; null until the first event, so that event always starts a refresh.
     */
    private CameraState lastCameraPos;
    private boolean okForRunning = true;

    public LazyLoaderOverlay(MapViewHelper mapView, LazyLoaderListener callback) {
        this.mapView = mapView;
        this.lastCameraPos = null;
        this.callback = callback;

        // The subscription is made later on the main thread; if the map is still null then, no
        // camera events ever reach run.
        new Handler(Looper.getMainLooper()).post(() -> {
            MapboxMap map = mapView.getRealMap();
            if (map != null)
                map.subscribeCameraChanged(this);
        });
    }

    public void resume() {
        this.okForRunning = true;
        startRefresh();
    }

    public void pause() {
        this.okForRunning = false;
        quitCurrent();
    }

    @Override
    public void run(CameraChanged cameraChanged) {
        if (this.mapView == null)
            return;

        // Returning here also leaves lastCameraPos unchanged, so after a gesture the new camera is
        // compared with the position from before it.
        if (!this.okForRunning || this.mapView.getRealMap().isGestureInProgress())
            return;

        CameraState newPos = this.mapView.getCameraPosition();
        if (!isSameCameraPosition(lastCameraPos, newPos))
            startRefresh();

        // Recorded even when no refresh started, so slow drifts of under 75 m per event can add up
        // without triggering a reload.
        this.lastCameraPos = newPos;
    }

    private final Runnable updateJob  = new Runnable() {
        @Override
        public synchronized void run() {
            // A previous load is only interrupted, which stops it only if runUpdate reacts to
            // interruption.
            if (refreshThread != null) {
                refreshThread.interrupt();
                refreshThread = null;
            }

            if (mapView == null || callback == null)
                return;

            // Camera and bounds are read here, on the thread that runs the view's post, because
            // the worker thread below only receives these copies.
            final CameraState cameraPosition = mapView.getCameraPosition();
            final CoordinateBounds screenRect = mapView.getVisibleArea();
            if (callback != null)
                callback.updateRunning(true);

            refreshThread = new Thread(() -> {
                if (cameraPosition == null || screenRect == null || callback == null) {
                    if (callback != null)
                        new Handler(Looper.getMainLooper()).post(() -> callback.updateRunning(false));
                    refreshThread.interrupt();
                    refreshThread = null;
                    return;
                }

                final MapData data = callback.runUpdate(screenRect, cameraPosition);
                // okForRunning is checked after the load, so results that finish after pause are
                // dropped.
                if (data != null && mapView != null && okForRunning) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (mapView != null)
                            mapView.processToMap(data, false);
                    });
                }

                try {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (callback != null)
                            callback.updateRunning(false);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                refreshThread = null;
            });
            refreshThread.start();
        }
    };

    public void startRefresh() {
        if (!this.okForRunning)
            return;

        if (mapView == null || mapView.getMapView() == null)
            return;

        // Debounce: camera events at 0, 100 and 200 ms leave a single run at 550 ms.
        mapView.getMapView().removeCallbacks(updateJob);
        mapView.getMapView().postDelayed(updateJob, START_DELAY);
    }

    /**
     * Does not clear refreshThread or cancel a pending updateJob; pause also clears okForRunning,
     * so a load that still completes is not applied.
     */
    public void quitCurrent() {
        Thread current = refreshThread;
        if (current != null) {
            current.interrupt();
        }
    }

    public void quitAll() {
        quitCurrent();

        if (mapView != null && mapView.getMapView() != null) {
            mapView.getMapView().removeCallbacks(updateJob);
            mapView = null;
        }

        callback = null;
    }

    /**
     * Rules: no old position means different, no new position means same. Zoom is compared
     * rounded, so 14.4 and 14.6 (14 vs 15) differ while 14.6 and 15.4 match.
     */
    private static boolean isSameCameraPosition(CameraState oldPos, CameraState newPos) {
        if (oldPos == null)
            return false;

        if (newPos == null)
            return true;

        if (Math.round(oldPos.getZoom()) != Math.round(newPos.getZoom()))
            return false;

        if (oldPos.getCenter().equals(newPos.getCenter()))
            return true;

        // Small moves of the center count as the same position
        double distance = TurfMeasurement.distance(oldPos.getCenter(), newPos.getCenter(), TurfConstants.UNIT_METERS);
        // Moves up to 75 m do not refresh.
        return distance <= SCROLL_THRESHOLD;
    }

    /**
     * runUpdate runs on a background thread and may return null to skip drawing;
     * updateRunning(false) is posted to the main looper.
     */
    public interface LazyLoaderListener {
        void updateRunning(boolean running);

        MapData runUpdate(CoordinateBounds screenRect, CameraState cameraPosition);
    }
}
