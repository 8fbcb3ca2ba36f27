/*
 * Shows the current order's payable price, the bonus points used and the payment type while the
 * ride awaits payment, and lets the user open a screen to change the payment type. onViewCreated
 * binds the views, fills them right away from the OrderTracker singleton's current order and then
 * subscribes to that tracker, so each later order update refreshes the same views through
 * fillCurrentOrderInfo. The subscription ends in onDestroyView, so updates only reach the fragment
 * while its view exists.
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
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.utils.TypeFaceRub;

/**
 * Ожидание оплаты
 */
public class AwaitingPaymentFragment extends NavigableFragment implements OrderTracker.OrderTrackerListener {

    private TextView mPriceTextView;
    private TextView mChangePaymentTypeTextView;
    private TextView mPaymentTypeTextView;
    private TextView mPointTextView;

    private FragmentActivity mActivity;

    public AwaitingPaymentFragment() {
        super();
    }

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
        // Cleared on detach; onViewCreated checks it for null before setting the title.
        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.
                inflate(R.layout.fragment_awaiting_payment, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle bundle) {
        super.onViewCreated(v, bundle);

        mPriceTextView = v.findViewById(R.id.fragment_awaiting_payment_price_text_view);
        mChangePaymentTypeTextView = v.findViewById(R.id.fragment_awaiting_payment_change_payment_type_text_view);
        mChangePaymentTypeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing unless there is a current order and a navigation listener
                // to push the new screen.
                if (OrderTracker.instance().getCurrentOrder() != null && getNavigationListener() != null) {
                    // Prefilled with the order's current payment type, bonus point usage and
                    // paymaster data, and set to change-on-the-fly mode, so it edits the running
                    // order.
                    PaymentTypeFragment fragment = new PaymentTypeFragment();
                    fragment.setPaymentType(OrderTracker.instance().getCurrentOrder().getPaymentType());
                    fragment.setPointUsage(OrderTracker.instance().getCurrentOrder().getUseBonusPoints());
                    fragment.setPaymasterToken(OrderTracker.instance().getCurrentOrder().getPaymasterInfo());
                    fragment.setTypeFragment(PaymentTypeFragment.Payment.PAYMENT_CHANGE_ON_THE_FLY);
                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });
        mPaymentTypeTextView = v.findViewById(R.id.fragment_awaiting_payment_payment_type_text_view);
        mPointTextView = v.findViewById(R.id.fragment_awaiting_payment_use_points);

        // заполнить, если вдруг придут до фрагмента.
        if (OrderTracker.instance().getCurrentOrder() != null) {
            fillCurrentOrderInfo(OrderTracker.instance().getCurrentOrder());
        }

        // Registered after the initial fill so that any later update overwrites it; paired with
        // the removal in onDestroyView.
        OrderTracker.instance().addOrderTrackerListener(this);

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_awaiting_payment_title_text);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OrderTracker.instance().removeOrderTrackerListener(this);
    }

    @Override
    public void onOrderStateUpdated(OrderOutput order) {
        // Updates that arrive while the fragment is not added are dropped; the next onViewCreated
        // refills the views from the current order.
        if (isAdded()) {
            fillCurrentOrderInfo(order);
        }
    }

    /**
     * Заполнить информацию о поездке.
     */
    private void fillCurrentOrderInfo(OrderOutput order) {

        // Null when the order used no points; it then takes nothing off the price.
        Integer usedBonusPoints = order.getUsedBonusPoints() != null ? order.getUsedBonusPoints().intValue() : null;
        // The shown price is the order price minus the points used, e.g. a price of 500 with 120
        // points gives "380"; with no points it is the full price.
        String price = String.valueOf(order.getPrice().intValue() - (usedBonusPoints != null ? usedBonusPoints : 0));
        if (!TextUtils.isEmpty(price)) {
            String priceText = price + " " + mActivity.getString(R.string.rub_price_hint);
            CharSequence spannableString = TypeFaceRub.
                    spanWithRoubleTypeface(mActivity, priceText);
            mPriceTextView.setText(spannableString);
        } else {
            mPriceTextView.setText("");
        }

        // The points line shows only for a positive count, e.g. 120; null or 0 hides it and clears
        // its text.
        if (usedBonusPoints != null && usedBonusPoints > 0) {
            mPointTextView.setVisibility(View.VISIBLE);
            String pointsText = getString(R.string.fragment_awaiting_payment_by_points_text, usedBonusPoints);
            mPointTextView.setText(pointsText);
        } else {
            mPointTextView.setVisibility(View.GONE);
            mPointTextView.setText("");
        }

        // Payment types other than CASH and CASHLESS keep this placeholder.
        String paymentString = "--";
        switch (order.getPaymentType()) {
            case CASH:
                paymentString = getString(R.string.fragment_awaiting_payment_with_cash_text);
                break;
            case CASHLESS:
                paymentString = getString(R.string.fragment_awaiting_payment_by_card_text);
                break;
        }
        mPaymentTypeTextView.setText(paymentString);
    }
}
