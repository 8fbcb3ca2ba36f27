/*
 * Shows the screen where a finished ride is rated: a star score and a comment go to the server as
 * order feedback, shown next to the driver's name and car. It works in one of two modes, chosen by
 * whether setRateOrderExplicitly supplied an order before the view was made. Without one, the
 * order comes from the shared OrderTracker, the fragment listens to it while its view exists,
 * offers a cancel menu item, and clears the tracker's current order when done. With one, a close
 * icon is requested and finishing pops this screen instead.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.methods.SetOrderFeedbackMethod;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.SetOrderFeedbackMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetOrderFeedbackMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.view.RatingBar;
import com.peltario.taxiseven.utils.ErrorTextConstructor;

public class OrderCompletedFragment extends NavigableFragment implements OrderTracker.OrderTrackerListener {
    /**
     * Host activity between onAttach and onDetach; null means detached, which the result callback
     * checks before touching the UI.
     */
    private FragmentActivity    mActivity;
    private RatingBar           mRatingBar;
    private EditText            mCommentEditText;
    private TextView            mSendTextView;

    private TextView            mDriverNameTextView;
    private TextView            mDriverCarTextView;

    /**
     * Kept per instance, so the promo notice shows at most once for each fragment even if driver
     * info is filled again.
     */
    private boolean             mPromoNoticeShown = false;

    /**
     * When set, selects the explicit mode; it must be set before onViewCreated and left alone
     * afterwards, since listener registration and removal both depend on it.
     */
    private OrderOutput         mExplicitOrderOutput;
    /**
     * Last feedback request, kept so that a new send can cancel one still running.
     */
    private SetOrderFeedbackMethod mSendSetOrderFeedbackMethod;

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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called at all.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRatingBar = view.findViewById(R.id.fragment_order_completed_rating_bar);
        mCommentEditText = view.findViewById(R.id.fragment_order_completed_comment_edit_text);

        mSendTextView = view.findViewById(R.id.fragment_order_completed_send_order_text_view);
        mSendTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        mDriverNameTextView = view.findViewById(R.id.fragment_order_completed_driver_name_text_view);
        mDriverCarTextView = view.findViewById(R.id.fragment_order_completed_driver_car_text_view);

        // In tracker mode, driver info is filled only if the tracker has a current order at this
        // point.
        if (mExplicitOrderOutput == null) {
            OrderTracker.instance().addOrderTrackerListener(this);
            if (OrderTracker.instance().getCurrentOrder() != null) {
                fillDriverInfo(OrderTracker.instance().getCurrentOrder());
            }
        } else {
            fillDriverInfo(mExplicitOrderOutput);
            if (getNavigationListener() != null) {
                getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
            }
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_order_completed_title);
        }
    }

    private void sendFeedback() {
        // In the tracker case the current order may be gone by the time of sending; there is then
        // nothing to rate.
        if (mExplicitOrderOutput == null && OrderTracker.instance().getCurrentOrder() == null) {
            return;
        }
        SetOrderFeedbackMethodRequest request = new SetOrderFeedbackMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // The id comes from the explicit order when there is one, else from the tracker's current
        // order, which was checked non-null just above.
        request.setOrderId(mExplicitOrderOutput == null ? OrderTracker.instance().getCurrentOrder().getId() : mExplicitOrderOutput.getId());
        // Score and comment are read at send time, so a repeat after an error sends whatever the
        // user has entered by then.
        request.setUserScore(mRatingBar.getCurrentRating());
        request.setUserFeedback(mCommentEditText.getText().toString());

        // A send still running is cancelled before the new one starts, so the field holds at most
        // one active request.
        if (mSendSetOrderFeedbackMethod != null && mSendSetOrderFeedbackMethod.isPerforming()) {
            mSendSetOrderFeedbackMethod.cancel();
        }

        mSendSetOrderFeedbackMethod = new SetOrderFeedbackMethod(request, new Method.ResultListener<SetOrderFeedbackMethod, SetOrderFeedbackMethodResponse>() {
            @Override
            @SuppressWarnings("ConstantConditions")
            public void onResult(SetOrderFeedbackMethod method, SetOrderFeedbackMethodResponse result, CoreException exception) {

                if (mActivity == null || !isAdded()) {
                    return;
                }

                // Success needs no exception, a response with a result and an OK status; it then
                // ends the rating the same way the cancel menu item does.
                if (exception == null && result != null && result.result != null && result.status.isOk()) {
                    if (mExplicitOrderOutput == null) {
                        OrderTracker.instance().setCurrentOrderExplicitly(null);
                    } else {
                        if (getNavigationListener() != null) {
                            getNavigationListener().onNavigationPopRequested();
                        }
                    }
                } else {
                    if (!isAdded()) {
                        return;
                    }

                    // The error text is built from both the response and the exception, either of
                    // which may be null here.
                    String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), result, exception);

                    // The negative button is labelled repeat and calls sendFeedback again, which
                    // builds a fresh request from the current rating and comment.
                    AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                            getString(R.string.error), errorText, getString(R.string.ok_button), getString(R.string.repeat)).
                            setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                @Override
                                public void onNegativeButtonClick(AlertDialogFragment dialog) {
                                    sendFeedback();
                                }
                            });
                }
            }
        });

        mSendSetOrderFeedbackMethod.perform(T7ClientApplication.getInstance().getCore());
    }

    public void setRateOrderExplicitly(OrderOutput orderOutput) {
        mExplicitOrderOutput = orderOutput;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view and its window token still exist, before the base
        // class destroys the view.
        View focusView = getView();
        if (mActivity != null && focusView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

        super.onDestroyView();

        // Mirrors the registration in onViewCreated, so only tracker mode removes the listener.
        if (mExplicitOrderOutput == null) {
            OrderTracker.instance().removeOrderTrackerListener(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The cancel item exists only in tracker mode.
        if (mExplicitOrderOutput == null) {
            inflater.inflate(R.menu.fragment_order_completed_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Cancel skips sending feedback: tracker mode clears the current order, explicit mode asks
        // to pop the screen, and the item is consumed either way.
        if (menuId == R.id.fragment_order_completed_cancel) {
            if (mExplicitOrderOutput == null) {
                OrderTracker.instance().setCurrentOrderExplicitly(null);
            } else {
                if (getNavigationListener() != null) {
                    getNavigationListener().onNavigationPopRequested();
                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by the tracker listener interface; updates are ignored, so driver info is not
     * refreshed after the view is filled.
     */
    @Override
    public void onOrderStateUpdated(OrderOutput currentOrder) {
    }

    /**
     * Fills the two driver lines from the given order, hiding both when it has no driver info, and
     * may first show the one-time promo notice.
     */
    private void fillDriverInfo(OrderOutput currentOrder) {
        PaymentType paymentType = currentOrder.getPaymentType();
        if (paymentType != null && paymentType == PaymentType.PROMO && !mPromoNoticeShown) {
            mPromoNoticeShown = true;

            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.fragment_order_completed_attention), getString(R.string.fragment_order_completed_promo_used), getString(R.string.ok_button));
        }

        if (currentOrder.getDriverInfo() != null) {
            mDriverNameTextView.setVisibility(View.VISIBLE);
            mDriverCarTextView.setVisibility(View.VISIBLE);

            // Each part is added only when non-null and non-empty, and a space goes only before
            // the patronymic and surname. So name "N" and surname "S" without a patronymic give "N
            // S", while a missing name leaves a leading space.
            StringBuilder text = new StringBuilder();

            if (currentOrder.getDriverInfo().getName() != null && !currentOrder.getDriverInfo().getName().isEmpty()) {
                text.append(currentOrder.getDriverInfo().getName());
            }

            if (currentOrder.getDriverInfo().getPatronymic() != null && !currentOrder.getDriverInfo().getPatronymic().isEmpty()) {
                text.append(" ");
                text.append(currentOrder.getDriverInfo().getPatronymic());
            }
            if (currentOrder.getDriverInfo().getSurname() != null && !currentOrder.getDriverInfo().getSurname().isEmpty()) {
                text.append(" ");
                text.append(currentOrder.getDriverInfo().getSurname());
            }

            mDriverNameTextView.setText(text.toString());

            // The car line joins model, colour and number, with ", " placed only before colour and
            // number; for example, model "M" and number "123" with no colour give "M, 123".
            text = new StringBuilder();

            if (currentOrder.getDriverInfo().getCarModel() != null && !currentOrder.getDriverInfo().getCarModel().isEmpty()) {
                text.append(currentOrder.getDriverInfo().getCarModel());
            }

            if (currentOrder.getDriverInfo().getCarColor() != null && !currentOrder.getDriverInfo().getCarColor().isEmpty()) {
                text.append(", ");
                text.append(currentOrder.getDriverInfo().getCarColor());
            }

            if (currentOrder.getDriverInfo().getCarNumber() != null && !currentOrder.getDriverInfo().getCarNumber().isEmpty()) {
                text.append(", ");
                text.append(currentOrder.getDriverInfo().getCarNumber());
            }

            mDriverCarTextView.setText(text.toString());
        }
        else {
            mDriverNameTextView.setVisibility(View.GONE);
            mDriverCarTextView.setVisibility(View.GONE);
        }
    }
}
