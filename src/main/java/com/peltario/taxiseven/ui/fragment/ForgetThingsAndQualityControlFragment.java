/*
 * Sends a text message about a trip, either as a report of forgotten things or as a quality
 * complaint. The caller picks the kind with setTypeFragment and the screen title with setTitle
 * before the view is created. Tapping the trip field pushes HistoryOrdersFragment, whose callback
 * stores the chosen trip in mOrder; the rebuilt view shows that trip on return. send validates the
 * message and routes it to one of three server requests, and all three results go through
 * onSendResult.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.ServerResponseSchema;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.CreateFeedbackMethod;
import com.peltario.taxiseven.core.methods.CreateOrderFeedbackMethod;
import com.peltario.taxiseven.core.methods.SetForgottenThingsMethod;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.CreateFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.SetForgottenThingsMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateFeedbackMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderFeedbackMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.SetForgottenThingsMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;

import java.text.ParseException;
import java.util.Date;

/**
 * A message about a past trip: things forgotten in the car, or a quality complaint. The trip is
 * picked in the history list; a complaint may also be sent without one, as general feedback.
 */
public class ForgetThingsAndQualityControlFragment extends NavigableFragment {

    /**
     * Chooses both the description text in onViewCreated and which request send builds.
     */
    public enum ForgetAndQuality {
        QualityControl,
        ForgetThings
    }

    private FragmentActivity mActivity;
    private TextView mOrderTextView;
    private EditText mMessage;
    private Button mSend;
    private ProgressBar mProgressBar;

    /**
     * Defaults to QualityControl when setTypeFragment is never called.
     */
    private ForgetAndQuality mType = ForgetAndQuality.QualityControl;
    private String mTitle;
    /**
     * Null until a trip is picked in the history list. It is reset to null after a successful
     * send.
     */
    private OrderOutput mOrder;

