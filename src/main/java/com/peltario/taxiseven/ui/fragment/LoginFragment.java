/*
 * Shows the sign-in screen, where a name and phone number are checked and sent to the server as a
 * registration request. Once a host is attached, findViews and initViews wire the views. The Done
 * key and the continue button both lead to registration, which validates the input and hands it to
 * registrationMethod. While the request runs, the progress bar shows and the window ignores
 * touches. The result listener undoes both, then either saves the phone and pushes the code
 * confirmation screen or shows an error dialog.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.RegisterMethod;
import com.peltario.taxiseven.core.schemas.requests.RegisterMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.RegisterMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.view.MaskedEditText;

public class LoginFragment extends NavigableFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; a null value is the signal, checked
     * throughout this class, that the fragment is no longer attached.
     */
    private FragmentActivity mActivity;
    private EditText        mNameEditText;
    private MaskedEditText  mPhoneEditText;
    private Button          mContinueRegistration;
    private ProgressBar     mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mActivity != null) {
            findViews(view);
            initViews();
            mActivity.setTitle(R.string.activity_login_title);
        }
    }

    private void findViews(View view) {
        mNameEditText = view.findViewById(R.id.fragment_login_name);
        mPhoneEditText = view.findViewById(R.id.fragment_login_phone);
        mContinueRegistration = view.findViewById(R.id.fragment_login_continue);
        mProgressBar = view.findViewById(R.id.progress_bar);
    }

    private void initViews() {
        mPhoneEditText.setHint(R.string.fragment_login_phone_hint);
        mPhoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   /* Empty */  }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {   /* Empty */  }
            @Override
            public synchronized void afterTextChanged(Editable editable) {
                String phone = editable.toString();

                // Keep the "+7" prefix: reset the mask and place the cursor after it
                if (!phone.startsWith("+7")) {
                    mPhoneEditText.setMaskedText("");
                    Selection.setSelection(mPhoneEditText.getText(), 2);
                }
            }
        });

        mPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action starts registration and is reported as handled; any other
                // action returns false, so the editor's default handling still runs.
                boolean isFinish = actionId == EditorInfo.IME_ACTION_DONE;

                if (isFinish) {
                    registration();
                }

                return isFinish;
            }
        });

        mContinueRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registration();
            }
        });
    }

    /**
     * Checks the name first, then the phone, and stops at the first failure with an error on that
     * field and focus moved to it; only valid input hides the keyboard and starts the request.
     */
    private void registration() {
        String name = mNameEditText.getText().toString();

        if (TextUtils.isEmpty(name)) {
            mNameEditText.setError(getString(R.string.activity_login_required_field));
            mNameEditText.requestFocus();
            return;
        }

        // Strips every non-digit, so the count covers only the digits, including the 7 from the
        // prefix: for example "+7 912 345 67 89" becomes "79123456789", which is 11 digits.
        String phone = mPhoneEditText.getText().toString().replaceAll("\\D+","");

        // A single digit is what remains when only the prefix is there, which is reported as an
        // empty field rather than a short number.
        if (phone.trim().length() == 1) {
            mPhoneEditText.setError(getString(R.string.activity_login_required_field));
            mPhoneEditText.requestFocus();
            return;
        }

        // Any count other than 11 is a wrong length; for example "+7 912 345" gives "7912345",
        // which is 7 digits.
        if (phone.length() != 11) {
            mPhoneEditText.setError(getString(R.string.activity_login_wrong_phone_length));
            mPhoneEditText.requestFocus();
            return;
        }

        hideKeyboard();
        registrationMethod(name, phone);
    }

    /**
     * Sends the already checked name and the digits-only phone. The listener may run after the
     * fragment is detached, so it returns early in that case.
     */
    private void registrationMethod(String name, String phone) {
        mProgressBar.setVisibility(View.VISIBLE);
        RegisterMethodRequest request = new RegisterMethodRequest();
        request.setName(name);
        request.setPhone(phone);

        RegisterMethod registerMethod = new RegisterMethod(request, new Method.ResultListener<RegisterMethod, RegisterMethodResponse>() {
            @Override
            public void onResult(RegisterMethod method, RegisterMethodResponse result, CoreException exception) {

                if (mActivity == null || !isAdded()) {
                    return;
                }

                // Lifts the touch block set when the request started, on every outcome that gets
                // past the attachment check.
                mActivity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                );

                mProgressBar.setVisibility(View.GONE);

                // Any missing part of the response, or any exception, counts as failure; the
                // exception's message is shown when there is one, otherwise a generic invalid-data
                // text.
                if (result == null || result.result == null
                    || result.status == null || exception != null) {
                    String outputMessage = exception == null
                            ? getString(R.string.invalid_data)
                            : exception.getLocalizedMessage();

                    showServerErrorDlg(outputMessage);
                    return;
                }

                if (result.status.isOk()) {
                    // Stores the phone as shown in the field, with its mask characters, not the
                    // digits-only form that was sent.
                    ClientSettingsManager.instance().setPhone(mPhoneEditText.getText().toString());
                    showCodeConfirmation();
                }
                else {
                    showServerErrorDlg(result.status.getErrorMessage());
                }
            }
        });

        registerMethod.perform(T7Application.getInstance().getCore());

        // Block touches until the request completes
        if (mActivity != null) {
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            );
        }
    }

    private void showCodeConfirmation() {
        // Without a navigation listener nothing happens; otherwise the new screen gets the same
        // listener so it can navigate on in turn.
        if (getNavigationListener() != null) {
            CodeConfirmationFragment codeConfirmationFragment = new CodeConfirmationFragment();
            codeConfirmationFragment.setNavigationListener(getNavigationListener());
            getNavigationListener().onNavigationPushRequested(codeConfirmationFragment);
        }
    }


    private void hideKeyboard() {
        // The fragment's root view supplies the window token the keyboard is tied to; both it and
        // the host must exist.
        View focusView = getView();
        if (mActivity != null && focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /**
     * Shows a one-button dialog titled as a network error with the given text, also used for
     * server-side rejections; nothing is shown once detached.
     */
    private void showServerErrorDlg(String message) {
        if (mActivity != null) {
            AlertDialogFragment.showPositive(mActivity.getSupportFragmentManager(), getString(R.string.network_error), message, getString(R.string.ok_button));
        }
    }
}
