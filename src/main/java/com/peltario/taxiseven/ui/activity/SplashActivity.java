/*
 * Runs the app's startup sequence: it waits for Google Play services, gets a push registration
 * token, and then makes server calls one after another until it can open the login screen or the
 * main screen. The chain runs in a fixed order. The token broadcast starts the version check, and
 * a matching version starts the session check. A valid session then starts the device-info upload,
 * followed by tariffs, payment cards and the profile, each stored in a shared manager singleton
 * before the next call. Every step offers retry or close on failure, and any callback that arrives
 * after the activity is finishing or destroyed is ignored. Alongside this it starts analytics and
 * tag-manager loading and records order parameters from a deep link.
 */
package com.peltario.taxiseven.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.mobileapptracker.MobileAppTracker;
import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.methods.CheckSessionMethod;
import com.peltario.taxiseven.core.methods.GetAllPaymasterTokensMethod;
import com.peltario.taxiseven.core.methods.GetAllTariffsMethod;
import com.peltario.taxiseven.core.methods.GetProfileMethod;
import com.peltario.taxiseven.core.methods.GetVersionMethod;
import com.peltario.taxiseven.core.methods.SetDeviceInfoMethod;
import com.peltario.taxiseven.core.schemas.DeviceInfo;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.ProfileOutput;
import com.peltario.taxiseven.core.schemas.requests.CheckSessionMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAllPaymasterTokensMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAllTariffsMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetVersionMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.SetDeviceInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CheckSessionMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAllPaymasterTokensMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAllTariffsMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetProfileMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetVersionMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.SetDeviceInfoMethodResponse;
import com.peltario.taxiseven.services.RegistrationIntentService;
import com.peltario.taxiseven.services.TaxiServices;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.ContainerHolderSingleton;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.ExpirationDateHelper;
import com.peltario.taxiseven.utils.ScreenUtils;
import com.peltario.taxiseven.utils.SravniTaxiOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself as a TaxiServices listener only when Google Play services are not yet
 * connected, so onServicesAvailabilityChanged is the entry point for that case.
 */
