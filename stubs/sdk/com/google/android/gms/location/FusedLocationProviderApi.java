package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' fused location provider. It answers from the device's own
 * location, the newest fix the framework's LocationManager has from any enabled provider.
 */
public class FusedLocationProviderApi {

    FusedLocationProviderApi() {}

    /** The device's newest location, or null when it has none. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Answers with one fix on the given looper: the device's location, or, when it has none,
     * onLocationAvailability saying that no location is available.
     */
    public PendingResult<Status> requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                                        final LocationCallback callback, Looper looper) {
        checkConnected(client);
        // The request's count and interval are ignored; Play services repeats until removed or
        // numUpdates is reached.
        new Handler(looper).post(() -> {
            Location location = getLastLocation(client);
            if (location != null) {
                callback.onLocationResult(new LocationResult(location));
            } else {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        });
        return new PendingResult<>(new Status(0));
    }

    /**
     * Ends a request. A request here gets its one answer and then holds nothing, so nothing is
     * left to remove.
     */
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        checkConnected(client);
        return new PendingResult<>(new Status(0));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
