package com.peltario.taxiseven;

import com.dalvelia.core.T7Application;
import com.peltario.taxiseven.services.TaxiServices;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.SettingsManager;

/**
 * The client app: the settings store, the one Core and the Google Play services.
 */
public class T7ClientApplication extends T7Application {

    /**
     * Points to the same object as T7Application.sInstance. It lets getInstance() here return the
     * client type without a cast.
     */
    private static T7ClientApplication sInstance;

    private TaxiServices mServices;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // The managers' constructors already read the settings, so the store is set up first
        SettingsManager.init(this);
        // Builds the Core during start-up rather than on first use.
        getCore();
        // Created last, so getServices() returns null until onCreate reaches this line.
        mServices = new TaxiServices(this);
    }

    public static T7ClientApplication getInstance() {
        return sInstance;
    }

    public TaxiServices getServices() {
        return mServices;
    }

    public ClientSettingsManager getSettings() {
        return ClientSettingsManager.instance();
    }
}
