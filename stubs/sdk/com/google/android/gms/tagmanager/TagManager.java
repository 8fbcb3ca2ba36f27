package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Tag Manager's TagManager. There is no tag server: a container load always
 * succeeds, its container handed over on the main looper.
 */
public final class TagManager {
    private static TagManager sInstance;

    private final DataLayer mDataLayer = new DataLayer();

    private TagManager() {}

    public static synchronized TagManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TagManager();
        }
        return sInstance;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
    }

    /**
     * Both arguments are ignored: unlike Tag Manager, nothing is fetched, and the load always
     * succeeds with a new Container.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult<>(new ContainerHolder(new Container(), new Status(0)));
    }

    public DataLayer getDataLayer() {
        return mDataLayer;
    }
}
