package com.peltario.taxiseven;

import com.dalvelia.core.T7Application;
import com.peltario.taxiseven.services.TaxiServices;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.SettingsManager;

/**
 * Приложение клиента: хранилище настроек, единственное ядро и службы Google Play.
 */
public class T7ClientApplication extends T7Application {

    private static T7ClientApplication sInstance;

    private TaxiServices mServices;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Настройки читают уже конструкторы менеджеров, поэтому хранилище готовится первым
        SettingsManager.init(this);
        getCore();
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
