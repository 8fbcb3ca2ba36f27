package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap, without tiles or drawing. It keeps the camera: each move,
 * animation or drag of the map view changes the centre and posts onCameraChange to the main
 * looper, for the listener set when it is delivered. With my-location on it follows the device's
 * location from the framework's LocationManager.
 */
public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    private OnCameraChangeListener mCameraChangeListener;
    private OnMyLocationChangeListener mMyLocationChangeListener;
    private Location mMyLocation;
    private LocationListener mLocationListener;

    GoogleMap(Context context) {
        mContext = context;
    }

    /**
     * Padding is ignored; the real map shifts its centre and controls by it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(mCamera));
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /**
     * Removes nothing, as markers are not kept here; Play services' clear() removes every marker,
     * shape and overlay.
     */
    public void clear() {
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationChangeListener = listener;
    }

    public Location getMyLocation() {
        return mMyLocation;
    }

    /** On: the newest known fix, then every fix the enabled providers report. Off: none. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (!enabled) {
            if (mLocationListener != null) {
                manager.removeUpdates(mLocationListener);
                mLocationListener = null;
            }
            mMyLocation = null;
            return;
        }
        if (mLocationListener != null) {
            return;
        }
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mLocationListener == this) {
                    onMyLocation(location);
                }
            }
        };
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
            manager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
        }
        if (newest != null) {
            final Location first = newest;
            final LocationListener listener = mLocationListener;
            mHandler.post(() -> listener.onLocationChanged(first));
        }
    }

    private void onMyLocation(Location location) {
        mMyLocation = location;
        if (mMyLocationChangeListener != null) {
            mMyLocationChangeListener.onMyLocationChange(location);
        }
    }

    /** A drag on the map view by (dx, dy) pixels moves the centre the other way. */
    void drag(float dx, float dy) {
        float density = mContext.getResources().getDisplayMetrics().density;
        // Degrees of longitude per pixel: the world is 256 dp wide at zoom 0 and doubles per level.
        double degrees = 360 / (256 * density * Math.pow(2, mCamera.zoom));
        LatLng target = mCamera.target;
        setCamera(CameraPosition.fromLatLngZoom(new LatLng(
                target.latitude + dy * degrees * Math.cos(Math.toRadians(target.latitude)),
                target.longitude - dx * degrees), mCamera.zoom));
    }

    private void setCamera(final CameraPosition camera) {
        mCamera = camera;
        mHandler.post(() -> {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(camera);
            }
        });
    }
}
