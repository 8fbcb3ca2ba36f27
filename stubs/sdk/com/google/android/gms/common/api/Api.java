package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: the type of an API a GoogleApiClient is built with.
 */
public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NoOptions extends ApiOptions {}
    }
}
