package com.google.android.gms.tagmanager;

/**
 * Stand-in for Google Tag Manager's Container: the loaded container, by its id.
 */
public final class Container {
    private final String mContainerId;

    Container(String containerId) {
        mContainerId = containerId;
    }

    public String getContainerId() {
        return mContainerId;
    }
}
