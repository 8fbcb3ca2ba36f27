/*
 * Reports screen opens and closes as Google Tag Manager data layer events named "openScreen" and
 * "closeScreen", each carrying the screen name under the "screenName" key.
 */
package com.peltario.taxiseven.utils;

import android.content.Context;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

// Пустой конструктор добавлен, чтобы не было возможности создания экземпляра класса
public class ScreenUtils {

    public static void pushOpenScreenEvent (Context context, String screenName) {
        TagManager.getInstance(context).getDataLayer().pushEvent("openScreen", DataLayer.mapOf("screenName", screenName));
    }

    public static void pushCloseScreenEvent (Context context, String screenName) {
        TagManager.getInstance(context).getDataLayer().pushEvent("closeScreen", DataLayer.mapOf("screenName", screenName));
    }

    private ScreenUtils() {}
}
