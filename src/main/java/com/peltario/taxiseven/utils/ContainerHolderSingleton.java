package com.peltario.taxiseven.utils;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the Tag Manager container loaded at start-up.
 */
public class ContainerHolderSingleton {

    /**
     * Null until setContainerHolder is called. Each call replaces the held container.
     */
    private static ContainerHolder sContainerHolder;

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }

    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private ContainerHolderSingleton() {}
}
