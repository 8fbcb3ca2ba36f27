/*
 * Keeps the process-wide application instance, set in onCreate. The Core is built lazily on the
 * first getCore call, using the server_url string resource.
 */
package com.dalvelia.core;

import android.app.Application;

import com.peltario.taxiseven.R;

/**
 * Приложение: хранит единственный экземпляр ядра.
 */
public class T7Application extends Application {

    private static T7Application sInstance;

    private Core mCore;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    /**
     * Null until onCreate has run.
     */
    public static T7Application getInstance() {
        return sInstance;
    }

    public Core getCore() {
        if (mCore == null) {
            mCore = new Core(getString(R.string.server_url));
        }
        return mCore;
    }
}
