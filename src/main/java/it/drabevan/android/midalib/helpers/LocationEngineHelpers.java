/*
 * Reads the device location through the fused location provider of Google Play services, either as
 * a one-shot last known fix or as a stream of updates. The one-shot methods turn every failure or
 * cancellation into a null location, so callers only need a null check. The blocking
 * getLastLocation waits on the future that getLastLocationFuture builds. No permission check is
 * made here, so callers must already hold location permission.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java9.util.concurrent.CompletableFuture;

@SuppressWarnings({"unused", "MissingPermission"})
public class LocationEngineHelpers {

    // Blocks the calling thread for up to 1.5 seconds. A timeout, an interruption or any other
    // exception gives null, the same as having no fix. Call it off the main thread, since the task
    // listeners in getLastLocationFuture are registered without an executor and so run on the main
    // thread.
    public static Location getLastLocation(Context context) {
        try {
            Future<Location> lastLocationFuture = getLastLocationFuture(context);
            return lastLocationFuture.get(1500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    // Success completes the future with the fix, which the provider may itself give as null when
    // no location is known. Failure and cancellation also complete it with null, so get() does not
    // throw for a provider error.
    public static Future<Location> getLastLocationFuture(Context context) {
        CompletableFuture<Location> result = new CompletableFuture<>();
        LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                .addOnSuccessListener(result::complete)
                .addOnFailureListener(exception -> result.complete(null))
                .addOnCanceledListener(() -> result.complete(null));
        return result;
    }

    // Always answers once through onLocationChanged. On failure the stack trace is printed first
    // and then null is passed, and cancellation also passes null.
    public static void getLastLocationAsync(Context context, LocationListener listener) {
        LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                .addOnSuccessListener(listener::onLocationChanged)
                .addOnFailureListener(exception -> {
                    exception.printStackTrace();
                    listener.onLocationChanged(null);
                })
                .addOnCanceledListener(() -> listener.onLocationChanged(null));
    }

    public static void startLocationRequests(Context context, LocationListener listener) {
        // Builder(1000) and setIntervalMillis(1000) both set a 1000 ms interval. Updates are
        // delivered on the main looper and continue until stopLocationRequests is called with the
        // same listener instance.
        LocationRequest locationRequest = new LocationRequest.Builder(1000)
                .setIntervalMillis(1000)
                .build();
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(locationRequest, listener, Looper.getMainLooper());
    }

    public static void stopLocationRequests(Context context, LocationListener listener) {
        LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(listener);
    }
}
