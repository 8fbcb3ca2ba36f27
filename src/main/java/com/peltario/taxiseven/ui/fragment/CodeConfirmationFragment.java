/*
 * Confirms the SMS code for the phone number held in ClientSettingsManager, then runs four server
 * calls in a fixed chain: send device info, load tariffs, load payment cards and load the profile.
 * Each success callback starts the next call, and the last one opens MainActivity and finishes the
 * host activity. A rejected code counts toward FAIL_NUMBER; reaching it pops the back stack
 * instead of showing another error. Every call shows the progress bar and blocks window touches
 * after perform() returns, and its listener unblocks and hides the bar only while the fragment is
 * still attached and added. The session returned by the confirmation is stored in
 * ClientSettingsManager and read back by each later step.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobileapptracker.MobileAppTracker;
import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.methods.ConfirmRegistrationMethod;
import com.peltario.taxiseven.core.methods.GetAllPaymasterTokensMethod;
import com.peltario.taxiseven.core.methods.GetAllTariffsMethod;
import com.peltario.taxiseven.core.methods.GetProfileMethod;
import com.peltario.taxiseven.core.methods.SetDeviceInfoMethod;
import com.peltario.taxiseven.core.schemas.DeviceInfo;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.ProfileOutput;
import com.peltario.taxiseven.core.schemas.requests.ConfirmRegistrationMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAllPaymasterTokensMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAllTariffsMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetProfileMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.SetDeviceInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ConfirmRegistrationMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAllPaymasterTokensMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAllTariffsMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetProfileMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.SetDeviceInfoMethodResponse;
import com.peltario.taxiseven.ui.activity.LoginActivity;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.ExpirationDateHelper;
import com.peltario.taxiseven.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodeConfirmationFragment extends NavigableFragment {

    /**
     * Number of rejected codes allowed before leaving this screen; the error dialog reports
     * FAIL_NUMBER - mFailCounter attempts left, e.g. after the second wrong code it reports 3.
     */
    private static final int FAIL_NUMBER = 5;

    /**
     * Set in onAttach and nulled in onDetach; every result listener and helper tests it for null
     * to tell whether the fragment is still attached before touching the window or views.
     */
    private FragmentActivity mActivity;
    private TextView mText;
    private EditText mCodeEditText;
    private Button mContinueButton;

    /**
     * Incremented only when a response arrives but is rejected (status not OK or empty session);
     * network or parsing failures never count. It is not reset anywhere here, so it lasts as long
     * as this fragment instance.
     */
    private int mFailCounter;

    /**
     * Kept so that rerunning a step from its retry dialog can cancel an earlier call of the same
     * kind that is still performing before replacing it; the other three method fields below
     * follow the same pattern.
     */
    private SetDeviceInfoMethod mDeviceInfoMethod;
    private GetAllTariffsMethod mGetAllTariffsMethod;
    private GetAllPaymasterTokensMethod mGetAllPaymasterTokensMethod;
    private GetProfileMethod mGetProfileMethod;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; onViewCreated and onDestroy further cast it to
        // AppCompatActivity to reach the support action bar.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code_confirmation, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views and listeners are bound only while attached; if mActivity were null here, the
        // fields stay null and the Continue button would do nothing.
        if (mActivity != null) {
            ActionBar ab = ((AppCompatActivity) mActivity).getSupportActionBar();
            if (ab != null) {
                // Shows the up arrow only while this screen exists; onDestroy turns it off again
                // so the previous screen does not inherit it.
                ab.setDisplayHomeAsUpEnabled(true);
            }

            mText = view.findViewById(R.id.fragment_code_confirmation_text);
            // The phone is shown as stored, possibly with spaces or punctuation; attemptRequest
            // strips those before sending.
            mText.setText(getString(R.string.fragment_code_confirmation_greeting, ClientSettingsManager.instance().getPhone()));

            mCodeEditText = view.findViewById(R.id.fragment_code_confirmation_code);
            mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action and the Continue button both call checkCode, so
                    // both paths apply the same empty-field check and request.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        checkCode();
                        return true;
                    }
                    return false;
                }
            });

            mContinueButton = view.findViewById(R.id.fragment_code_confirmation_continue);
            mProgressBar = view.findViewById(R.id.progress_bar);

            mContinueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkCode();
                }
            });

            mActivity.setTitle(R.string.fragment_code_confirmation_title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the close event in onStop, both keyed by the simple class name, so each
        // visible period of this screen is reported once.
        ScreenUtils.pushOpenScreenEvent(getContext(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ScreenUtils.pushCloseScreenEvent(getContext(), getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null) {
            // Runs on every resume while attached, so returning to this screen records another
            // session measurement.
            MobileAppTracker.getInstance().setReferralSources(mActivity);
            MobileAppTracker.getInstance().measureSession();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The action bar is reset only if the activity reference is still held; once onDetach has
        // run this step is skipped.
        if (mActivity != null) {
            ActionBar ab = ((AppCompatActivity) mActivity).getSupportActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(false);
        }
    }

    /** Check code validation */
    private void checkCode() {

        // The keyboard is hidden before validation, so it closes even when the field is empty and
        // an inline error appears.
        hideKeyboard();

        final String smsCode = mCodeEditText.getText().toString();
        // Only emptiness is checked locally: an empty field shows the required-field error,
        // focuses the field and sends nothing, leaving mFailCounter unchanged. Length and format
        // are left to the server.
        if (TextUtils.isEmpty(smsCode)) {
            mCodeEditText.setError(getString(R.string.activity_login_required_field));
            mCodeEditText.requestFocus();
            return;
        }
        attemptRequest(smsCode);
    }

    /** Request sending to confirm the code */
    private void attemptRequest(@NonNull final String smsCode) {
        mProgressBar.setVisibility(View.VISIBLE);
        ConfirmRegistrationMethodRequest request = new ConfirmRegistrationMethodRequest();
        // \D+ removes every run of non-digits, so a stored value like "+1 (23) 45-6" is sent as
        // "123456".
        request.setPhone(ClientSettingsManager.instance().getPhone().replaceAll("\\D+",""));
        request.setSmsCode(smsCode);
        new ConfirmRegistrationMethod(request, new Method.ResultListener<ConfirmRegistrationMethod, ConfirmRegistrationMethodResponse>() {
            @Override
            public void onResult(ConfirmRegistrationMethod method, ConfirmRegistrationMethodResponse response, CoreException exception) {
                // Results arriving after the fragment has been detached or removed are dropped
                // entirely, including the touch unblocking and progress bar update.
                if (mActivity != null && isAdded()) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);
                    // A missing response, status or result, or any exception, is treated as a
                    // transport error: it shows the network error dialog and is not counted as a
                    // wrong code.
                    if (response != null && response.status != null && response.result != null && exception == null) {
                        String session = response.result.getSession();
                        // The code is accepted only when the status is OK and a non-empty session
                        // came back; an OK status with an empty session still counts as a failed
                        // attempt.
                        boolean isCodeOk = !TextUtils.isEmpty(session) && response.status.isOk();
                        if (isCodeOk) {
                            // Stored before setDeviceInfo because that step and every later one
                            // read the session back from ClientSettingsManager rather than
                            // receiving it as an argument.
                            ClientSettingsManager.instance().setUserSession(session);
                            setDeviceInfo();
                        } else {
                            mFailCounter++;
                            // With FAIL_NUMBER 5, wrong codes one to four show the dialog; the
                            // fifth skips it and goes straight back via goToLogin.
                            if (mFailCounter >= FAIL_NUMBER) {
                                goToLogin();
                            } else {
                                // The message is the server's error text followed by the
                                // remaining-attempts string, e.g. 5 - 1 = 4 after the first
                                // rejection.
                                AlertDialogFragment.showPositive(getFragmentManager(),
                                        getString(R.string.error),
                                        response.status.getErrorMessage() + " " + getString(R.string.fragment_code_verification_error, FAIL_NUMBER - mFailCounter),
                                        getString(R.string.ok_button));
                            }
                        }
                    } else {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                        showServerErrorDlg(errorText);
                    }
                }
            }
        }).perform(T7Application.getInstance().getCore());
        if (mActivity != null) {
            // Touches are blocked only after perform() returns and are cleared in the result
            // listener; if the listener skips them because the fragment is gone, onDetach has
            // already cleared the flag.
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Used only for confirmation calls that produced no usable response; there is no retry button,
     * so the user resubmits with Continue.
     */
    private void showServerErrorDlg(String errorText) {
        AlertDialogFragment.showPositive(getFragmentManager(),
                getString(R.string.network_error),
                errorText,
                getString(R.string.ok_button));
    }

    /** Go to MainActivity */
    private void goToMainActivity() {
        // Does nothing once detached; otherwise starts MainActivity with CLEAR_TOP and FROM_LOGIN
        // set to true, then finishes the host so Back cannot return to this flow.
        if (mActivity != null) {
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(LoginActivity.FROM_LOGIN, true);
            startActivity(intent);
            mActivity.finish();
        }
    }

    /** Return to the previous (login) screen */
    private void goToLogin() {
        if (mActivity != null) {
            // Pops the top entry of the host's fragment back stack; the activity itself stays
            // open.
            mActivity.getSupportFragmentManager().popBackStack();
        }
    }

    /** hide Keyboard */
    private void hideKeyboard() {
        // Needs both the host and this fragment's view for the window token; before the view
        // exists or after detach the call is skipped.
        View view = getView();
        if (mActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * First step after a confirmed code: sends device details under the stored session, and only
     * an OK status moves on to getAllTariffs.
     */
    private void setDeviceInfo() {
        mProgressBar.setVisibility(View.VISIBLE);

        SetDeviceInfoMethodRequest request = new SetDeviceInfoMethodRequest();

        String sessionId = ClientSettingsManager.instance().getUserSession();
        request.setSession(sessionId);

        DeviceInfo info = new DeviceInfo();
        info.setAppVersion("3.2.0");
        info.setPushId(ClientSettingsManager.instance().getGCMId());
        info.setBundle(getContext().getPackageName());
        info.setIsDebug(false);
        info.setPlatform("android");
        // The OS version is sent as the numeric API level, e.g. "30", not the marketing release
        // name.
        info.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));

        request.setDeviceInfo(info);

        // Cancels a device-info call still in progress before the field is replaced, which matters
        // when the retry button calls this method again.
        if (mDeviceInfoMethod != null && mDeviceInfoMethod.isPerforming())
            mDeviceInfoMethod.cancel();

        mDeviceInfoMethod = new SetDeviceInfoMethod(request, new Method.ResultListener<SetDeviceInfoMethod, SetDeviceInfoMethodResponse>() {
            @Override
            public void onResult(SetDeviceInfoMethod method, SetDeviceInfoMethodResponse response, CoreException exception) {
                if (mActivity != null && isAdded()) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);
                    boolean isSuccess = false;
                    // All of response, result and status must be present, with no exception and an
                    // OK status; every other case falls through to the retry/cancel dialog.
                    if (response != null && response.result != null && response.status != null && exception == null) {
                        if (response.status.isOk()) {
                            // isSuccess is set after the next step starts; it only decides whether
                            // the error dialog is shown below.
                            getAllTariffs();
                            isSuccess = true;
                        }
                    }
                    if (!isSuccess) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                        AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                                getString(R.string.error),
                                errorText,
                                getString(R.string.repeat),
                                getString(R.string.cancel_button))
                                .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                    @Override
                                    public void onPositiveButtonClick(AlertDialogFragment dlg) {
                                        // Retry reruns only this step with the already stored
                                        // session; the SMS code is not resent.
                                        setDeviceInfo();
                                    }
                                })
                                .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                    @Override
                                    public void onNegativeButtonClick(AlertDialogFragment dlg) {
                                        // Cancel finishes the whole host activity rather than
                                        // returning to code entry.
                                        mActivity.finish();
                                    }
                                });
                    }
                }
            }
        });

        mDeviceInfoMethod.perform(T7ClientApplication.getInstance().getCore());
        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Second step: loads the full tariff list; on success it hands off to getCards, on failure it
     * offers the same retry/cancel dialog.
     */
    private void getAllTariffs() {
        mProgressBar.setVisibility(View.VISIBLE);
        GetAllTariffsMethodRequest request = new GetAllTariffsMethodRequest();

        if (mGetAllTariffsMethod != null && mGetAllTariffsMethod.isPerforming())
            mGetAllTariffsMethod.cancel();

        mGetAllTariffsMethod = new GetAllTariffsMethod(request, new Method.ResultListener<GetAllTariffsMethod, GetAllTariffsMethodResponse>() {
            @Override
            public void onResult(GetAllTariffsMethod method, GetAllTariffsMethodResponse response, CoreException exception) {
                if (mActivity != null && isAdded()) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);
                    boolean isSuccess = false;
                    if (response != null && response.result != null && exception == null && response.status.isOk()) {
                        // Arrays.asList gives a fixed-size view of the array, so it is copied into
                        // an ArrayList before being passed to TariffsManager.
                        TariffsManager.instance().setTariffs(new ArrayList<>(Arrays.asList(response.result.getTariffs())));
                        getCards();
                        isSuccess = true;
                    }
                    if (!isSuccess) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                        AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                                getString(R.string.error),
                                errorText,
                                getString(R.string.repeat),
                                getString(R.string.cancel_button))
                                .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                    @Override
                                    public void onPositiveButtonClick(AlertDialogFragment dlg) {
                                        getAllTariffs();
                                    }
                                })
                                .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                    @Override
                                    public void onNegativeButtonClick(AlertDialogFragment dlg) {
                                        mActivity.finish();
                                    }
                                });
                    }

                }
            }
        });

        mGetAllTariffsMethod.perform(T7Application.getInstance().getCore());
        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Third step: loads the saved payment tokens for the stored session and then calls getProfile.
     */
    private void getCards() {
        mProgressBar.setVisibility(View.VISIBLE);
        if (mGetAllPaymasterTokensMethod != null && mGetAllPaymasterTokensMethod.isPerforming())
            mGetAllPaymasterTokensMethod.cancel();

        GetAllPaymasterTokensMethodRequest request = new GetAllPaymasterTokensMethodRequest();
        String session = ClientSettingsManager.instance().getUserSession();
        request.setSession(session);
        mGetAllPaymasterTokensMethod = new GetAllPaymasterTokensMethod(
                request,
                new Method.ResultListener<GetAllPaymasterTokensMethod, GetAllPaymasterTokensMethodResponse>() {
                    @Override
                    public void onResult(GetAllPaymasterTokensMethod method, GetAllPaymasterTokensMethodResponse response, CoreException exception) {
                        if (mActivity != null && isAdded()) {
                            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            mProgressBar.setVisibility(View.GONE);
                            boolean isSuccess = false;
                            // A null token array counts as failure and brings up the retry dialog,
                            // while an empty array passes and simply leaves no card to pick.
                            if (response != null && response.result != null && response.result.getPaymasterTokens() != null
                                    && response.status != null && exception == null && response.status.isOk()) {
                                List<PaymasterTokenOutput> cards = new ArrayList<>(Arrays.asList(response.result.getPaymasterTokens()));
                                CardManager.instance().updateCards(cards);
                                // A stored card of 0 is treated as none chosen, so the first
                                // returned token becomes the default; e.g. stored 0 with tokens of
                                // ids 42 and 7 selects 42. A non-zero choice is kept as is.
                                if (ClientSettingsManager.instance().getCard() == 0 && cards.size() > 0)
                                    ClientSettingsManager.instance().setCard(cards.get(0).getId());
                                getProfile();
                                isSuccess = true;
                            }
                            if (!isSuccess) {
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                                        getString(R.string.error),
                                        errorText,
                                        getString(R.string.repeat),
                                        getString(R.string.cancel_button))
                                        .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                            @Override
                                            public void onPositiveButtonClick(AlertDialogFragment dlg) {
                                                getCards();
                                            }
                                        })
                                        .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                            @Override
                                            public void onNegativeButtonClick(AlertDialogFragment dlg) {
                                                mActivity.finish();
                                            }
                                        });
                            }
                        }
                    }
                }
        );

        mGetAllPaymasterTokensMethod.perform(T7Application.getInstance().getCore());

        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Last step: fetches the profile, copies its fields into ClientSettingsManager and only then
     * opens MainActivity.
     */
    private void getProfile() {
        mProgressBar.setVisibility(View.VISIBLE);
        if (mGetProfileMethod != null && mGetProfileMethod.isPerforming())
            mGetProfileMethod.cancel();

        GetProfileMethodRequest request = new GetProfileMethodRequest();

        String sessionId = ClientSettingsManager.instance().getUserSession();
        request.setSession(sessionId);

        mGetProfileMethod = new GetProfileMethod(request, new Method.ResultListener<GetProfileMethod, GetProfileMethodResponse>() {
            @Override
            public void onResult(GetProfileMethod method, GetProfileMethodResponse response, CoreException exception) {
                if (mActivity != null && isAdded()) {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);
                    boolean isSuccess = false;
                    if (response != null && response.result != null && exception == null && response.status.isOk()
                            && response.result.getProfile() != null) {
                        ProfileOutput profile = response.result.getProfile();
                        ClientSettingsManager.instance().setUserLogin(profile.getName());
                        // Overwrites the phone the user typed at login with the profile's phone as
                        // the server returns it.
                        ClientSettingsManager.instance().setPhone(profile.getPhone());
                        ClientSettingsManager.instance().setUserPoints(profile.getBonusPoints());
                        ClientSettingsManager.instance().setUserPromoPoints(profile.getPromoPoints());
                        ClientSettingsManager.instance().setPromoAvailableTill(profile.getPromoAvailableTill());
                        ClientSettingsManager.instance().setUserPromoCode(profile.getUserPromoCode());
                        ClientSettingsManager.instance().setUserSex(profile.getGender().getIdentifier());
                        // The birthday is passed through ExpirationDateHelper.convertDate before
                        // it is stored.
                        ClientSettingsManager.instance().setUserBirthday(ExpirationDateHelper.convertDate(profile.getBirthday()));
                        // Called only after every profile field is saved, so MainActivity starts
                        // with the updated settings.
                        goToMainActivity();
                        isSuccess = true;
                    }
                    if (!isSuccess) {
                        String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                        AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                                getString(R.string.error),
                                errorText,
                                getString(R.string.repeat),
                                getString(R.string.cancel_button))
                                .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                    @Override
                                    public void onPositiveButtonClick(AlertDialogFragment dlg) {
                                        getProfile();
                                    }
                                })
                                .setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                    @Override
                                    public void onNegativeButtonClick(AlertDialogFragment dlg) {
                                        mActivity.finish();
                                    }
                                });
                    }
                }
            }
        });

        mGetProfileMethod.perform(T7Application.getInstance().getCore());

        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }
}
