package com.google.android.gms.tagmanager;

/**
 * Stand-in for Google Tag Manager's Container: a loaded container.
 */
public final class Container {

    Container() {}
}
