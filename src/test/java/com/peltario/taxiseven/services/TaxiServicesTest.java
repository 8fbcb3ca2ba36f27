/*
 * Tests the app's TaxiServices wrapper under Robolectric. A shared helper starts it and checks
 * that CONNECTED is reported once, and only after the main looper runs. Each test then asks for
 * one location, with or without a last known GPS fix set on the shadow LocationManager, and checks
 * the single callback it gets. A listener that records every callback in arrival order lets one
 * list comparison check both which callbacks came and in what order.
 */
package com.peltario.taxiseven.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.peltario.taxiseven.T7ClientApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Play services wrapper: connecting, and one location fix from the device.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxiServicesTest {

    /** Records every call a TaxiServices listener gets. */
    static class Heard implements TaxiServices.TaxiServicesListener, TaxiServices.TaxiServicesLocationListener {
        /**
         * Holds a ServicesState, a Location or the string "unavailable", in the order the
         * callbacks came.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onServicesAvailabilityChanged(ServicesState state) {
            calls.add(state);
        }

        @Override
        public void onLocationUpdate(Location location) {
            calls.add(location);
        }

        @Override
        public void onLocationUnavailable() {
            calls.add("unavailable");
        }
    }

    /**
     * Connects the app's TaxiServices instance and returns it. The check before idling proves that
     * the state is reported asynchronously and not from within start().
     */
    private TaxiServices connected() {
        TaxiServices services = T7ClientApplication.getInstance().getServices();
        Heard heard = new Heard();
        services.addServicesListener(heard);
        services.start();
        assertTrue("reported later, not inside start()", heard.calls.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(TaxiServices.TaxiServicesListener.ServicesState.CONNECTED), heard.calls);
        assertTrue(services.isServicesConnected());
        return services;
    }

    @Test
    public void locationRequestHandsBackTheDevicesLocation() {
        TaxiServices services = connected();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) T7ClientApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        // Gives the shadow LocationManager a last known GPS fix to hand back.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Heard heard = new Heard();
        services.requestLocationUpdate(heard);
        shadowOf(getMainLooper()).idle();

        // Exactly one callback, and it is the fix set above: 59.93 within 1e-9.
        assertEquals(1, heard.calls.size());
        assertEquals(59.93, ((Location) heard.calls.get(0)).getLatitude(), 1e-9);
    }

    @Test
    public void locationRequestReportsNoneWithoutALocation() {
        TaxiServices services = connected();

        Heard heard = new Heard();
        services.requestLocationUpdate(heard);
        shadowOf(getMainLooper()).idle();

        // With no last known location set, the only callback is onLocationUnavailable.
        assertEquals(List.of("unavailable"), heard.calls);
    }
}