    private SetForgottenThingsMethod mSetForgottenThingsMethod;
    private CreateOrderFeedbackMethod mCreateOrderFeedbackMethod;
    /**
     * Each request kind has its own field, so a repeated send of one kind only cancels a running
     * request of the same kind.
     */
    private CreateFeedbackMethod mCreateFeedbackMethod;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that result callbacks can check for a detached fragment through null.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forget_things, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_forget_things_loading_progressbar);

        TextView description = view.findViewById(R.id.fragment_forget_things_description);
        // The type is read only here, so setTypeFragment has an effect only if it is called before
        // the view is created.
        description.setText(mType == ForgetAndQuality.ForgetThings
                ? R.string.fragment_forget_things_description : R.string.fragment_quality_control_description);

        mOrderTextView = view.findViewById(R.id.fragment_forget_things_order);
        mOrderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseOrder();
            }
        });
        // The view is rebuilt on return from the history list, so the chosen trip is shown again
        // from the field.
        showOrder();

        mMessage = view.findViewById(R.id.fragment_forget_things_message);
        mSend = view.findViewById(R.id.fragment_forget_things_send);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // Without setTitle the activity keeps its current title.
        if (mActivity != null && mTitle != null) {
            mActivity.setTitle(mTitle);
        }
    }

    @Override
    public void onDestroyView() {
        // Called before super.onDestroyView while getView still returns the view, because its
        // window token is needed to close the keyboard.
        hideKeyboard();
        super.onDestroyView();
    }

    public void setTypeFragment(ForgetAndQuality type) {
        mType = type;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    private void chooseOrder() {
        // Without a navigation listener the trip field cannot be changed.
        if (getNavigationListener() == null) {
            return;
        }
        // In listener mode a tap on a trip hands it back here and pops the list.
        HistoryOrdersFragment fragment = new HistoryOrdersFragment();
        fragment.setListener(new HistoryOrdersFragment.ForgetThingOrderListener() {
            @Override
            public void onForgetThingOrderListener(OrderOutput order) {
                // Only stores the trip. The view is rebuilt on return and onViewCreated displays
                // it.
                mOrder = order;
            }
        });
        getNavigationListener().onNavigationPushRequested(fragment);
    }

    private void showOrder() {
        // With no trip picked, the field shows the prompt to choose one.
        if (mOrder == null) {
            mOrderTextView.setText(R.string.fragment_forget_things_choose_order);
            return;
        }
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(mOrder.getDeparture())) {
            try {
                // The departure value is parsed with the server format and shown with the history
                // list's date and time formats. A parse failure just leaves the date out.
                Date date = HistoryOrdersFragment.sServerDateTimeFormat.parse(mOrder.getDeparture());
                text.append(HistoryOrdersFragment.sDateFormat.format(date)).append(" ")
                        .append(HistoryOrdersFragment.sTimeFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Only the first address of the trip is shown. For a departure of "date time" plus an
        // address, the text is those two lines; if the date is missing, the address stands alone
        // with no leading newline.
        if (mOrder.getAddresses() != null && mOrder.getAddresses().length > 0 && mOrder.getAddresses()[0].getAddress() != null) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(AddressHelper.getGeneralAddressStringFromSchema(mOrder.getAddresses()[0].getAddress()));
        }
        mOrderTextView.setText(text.toString());
    }

    private void send() {
        hideKeyboard();

        // Trimmed first, so a message of only spaces counts as empty and shows the required-field
        // error.
        final String message = mMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            mMessage.setError(getString(R.string.activity_login_required_field));
            mMessage.requestFocus();
            return;
        }
        // Forgotten things are always about a trip; a complaint without one goes as general
        // feedback.
        if (mType == ForgetAndQuality.ForgetThings && mOrder == null) {
            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error),
                    getString(R.string.fragment_forget_things_no_order), getString(R.string.ok_button));
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until onSendResult runs, so a request of one kind can't be
        // sent twice in parallel from the button.
        mSend.setEnabled(false);
        // ForgetThings always has a trip here, because of the check above. QualityControl uses the
        // per-trip request when a trip is chosen and the general one otherwise.
        if (mType == ForgetAndQuality.ForgetThings) {
            setForgottenThings(message);
        } else if (mOrder != null) {
            createOrderFeedback(message);
        } else {
            createFeedback(message);
        }
    }

    private void setForgottenThings(String message) {
        if (mSetForgottenThingsMethod != null && mSetForgottenThingsMethod.isPerforming()) {
            mSetForgottenThingsMethod.cancel();
        }
        SetForgottenThingsMethodRequest request = new SetForgottenThingsMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // mOrder is non-null here only because send rejects ForgetThings without a trip.
        request.setOrderId(mOrder.getId());
        request.setText(message);
        mSetForgottenThingsMethod = new SetForgottenThingsMethod(request, new Method.ResultListener<SetForgottenThingsMethod, SetForgottenThingsMethodResponse>() {
            @Override
            public void onResult(SetForgottenThingsMethod method, SetForgottenThingsMethodResponse response, CoreException exception) {
                onSendResult(response, exception);
            }
        });
        mSetForgottenThingsMethod.perform(T7Application.getInstance().getCore());
    }

    private void createOrderFeedback(String message) {
        if (mCreateOrderFeedbackMethod != null && mCreateOrderFeedbackMethod.isPerforming()) {
            mCreateOrderFeedbackMethod.cancel();
        }
        CreateOrderFeedbackMethodRequest request = new CreateOrderFeedbackMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // Reached only from send's branch for a chosen trip, so mOrder is set.
        request.setOrderId(mOrder.getId());
        request.setText(message);
        mCreateOrderFeedbackMethod = new CreateOrderFeedbackMethod(request, new Method.ResultListener<CreateOrderFeedbackMethod, CreateOrderFeedbackMethodResponse>() {
            @Override
            public void onResult(CreateOrderFeedbackMethod method, CreateOrderFeedbackMethodResponse response, CoreException exception) {
                onSendResult(response, exception);
            }
        });
        mCreateOrderFeedbackMethod.perform(T7Application.getInstance().getCore());
    }

    private void createFeedback(String message) {
        if (mCreateFeedbackMethod != null && mCreateFeedbackMethod.isPerforming()) {
            mCreateFeedbackMethod.cancel();
        }
        CreateFeedbackMethodRequest request = new CreateFeedbackMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // The general feedback request carries the text and session only, with no trip id.
        request.setText(message);
        mCreateFeedbackMethod = new CreateFeedbackMethod(request, new Method.ResultListener<CreateFeedbackMethod, CreateFeedbackMethodResponse>() {
            @Override
            public void onResult(CreateFeedbackMethod method, CreateFeedbackMethodResponse response, CoreException exception) {
                onSendResult(response, exception);
            }
        });
        mCreateFeedbackMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Shared by the three sends: success clears the form, a failure offers to send again.
     */
    private void onSendResult(ServerResponseSchema<?> response, CoreException exception) {
        // After detach the views belong to a destroyed view, so the result is dropped and nothing
        // is shown.
        if (mActivity == null || !isAdded()) {
            return;
        }
        mProgressBar.setVisibility(View.GONE);
        mSend.setEnabled(true);

        // Success needs a response, a result, no exception and an OK status; anything else goes to
        // the retry dialog.
        if (exception == null && response != null && response.result != null && response.status.isOk()) {
            mMessage.setText("");
            // The trip is cleared and showOrder puts the prompt back, so the next message starts
            // with no trip chosen.
            mOrder = null;
            showOrder();
            AlertDialogFragment.showPositive(getFragmentManager(), mTitle,
                    getString(R.string.fragment_forget_things_sent), getString(R.string.ok_button));
        } else {
            String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
            // The negative button is labelled repeat and calls send again. A failure leaves the
            // message and mOrder untouched, so the retry sends the same text about the same trip.
            AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                    getString(R.string.error), errorText, getString(R.string.ok_button), getString(R.string.repeat)).
                    setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                        @Override
                        public void onNegativeButtonClick(AlertDialogFragment dialog) {
                            send();
                        }
                    });
        }
    }

    private void hideKeyboard() {
        View view = getView();
        // Both the activity, for the system service, and the view, for its window token, are
        // needed. Otherwise the call does nothing.
        if (mActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
