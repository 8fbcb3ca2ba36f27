/*
 * Gets a GCM push registration token for the current user and reports it through
 * AuthenticationListener. initialize answers at once from the token stored in Settings when one
 * counts as valid. Otherwise it checks Google Play Services and registers with the sender IDs on
 * an AsyncTask. The result comes back on the main thread, where it is written to Settings and sets
 * the initialized flag. Settings is the shared store: getPushId reads it and onPostExecute writes
 * it, so a later initialize can succeed without network.
 */
package com.dalvelia.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMManager {
    private static final String LOGTAG = "T7GCMManager";

    private static final String DRIVER_SETTINGS_CLASS_NAME = "DriverSettings";

    private Context mContext;
    private Settings mSettings;

    private GoogleCloudMessaging mGCM;
    private String[] mSenderIds;

    private boolean mIsInitialized;

    public interface AuthenticationListener {
        public void onError(int resultCode, boolean isUserRecoverableError);
        public void onSuccess(String registrationToken);
    }

    /**
     * Конструктор
     * @param context Контекст приложения
     * @param settings Настройки авторизации
     * @param senderIds ID отправителей PUSH
     */
    public GCMManager(Context context, Settings settings, String[] senderIds) {
        // All three arguments are required; senderIds is passed unchanged to
        // GoogleCloudMessaging.register.
        if(context == null || settings == null || senderIds == null)
            throw new IllegalArgumentException("Argument must not be null");

        mContext = context;
        mSettings = settings;
        mSenderIds = senderIds;
        mIsInitialized = false;
    }

    /** Инициализирует GCM
     * @param authenticationListener Слушатель, принимающий результат
     */
    public void initialize(AuthenticationListener authenticationListener) {
        // This fast path is taken only after a registration in this instance succeeded and the
        // stored token still passes getPushId's checks.
        if(mIsInitialized && getPushId() != null) {
            if(authenticationListener != null)
                authenticationListener.onSuccess(getPushId());
            return;
        }

        // An unavailable Play Services reports its own status code, plus whether the user can
        // resolve it, for example through getErrorDialog.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if(resultCode != ConnectionResult.SUCCESS) {
            if(authenticationListener != null)
                authenticationListener.onError(
                        resultCode,
                        GooglePlayServicesUtil.isUserRecoverableError(resultCode)
                );
            return;
        }

        String pushId = getPushId();
        // A stored token that getPushId rejects is treated like no token, so registration starts
        // again.
        if(pushId == null || pushId.isEmpty()) {
            registerInBackground(authenticationListener);
        } else {
            if(authenticationListener != null)
                authenticationListener.onSuccess(pushId);
        }
    }

    /** Показывает, инициализирован ли GCM для заданного аккаунта
     * @return {@code true}, если GCM инициализирован
     */
    public boolean isInitialized() { return mIsInitialized; }

    /** Возвращает диалоговое окно с сообщением об ошибке, которое можно отобразить
     * @param resultCode Код ошибки
     * @param activity Активити
     * @param cancelListener Слушатель отмены диалогового окна
     * @return Диалоговое окно
     */
    public Dialog getErrorDialog(int resultCode, Activity activity, DialogInterface.OnCancelListener cancelListener) {
        // 9000 is the request code the dialog's activity result comes back with.
        return GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000, cancelListener);
    }

    /** Возвращает токен регистрации приложения, если регистрация была выполнена.
     * @return Токен регистрации приложения, если регистрация была выполнена, иначе {@code null}
     */
    public String getPushId() {
        String pushId = mSettings.getGCMId();
        if(pushId == null || pushId.isEmpty()) {
            return null;
        }

        // A stored token is returned only while the stored version code equals -1; any other value
        // makes this method return null, and initialize then registers anew.
        Integer registeredAppVersion = mSettings.getVersionCode();
        if(registeredAppVersion != -1) {
            return null;
        }

        return pushId;
    }

    /** Производит регистрацию GCMManager в фоновом потоке.
     */
    private void registerInBackground(final AuthenticationListener authenticationListener) {
        // Without a user ID, meaning null or 0, registration is not attempted and the listener
        // gets onError(-1, false), the same code used for a failed registration.
        final Integer userId = mSettings.getUserId();
        // The settings class name is taken on the calling thread so doInBackground only compares a
        // string.
        final String settingsName = mSettings.getClass().getSimpleName();
        if(userId == null || userId == 0) {
            if(authenticationListener != null)
                authenticationListener.onError(-1, false);
            return;
        }

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String pushId;
                try {
                    if (mGCM == null) {
                        mGCM = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // register blocks, so it runs on the AsyncTask's worker thread; an IOException
                    // leaves pushId null and reaches onError.
                    pushId = mGCM.register(mSenderIds);

                    if(pushId == null || pushId.isEmpty())
                        return null;

                    // When the settings object's class is named DriverSettings, the token obtained
                    // is discarded and the call ends as an error.
                    if(settingsName.equals(DRIVER_SETTINGS_CLASS_NAME))
                        return null;
                } catch (IOException ex) {
                    pushId = null;
                }
                return pushId;
            }

            @Override
            protected void onPostExecute(String pushId) {
                // onPostExecute runs on the main thread, so the token is stored and the flag set
                // before the listener is told.
                if(pushId != null && !pushId.isEmpty()) {
                    mSettings.setGCMId(pushId);
                    mIsInitialized = true;

                    if(authenticationListener != null)
                        authenticationListener.onSuccess(pushId);
                } else {
                    if(authenticationListener != null)
                        authenticationListener.onError(-1, false);
                }
            }
        }.execute();
    }
}
