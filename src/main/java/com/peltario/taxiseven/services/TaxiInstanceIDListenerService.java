/*
 * When the instance-ID token is refreshed, starts RegistrationIntentService so that a new token is
 * fetched and subscribed.
 */
package com.peltario.taxiseven.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class TaxiInstanceIDListenerService extends InstanceIDListenerService
{
    @Override
    public void onTokenRefresh()
    {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
