package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Tag Manager's ContainerHolder: a loaded container and the load's status.
 */
public final class ContainerHolder implements Result {
    private final Container mContainer;
    private final Status mStatus;

    ContainerHolder(Container container, Status status) {
        mContainer = container;
        mStatus = status;
    }

    public Container getContainer() {
        return mContainer;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }
}
