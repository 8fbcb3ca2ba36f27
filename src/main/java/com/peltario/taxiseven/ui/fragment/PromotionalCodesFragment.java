/*
 * Lets the user type a promo code and activates it through an ActivatePromoCodeMethod request
 * carrying the stored user session. The keyboard Done action and the activate button both go
 * through activate(), which trims and checks the input before activatePromoCode() shows the
 * spinner, cancels any request still running, performs a new one and blocks touches on the
 * activity window. The result listener lifts that block, hides the spinner and shows one of three
 * dialogs: success with the server's text, a server-reported error, or a network or data error.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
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

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.ActivatePromoCodeMethod;
import com.peltario.taxiseven.core.schemas.requests.ActivatePromoCodeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.ActivatePromoCodeMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;

public class PromotionalCodesFragment extends NavigableFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; every use below checks it for null,
     * since a network result can arrive outside that span.
     */
    private FragmentActivity mActivity;
    private EditText         mPromoCode;
    private Button           mActivateButton;
    /**
     * Kept so that a second activation can cancel the request that is still performing before
     * replacing it.
     */
    private ActivatePromoCodeMethod mActivatePromoCodeMethod;
    private ProgressBar mProgressBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast requires the host to be a FragmentActivity; any other Context throws
        // ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotional_codes, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_promotional_codes_loading_progressbar);

        mPromoCode = view.findViewById(R.id.fragment_promotional_codes_promo_code);
        // Returning true for Done consumes the editor action after activating; any other action
        // returns false and is left to default handling.
        mPromoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    activate();

                    return true;
                }

                return false;
            }
        });

        mActivateButton = view.findViewById(R.id.fragment_promotional_codes_promo_activate);
        mActivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_promotional_codes_title);
        }
    }

    /**
     * Trimming means input of only spaces, such as "   ", becomes empty and is rejected with a
     * required-field error and focus on the field, so no request is sent.
     */
    private void activate() {
        hideKeyboard();

        final String promoCode = mPromoCode.getText().toString().trim();
        if (TextUtils.isEmpty(promoCode)) {
            mPromoCode.setError(getString(R.string.activity_login_required_field));
            mPromoCode.requestFocus();
        } else {
            activatePromoCode(promoCode);
        }
    }

    private void activatePromoCode(String promoCode) {
        mProgressBar.setVisibility(View.VISIBLE);

        // Only one activation runs at a time: a request still performing is cancelled before its
        // reference is overwritten below.
        if (mActivatePromoCodeMethod != null && mActivatePromoCodeMethod.isPerforming()) {
            mActivatePromoCodeMethod.cancel();
        }

        final ActivatePromoCodeMethodRequest activatePromoCodeMethodRequest = new ActivatePromoCodeMethodRequest();
        activatePromoCodeMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        activatePromoCodeMethodRequest.setPromoCode(promoCode);

        mActivatePromoCodeMethod = new ActivatePromoCodeMethod(activatePromoCodeMethodRequest, new Method.ResultListener<ActivatePromoCodeMethod, ActivatePromoCodeMethodResponse>() {
            @Override
            public void onResult(ActivatePromoCodeMethod method, ActivatePromoCodeMethodResponse response, CoreException exception) {
                // The callback can arrive after the fragment is detached; in that case nothing is
                // touched, since onDetach has already cleared the touch block set below.
                if (mActivity != null && isAdded()) {
                    // The touch block and spinner are undone first, before any dialog, on every
                    // path that reaches this point.
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    mProgressBar.setVisibility(View.GONE);

                    // Success needs a response with a result and no exception; response.status is
                    // then read directly, and a status that is not ok shows the server's error
                    // message.
                    if (response != null && response.result != null && exception == null) {
                        if (response.status.isOk()) {
                            activatePromoCodeOk(response.result.getResult());
                        } else {
                            showErrorDlg(response.status.getErrorMessage());
                        }
                    } else {
                        String errorText;
                        // An incomplete response without an exception gets a generic invalid-data
                        // text, since there is no exception message to show.
                        if (exception == null) {
                            errorText = getString(R.string.invalid_data);
                        } else {
                            errorText = exception.getLocalizedMessage();
                        }
                        showServerErrorDlg(errorText);
                    }
                }
            }
        });
        mActivatePromoCodeMethod.perform(T7Application.getInstance().getCore());

        // The whole activity window stops taking touches after the request starts, so nothing on
        // screen can be tapped until onResult clears the flag.
        if (mActivity != null) {
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Shows the server's result text under the promo-active title, then empties the input field.
     */
    private void activatePromoCodeOk(String result) {
        AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.fragment_promotional_codes_promo_active), result, getString(R.string.ok_button));
        mPromoCode.setText("");
    }

    /**
     * The server message, a period and the not-active text are joined with no space, so "Expired"
     * yields "Expired." followed directly by that text.
     */
    private void showErrorDlg(String message) {
        AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error), message + "." + getString(R.string.fragment_promotional_codes_promo_not_active), getString(R.string.ok_button));
    }

    private void showServerErrorDlg(String error) {
        AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.network_error), error, getString(R.string.ok_button));
    }

    /**
     * Uses the fragment root view's window token; does nothing before the view exists or while
     * detached.
     */
    private void hideKeyboard() {
        View view = getView();
        if (mActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