public class SplashActivity extends FragmentActivity
        implements TaxiServices.TaxiServicesListener {

    /**
     * Tag Manager container to load; the bundled R.raw.gtm_default_container is used when no newer
     * saved or network container is chosen.
     */
    private static final String CONTAINER_ID = "GTM-XXXXXXX";

    /**
     * Each of these fields holds the last request of its kind so that a repeated call can cancel a
     * request still in flight before replacing it.
     */
    private CheckSessionMethod mCheckSessionMethod;
    private GetVersionMethod mGetVersionMethod;
    private SetDeviceInfoMethod mDeviceInfoMethod;
    private GetAllTariffsMethod mGetAllTariffsMethod;
    private GetAllPaymasterTokensMethod mGetAllPaymasterTokensMethod;
    private GetProfileMethod mGetProfileMethod;

    /**
     * Created in onCreate and registered with LocalBroadcastManager only in
     * startRegistrationService; its onReceive is what starts the server call chain.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Set true in onCreate and false in onDestroy; every server callback checks it together with
     * isFinishing() and returns early, so no dialog or navigation happens on a dead activity.
     */
    private boolean mIsRunning = false;

    /**
     * Non-null only after a deep link carried all five order parameters; goToActivity reads it to
     * flag the main screen intent.
     */
    private SravniTaxiOrder mSravniTaxiOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Must be set before any request can be started, otherwise the very first callback would
        // be dropped by its mIsRunning guard.
        mIsRunning = true;

        // Hides the status and navigation bars and lays the content out as if they were already
        // hidden, so the splash layout does not shift when the bars appear or disappear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Portrait lock is requested at runtime; a rotation before this takes effect still
        // recreates the activity and restarts the whole chain from onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Объявляем receiver (broadcast для регистрации в GCM)
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The token may be null if the broadcast carries no extra; it is stored as given
                // and later sent as the push id in setDeviceInfo.
                final String gcmId = intent.getStringExtra(RegistrationIntentService.GCM_TOKEN);
                ClientSettingsManager.instance().setGCMId(gcmId);
                // Starts the server chain only after the token is stored, so setDeviceInfo further
                // down always reads the token from this registration.
                getVersion();
            }
        };

        // Подключение к служба GooglePlay Services
        if (!T7ClientApplication.getInstance().getServices().isServicesConnected()) {
            // The listener added here receives FAILED or CONNECTED; only CONNECTED goes on to
            // startRegistrationService.
            connectToGooglePlayServices();
        } else {
            // Services are already connected, so registration starts immediately without waiting
            // for a listener callback.
            startRegistrationService();
        }

        // Google Tag Manager
        TagManager.getInstance(this).setVerboseLoggingEnabled(true);

        // The result callback waits up to 2 seconds and then receives whichever container is
        // available, possibly the bundled default; the holder is published through
        // ContainerHolderSingleton for other screens to read.
        TagManager.getInstance(this)
                .loadContainerPreferNonDefault(CONTAINER_ID, R.raw.gtm_default_container)
                .setResultCallback(new ResultCallback<ContainerHolder>() {
                    @Override
                    public void onResult(ContainerHolder containerHolder) {
                        ContainerHolderSingleton.setContainerHolder(containerHolder);
                        containerHolder.getContainer();
                        if (!containerHolder.getStatus().isSuccess()) {
                            ContainerHolderSingleton.setContainerHolder(containerHolder);
                        }
                    }
                }, 2, TimeUnit.SECONDS
        );

        // MobileAppTracker

        final MobileAppTracker mobileAppTracker = MobileAppTracker.getInstance();

        // A stored user id marks this install as an existing user for MobileAppTracker
        // attribution; with no id the default is left unchanged.
        if (ClientSettingsManager.instance().getUserId() != null) {
            mobileAppTracker.setExistingUser(true);
        }

        // получаем идентификатор из сервисов Google Play
        Runnable dispatcher = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the background thread created below, because the Play services
                    // advertising id lookup blocks and must not run on the main thread.
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                    String advertId = idInfo.getId();
                    boolean limitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
                    mobileAppTracker.setGoogleAdvertisingId(advertId, limitAdTrackingEnabled);
                } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException exception) {
                    // Fallback when the advertising id cannot be read for any of the caught
                    // reasons; the tracker then gets the device ANDROID_ID instead of an
                    // advertising id.
                    String androidId = Settings.Secure.getString(SplashActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    mobileAppTracker.setAndroidId(androidId);
                }
            }
        };
        // Fire-and-forget thread; it does not hold up the server chain, and the tracker may get
        // its id after measureSession in onResume has already run.
        new Thread(dispatcher).start();

        // The launch intent is checked here and later intents in onNewIntent, so a deep link works
        // both on a cold start and when the activity is reused.
        checkForSravniTaxiIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so analytics get one open and one close event per visible period,
        // tagged with the simple class name "SplashActivity".
        ScreenUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ScreenUtils.pushCloseScreenEvent(this, getClass().getSimpleName());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before unregistering so that any server callback still queued after this point
        // is ignored.
        mIsRunning = false;
        // Balances the registration in startRegistrationService; after this the token broadcast no
        // longer reaches this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Facebook
        AppEventsLogger.activateApp(this);

        // MobileAppTracker
        MobileAppTracker.getInstance().setReferralSources(this);
        // Runs on every resume, not just the first, so each return to this screen is reported as a
        // session along with the referral source of the current intent.
        MobileAppTracker.getInstance().measureSession();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activateApp in onResume, so the Facebook SDK sees foreground time only while
        // this screen is resumed.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newer intent can replace an earlier deep-link order, but an invalid one leaves the
        // previous order in place because the parsing returns early.
        checkForSravniTaxiIntent(intent);
    }

    /**
     * Accepts only data URIs with the exact lowercase scheme "taxiseven"; null intent, data or
     * scheme and any other scheme are ignored without changing state.
     */
    private void checkForSravniTaxiIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = intent.getScheme();
        if (scheme == null) return;
        if (scheme.equals("taxiseven")) {
            String orderId = data.getQueryParameter("oid");
            String startAddr = data.getQueryParameter("from_str");
            String destAddr = data.getQueryParameter("to_str");
            String startCoords = data.getQueryParameter("from");
            String destCoords = data.getQueryParameter("to");
            // TextUtils.isEmpty treats both a missing parameter (null) and an empty value like
            // "oid=" as absent.
            if (TextUtils.isEmpty(orderId) || TextUtils.isEmpty(startAddr)
                    || TextUtils.isEmpty(destAddr) || TextUtils.isEmpty(startCoords)
                    || TextUtils.isEmpty(destCoords)) {
                return;
            }
            mSravniTaxiOrder = new SravniTaxiOrder(orderId,
                    startAddr, destAddr, startCoords, destCoords);
            // The order is saved in ClientSettingsManager for other screens; only the boolean
            // extra in goToActivity tells MainActivity to look for it.
            ClientSettingsManager.instance().setSravniTaxiOrder(mSravniTaxiOrder);
        }
    }

    private void connectToGooglePlayServices() {
        // The listener is added before start() so that a result reported during start is not
        // missed; each retry from the failure dialog adds it again.
        T7ClientApplication.getInstance().getServices().addServicesListener(this);
        T7ClientApplication.getInstance().getServices().start();
    }

    @Override
    public void onServicesAvailabilityChanged(final TaxiServices.TaxiServicesListener.ServicesState servicesState) {
        // Any state other than FAILED and CONNECTED is ignored, so the activity simply keeps
        // waiting.
        switch (servicesState) {
            case FAILED: {
                // Here the button roles are swapped compared with the request dialogs: the
                // positive button (OK) closes the app and the negative button (Repeat) retries the
                // connection.
                AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error),
                        getString(R.string.failed_to_connect_to_google_play),
                        getString(R.string.ok_button), getString(R.string.repeat))
                        .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                            @Override
                            public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                connectToGooglePlayServices();
                            }
                        })
                        .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                            @Override
                            public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                finish();
                            }
                        });
                break;
            }
            case CONNECTED:
                // Registration begins only once services are connected, because the push token
                // service needs Google Play services.
                startRegistrationService();
                break;
        }
    }

    //region Запросы

    private void setDeviceInfo() {
        // Uses the stored session, which checkSession has just confirmed as valid, since this step
        // runs only after that check succeeds.
        SetDeviceInfoMethodRequest setDeviceInfoMethodRequest = new SetDeviceInfoMethodRequest();
        setDeviceInfoMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());

        DeviceInfo deviceInfo = new DeviceInfo();
        // App version, bundle, debug flag, platform and SDK level are sent together with the push
        // token, so the server ties this token to this device and session.
        deviceInfo.setAppVersion("3.2.0");
        deviceInfo.setPushId(ClientSettingsManager.instance().getGCMId());
        deviceInfo.setBundle(getPackageName());
        deviceInfo.setIsDebug(false);
        deviceInfo.setPlatform("android");
        deviceInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));

        setDeviceInfoMethodRequest.setDeviceInfo(deviceInfo);

        // Cancelling before replacing keeps at most one upload in flight; without it a retry could
        // deliver two results and start getAllTariffs twice.
        if (mDeviceInfoMethod != null && mDeviceInfoMethod.isPerforming()) {
            mDeviceInfoMethod.cancel();
        }
        mDeviceInfoMethod = new SetDeviceInfoMethod(setDeviceInfoMethodRequest, new Method.ResultListener<SetDeviceInfoMethod, SetDeviceInfoMethodResponse>() {
            @Override
            public void onResult(SetDeviceInfoMethod method, SetDeviceInfoMethodResponse response, CoreException coreException) {
                // Stops here if the activity was destroyed or is finishing, for example after the
                // user pressed cancel on an earlier dialog.
                if (!mIsRunning || isFinishing()) {
                    return;
                }

                // A response counts as usable only when the response, result and status objects
                // are all present; the next line also requires status.isOk() and no core
                // exception.
                boolean responseIsValid = response != null && response.result != null && response.status != null;

                // ErrorTextConstructor builds the message from whatever is available, including a
                // null response with only an exception. Repeat reruns this step with freshly built
                // request data.
                if (!responseIsValid || coreException != null || !response.status.isOk()) {
                    String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                    AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                            getString(R.string.repeat),
                            getString(R.string.cancel_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                    setDeviceInfo();
                                }
                            })
                            .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                @Override
                                public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                    finish();
                                }
                            });
                } else {
                    // On success the chain moves on to tariffs; nothing from this response is
                    // stored.
                    getAllTariffs();
                }
            }
        });
        mDeviceInfoMethod.perform(T7ClientApplication.getInstance().getCore());
    }

    /**
     * First server call in the chain, started only from the token broadcast; it needs no session,
     * so it also runs for users who are not logged in.
     */
    private void getVersion() {
        GetVersionMethodRequest getVersionMethodRequest = new GetVersionMethodRequest();

        // Cancelling keeps one version request at a time if the broadcast or a repeat arrives
        // while an earlier request is still running.
        if (mGetVersionMethod != null && mGetVersionMethod.isPerforming()) {
            mGetVersionMethod.cancel();
        }
        mGetVersionMethod = new GetVersionMethod(getVersionMethodRequest,
                new Method.ResultListener<GetVersionMethod, GetVersionMethodResponse>() {
                    @Override
                    public void onResult(GetVersionMethod method, GetVersionMethodResponse response, CoreException coreException) {
                        if (!mIsRunning || isFinishing()) {
                            return;
                        }

                        // A blank version string is treated as a failed response, so the
                        // comparison below always has text to compare.
                        boolean responseIsValid = response != null && response.result != null
                                && response.status != null && !TextUtils.isEmpty(response.result.getVersion());

                        if (!responseIsValid || coreException != null || !response.status.isOk()) {
                            String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                            AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                                    getString(R.string.repeat),
                                    getString(R.string.cancel_button))
                                    .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                        @Override
                                        public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                            getVersion();
                                        }
                                    })
                                    .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                        @Override
                                        public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                            finish();
                                        }
                                    });
                        } else {
                            // Case-insensitive exact match with the server_version string
                            // resource; for example "V2" matches "v2", but "v2.1" does not, so the
                            // app is reported as unsupported.
                            if (response.result.getVersion().equalsIgnoreCase(getString(R.string.server_version))) {
                                checkSession();
                            } else {
                                // Mismatch stops the chain; the dialog offers the store page or
                                // closing the app, with no way to continue.
                                showNotSupportedDlg();
                            }
                        }
                    }
                }
        );
        mGetVersionMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Decides between the logged-in path and the login screen; a missing stored session is sent as
     * is, and the server's answer decides.
     */
    private void checkSession() {
        CheckSessionMethodRequest checkSessionMethodRequest = new CheckSessionMethodRequest();
        checkSessionMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());

        if (mCheckSessionMethod != null && mCheckSessionMethod.isPerforming()) {
            mCheckSessionMethod.cancel();
        }
        mCheckSessionMethod = new CheckSessionMethod(checkSessionMethodRequest,
                new Method.ResultListener<CheckSessionMethod, CheckSessionMethodResponse>() {
                    @Override
                    public void onResult(CheckSessionMethod method, CheckSessionMethodResponse response, CoreException coreException) {
                        if (!mIsRunning || isFinishing()) {
                            return;
                        }

                        // Unlike the other steps, a non-OK status is not treated as an error here;
                        // only a missing response part or a core exception shows the retry dialog.
                        boolean responseIsValid = response != null && response.result != null && response.status != null;

                        if (!responseIsValid || coreException != null) {
                            String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                            AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                                    getString(R.string.repeat),
                                    getString(R.string.cancel_button))
                                    .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                        @Override
                                        public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                            checkSession();
                                        }
                                    })
                                    .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                        @Override
                                        public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                            finish();
                                        }
                                    });
                        } else {
                            // Both an OK status and a true validity flag are needed to continue; a
                            // non-OK status or an invalid session goes to the login screen instead
                            // of an error.
                            if (response.status.isOk() && response.result.getSessionIsValid()) {
                                setDeviceInfo();
                            } else {
                                // Leaves the chain at this point, so tariffs, cards and profile
                                // are not loaded for users who are not logged in.
                                goToActivity(LoginActivity.class);
                            }
                        }
                    }
                }
        );
        mCheckSessionMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Loads the full tariff list without a session and replaces the contents of TariffsManager
     * before cards are requested.
     */
    private void getAllTariffs() {
        GetAllTariffsMethodRequest getAllTariffsMethodRequest = new GetAllTariffsMethodRequest();

        if (mGetAllTariffsMethod != null && mGetAllTariffsMethod.isPerforming()) {
            mGetAllTariffsMethod.cancel();
        }
        mGetAllTariffsMethod = new GetAllTariffsMethod(getAllTariffsMethodRequest, new Method.ResultListener<GetAllTariffsMethod, GetAllTariffsMethodResponse>() {
            @Override
            public void onResult(GetAllTariffsMethod method, GetAllTariffsMethodResponse response, CoreException coreException) {
                if (!mIsRunning || isFinishing()) {
                    return;
                }

                // A missing tariffs array is an error, while an empty array passes and stores an
                // empty list.
                boolean responseIsValid = response != null && response.result != null && response.result.getTariffs() != null
                        && response.status != null;

                if (!responseIsValid || coreException != null || !response.status.isOk()) {
                    String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                    AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                            getString(R.string.repeat),
                            getString(R.string.cancel_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                    getAllTariffs();
                                }
                            })
                            .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                @Override
                                public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                    finish();
                                }
                            });
                } else {
                    // The server array is copied into a new ArrayList so the manager holds a list
                    // it can resize, not the fixed-size view from Arrays.asList.
                    TariffsManager.instance().setTariffs(new ArrayList<>(Arrays.asList(response.result.getTariffs())));
                    getCards();
                }
            }
        });
        mGetAllTariffsMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Last server step; on success it fills the user fields in ClientSettingsManager and opens the
     * main screen.
     */
    private void getProfile() {
        if (mGetProfileMethod != null && mGetProfileMethod.isPerforming()) {
            mGetProfileMethod.cancel();
        }

        GetProfileMethodRequest getProfileMethodRequest = new GetProfileMethodRequest();
        getProfileMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        mGetProfileMethod = new GetProfileMethod(getProfileMethodRequest, new Method.ResultListener<GetProfileMethod, GetProfileMethodResponse>() {
            @Override
            public void onResult(GetProfileMethod method, GetProfileMethodResponse response, CoreException coreException) {
                if (!mIsRunning || isFinishing()) {
                    return;
                }

                // The profile object itself must be present; its fields are not checked before
                // they are read below.
                boolean responseIsValid = response != null && response.result != null
                        && response.status != null && response.result.getProfile() != null;

                if (!responseIsValid || coreException != null || !response.status.isOk()) {
                    String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                    AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                            getString(R.string.repeat),
                            getString(R.string.cancel_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                    getProfile();
                                }
                            })
                            .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                @Override
                                public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                    finish();
                                }
                            });
                } else {
                    // Each value replaces the stored one, so data from a previous user is
                    // overwritten by this profile.
                    ProfileOutput profile = response.result.getProfile();
                    ClientSettingsManager.instance().setUserLogin(profile.getName());
                    ClientSettingsManager.instance().setUserPoints(profile.getBonusPoints());
                    ClientSettingsManager.instance().setUserPromoPoints(profile.getPromoPoints());
                    ClientSettingsManager.instance().setPromoAvailableTill(profile.getPromoAvailableTill());
                    ClientSettingsManager.instance().setUserPromoCode(profile.getUserPromoCode());
                    ClientSettingsManager.instance().setUserSex(profile.getGender().getIdentifier());
                    // The birthday is passed through ExpirationDateHelper.convertDate before
                    // storage, so the stored form follows that helper and not the raw server
                    // value.
                    ClientSettingsManager.instance().setUserBirthday(ExpirationDateHelper.convertDate(profile.getBirthday()));
                    // Reached only after every earlier step succeeded, so MainActivity can rely on
                    // tariffs, cards and profile having been loaded in this launch.
                    goToActivity(MainActivity.class);
                }
            }
        });
        mGetProfileMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Loads the saved payment tokens for the session, replaces the list in CardManager, and picks
     * a default card if none is set.
     */
    private void getCards() {
        if (mGetAllPaymasterTokensMethod != null && mGetAllPaymasterTokensMethod.isPerforming()) {
            mGetAllPaymasterTokensMethod.cancel();
        }
        GetAllPaymasterTokensMethodRequest getAllPaymasterTokensMethodRequest = new GetAllPaymasterTokensMethodRequest();
        getAllPaymasterTokensMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        mGetAllPaymasterTokensMethod = new GetAllPaymasterTokensMethod(getAllPaymasterTokensMethodRequest, new Method.ResultListener<GetAllPaymasterTokensMethod, GetAllPaymasterTokensMethodResponse>() {
            @Override
            public void onResult(GetAllPaymasterTokensMethod method, GetAllPaymasterTokensMethodResponse response, CoreException coreException) {
                if (!mIsRunning || isFinishing()) {
                    return;
                }

                // A missing token array is an error, while an empty array is accepted and clears
                // the cards in CardManager.
                boolean responseIsValid = response != null && response.result != null && response.result.getPaymasterTokens() != null
                        && response.status != null;

                if (!responseIsValid || coreException != null || !response.status.isOk()) {
                    String errorMessage = ErrorTextConstructor.constructErrorTextFromResponse(SplashActivity.this, response, coreException);
                    AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(), getString(R.string.error), errorMessage,
                            getString(R.string.repeat),
                            getString(R.string.cancel_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                                    getCards();
                                }
                            })
                            .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                @Override
                                public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                                    finish();
                                }
                            });
                } else {
                    // The array is copied into a resizable list before it is handed to
                    // CardManager.
                    ArrayList<PaymasterTokenOutput> cards = new ArrayList<>(Arrays.asList(response.result.getPaymasterTokens()));
                    CardManager.instance().updateCards(cards);

                    // The value 0 means no card is selected. For example, with token ids [17, 42]
                    // and a stored value of 0, card 17 becomes the default. A stored 42 is kept,
                    // and an empty list leaves 0.
                    if (ClientSettingsManager.instance().getCard() == 0 && cards.size() > 0) {
                        ClientSettingsManager.instance().setCard(cards.get(0).getId());
                    }

                    // The profile is requested only after the card choice is saved, keeping the
                    // chain strictly sequential.
                    getProfile();
                }
            }
        });
        mGetAllPaymasterTokensMethod.perform(T7Application.getInstance().getCore());
    }

    //endregion

    //region Прочее

    private void startRegistrationService() {
        // The receiver is registered before the service starts so that its completion broadcast
        // cannot be sent before anyone listens. Each call registers the receiver again.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
        Intent gcmIntent = new Intent(this, RegistrationIntentService.class);
        // The service reports back through the REGISTRATION_COMPLETE local broadcast, which runs
        // onReceive above and starts getVersion.
        startService(gcmIntent);
    }

    /**
     * Common exit from the splash screen: starts the target screen and finishes this one, so back
     * navigation does not return here.
     */
    private void goToActivity(Class activity) {
        Intent intent = new Intent(this, activity);
        // Only the main screen gets the flag; the login screen opens without it even if a
        // deep-link order was captured.
        if (activity == MainActivity.class && mSravniTaxiOrder != null) {
            intent.putExtra("key_sravni_taxi_order", true);
        }
        // If an instance of the target is already in the task, the activities above it are
        // cleared, so it is brought to the front instead of being stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Shown when the server version differs; both buttons end the splash screen, and only OK also
     * opens the store.
     */
    private void showNotSupportedDlg() {
        AlertDialogFragment.showPositiveNegative(getSupportFragmentManager(),
                getString(R.string.splash_activity_not_supported_title),
                getString(R.string.splash_activity_not_supported_message),
                getString(R.string.ok_button), getString(R.string.cancel_button))
                .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment alertDialogFragment) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getString(R.string.app_id)));
                        startActivity(intent);
                        alertDialogFragment.dismiss();
                        // Dismisses the dialog and finishes, so returning from the store does not
                        // come back to a stuck splash screen.
                        finish();
                    }
                })
                .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                    @Override
                    public void onNegativeButtonClick(AlertDialogFragment alertDialogFragment) {
                        finish();
                    }
                });
    }
    //endregion
}
