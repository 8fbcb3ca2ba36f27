package com.peltario.taxiseven.services;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Wraps a Google Play services client with the location API: start() connects it, and the
 * connection callbacks map to CONNECTED, SUSPENDED or FAILED for every registered listener.
 * Listeners sit in a weak-keyed set, so one that nothing else references can be collected and
 * silently drop out. The location methods need a connected client; otherwise getLastKnownLocation
 * returns null and requestLocationUpdate reports unavailable. A location request asks for one
 * high-accuracy fix, and its callbacks arrive on the main looper.
 */
public class TaxiServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient mGoogleApiClient;
    /**
     * Weak keys mean callers must hold their own strong reference to a listener, or it may stop
     * receiving state changes; adding the same listener twice has no effect.
     */
    private Set<TaxiServicesListener> mServicesListenersSet = Collections.newSetFromMap(new WeakHashMap<TaxiServicesListener, Boolean>());
    private Context mContext;

    public TaxiServices(Context context)
    {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mContext = context;
    }

    public void start()
    {
        // Connection is asynchronous; the outcome arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        informWithState(TaxiServicesListener.ServicesState.CONNECTED);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        informWithState(TaxiServicesListener.ServicesState.SUSPENDED);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        informWithState(TaxiServicesListener.ServicesState.FAILED);
    }

    public void addServicesListener(TaxiServicesListener listener)
    {
        mServicesListenersSet.add(listener);
    }

    public boolean isServicesConnected()
    {
        return mGoogleApiClient.isConnected();
    }

    public interface TaxiServicesListener
    {
        enum ServicesState{CONNECTED, SUSPENDED, FAILED}

        void onServicesAvailabilityChanged(ServicesState state);
    }

    private void informWithState(TaxiServicesListener.ServicesState state)
    {
        // Walks a snapshot-free iterator, so a listener must not add listeners to this set from
        // inside its callback.
        Iterator<TaxiServices.TaxiServicesListener> itr = mServicesListenersSet.iterator();
        while (itr.hasNext())
        {
            TaxiServices.TaxiServicesListener listener = itr.next();
            listener.onServicesAvailabilityChanged(state);
        }
    }

    @Nullable
    public Location getLastKnownLocation()
    {
        // Without a connected client the fused provider cannot be asked, so null stands for both
        // not connected and no known location.
        if (mGoogleApiClient.isConnected())
        {
            return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        else
        {
            return null;
        }
    }

    public static interface TaxiServicesLocationListener
    {
        void onLocationUpdate(Location location);

        void onLocationUnavailable();
    }

    public void requestLocationUpdate(final TaxiServicesLocationListener locationServiceListener)
    {
        if (mGoogleApiClient.isConnected())
        {
            // setNumUpdates(1) ends the request by itself after one result, so the success path
            // needs no explicit removal.
            LocationRequest locationRequest = new LocationRequest().setNumUpdates(1).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new LocationCallback()
            {
                @Override
                public void onLocationResult(LocationResult result)
                {
                    if (locationServiceListener != null)
                    {
                        // A successful fix is delivered here; onLocationAvailability adds nothing
                        // when location is available.
                        locationServiceListener.onLocationUpdate(result.getLastLocation());
                    }
                }

                @Override
                public void onLocationAvailability(LocationAvailability availability)
                {
                    if (locationServiceListener != null)
                    {
                        // Without a live fix, fall back to the last known location; only report
                        // unavailable when that is null too. That is the one answer, so the
                        // request ends here.
                        if (!availability.isLocationAvailable())
                        {
                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                            Location loc = getLastKnownLocation();
                            if (loc != null)
                            {
                                locationServiceListener.onLocationUpdate(loc);
                            }
                            else
                            {
                                locationServiceListener.onLocationUnavailable();
                            }
                        }
                    }
                }
            }, mContext.getMainLooper());
        }
        else
        {
            // Posting rather than calling directly keeps the callback asynchronous and on the main
            // thread, as in the connected case.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (locationServiceListener != null)
                    {
                        locationServiceListener.onLocationUnavailable();
                    }
                }
            });
        }
    }
}
