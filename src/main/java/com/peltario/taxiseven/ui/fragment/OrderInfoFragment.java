/*
 * Shows a read-only summary of the tracker's current order: numbered addresses, tariff name,
 * payment method with card brand, comment, price and pricing type. The screen is filled from
 * OrderTracker's current order when the view is created, and redrawn on each non-null update while
 * the fragment is registered as a tracker listener. Tapping the payment row pushes a
 * PaymentTypeFragment, preset with the order's payment settings, through the navigation listener,
 * which also receives a close icon for the home button. That listener must be set before the view
 * is created, because it is called without a null check.
 */
package com.peltario.taxiseven.ui.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.SetOrderPaymentTypeMethod;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.AssetsHelper;
import com.peltario.taxiseven.utils.TypeFaceRub;

public class OrderInfoFragment extends NavigableFragment implements OrderTracker.OrderTrackerListener {

    private LinearLayout mAddressesContainer;
    private TextView mTariffTextView;
    private TextView mPaymentTypeTextView;
    private View mPaymentTypeContainer;
    private ImageView mPaymentCardImageView;
    private TextView mCommentTextView;
    private TextView mPriceTextView;
    private TextView mPriceTypeTextView;

    private SetOrderPaymentTypeMethod mSetOrderPaymentTypeMethod;

    /**
     * Dismissed before payment selection opens; dismissSnackbar skips the call while this is null.
     */
    private Snackbar mSnackbar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mAddressesContainer = view.findViewById(R.id.fragment_order_info_address_container);

        mTariffTextView = view.findViewById(R.id.fragment_order_info_tariff_text_view);
        mPaymentTypeTextView = view.findViewById(R.id.fragment_order_info_payment_text_view);
        mPaymentCardImageView = view.findViewById(R.id.fragment_order_info_payment_card_image_view);
        mCommentTextView = view.findViewById(R.id.fragment_order_info_comment_text_view);
        mPriceTextView = view.findViewById(R.id.fragment_order_info_price_text_view);
        mPriceTypeTextView = view.findViewById(R.id.fragment_order_info_price_type_text_view);

        mPaymentTypeContainer = view.findViewById(R.id.fragment_order_info_payment_container);
        mPaymentTypeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSnackbar();

                // The order is read from the tracker at tap time, so the payment screen starts
                // from the latest tracked payment type, bonus point use and card token.
                if (OrderTracker.instance().getCurrentOrder() != null) {

                    PaymentTypeFragment fragment = new PaymentTypeFragment();
                    fragment.setPaymentType(OrderTracker.instance().getCurrentOrder().getPaymentType());
                    fragment.setPointUsage(OrderTracker.instance().getCurrentOrder().getUseBonusPoints());
                    fragment.setPaymasterToken(OrderTracker.instance().getCurrentOrder().getPaymasterInfo());
                    fragment.setTypeFragment(PaymentTypeFragment.Payment.PAYMENT_CHANGE_ON_THE_FLY);

                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });

        getActivity().setTitle(R.string.fragment_order_info_title);

        // Filled at once if the tracker already has an order; otherwise the views keep their
        // layout defaults until an update arrives.
        if (OrderTracker.instance().getCurrentOrder() != null) {
            updateUI(OrderTracker.instance().getCurrentOrder());
        }
        OrderTracker.instance().addOrderTrackerListener(this);

        // The parent passes this icon upward, and it is reset once the parent's child back stack
        // empties.
        getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated, so updateUI is not called on views that
        // are gone.
        OrderTracker.instance().removeOrderTrackerListener(this);
    }

    @Override
    public void onOrderStateUpdated(OrderOutput order) {
        // A null order leaves the last shown details in place.
        if (order != null) {
            updateUI(order);
        }
    }

    private void updateUI(OrderOutput order) {
        // Rows are cleared first, so each update rebuilds the list instead of appending to it.
        mAddressesContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < order.getAddresses().length; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            View listCell = inflater.inflate(R.layout.address_list_cell, null);
            TextView textView = listCell.findViewById(R.id.address_list_cell_text_view);

            textView.setText(AddressHelper.getGeneralAddressStringFromSchema(order.getAddresses()[i].getAddress()));
            // Row numbers start at 1: with three addresses, the rows get the number drawables for
            // 1, 2 and 3.
            textView.setCompoundDrawablesWithIntrinsicBounds(AssetsHelper.getNumberDrawable(i + 1, false, getContext()), null, null, null);
            textView.setLayoutParams(params);

            mAddressesContainer.addView(listCell);
        }

        mTariffTextView.setText(TariffsManager.instance().getTariffNameByType(order.getTariffType()));

        // A payment type without a case here leaves the payment row as it was.
        switch (order.getPaymentType()) {
            case CASH:
                mPaymentCardImageView.setVisibility(View.GONE);
                mPaymentTypeTextView.setText(R.string.payment_type_cash);
                break;
            case CASHLESS:
                mPaymentCardImageView.setVisibility(View.VISIBLE);
                mPaymentTypeTextView.setText(R.string.payment_type_cashless);

                // With a token, the card brand picks the icon, and any brand other than VISA or
                // MASTER hides the image. The token's name then replaces the cashless label.
                // Without a token, the label stays as cashless.
                PaymasterTokenOutput token = order.getPaymasterInfo();
                if (token != null) {
                    switch (token.getCardType()) {
                        case VISA:
                            mPaymentCardImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_card_visa));
                            break;
                        case MASTER:
                            mPaymentCardImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_card_mc));
                            break;
                        default:
                            mPaymentCardImageView.setVisibility(View.GONE);
                            break;
                    }

                    mPaymentTypeTextView.setText(token.getName());
                }
                break;
        }

        // The text color is set in both branches because the view is reused across updates, so
        // switching between the placeholder and a real comment also switches the color.
        if (order.getCommentary().isEmpty()) {
            mCommentTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_field_text_color));
            mCommentTextView.setText(R.string.fragment_order_info_no_comment_text);
        } else {
            mCommentTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.dark_field_caption_text_color));
            mCommentTextView.setText(order.getCommentary());
        }

        // For example, a price whose toString is 350 becomes "350 " followed by the rub hint
        // string, and the whole text is passed to spanWithRoubleTypeface.
        String text = order.getPrice().toString() + " " + getString(R.string.rub_price_hint);

        mPriceTextView.setText(TypeFaceRub.spanWithRoubleTypeface(getActivity(), text));

        // A pricing type without a case here leaves the previous caption.
        switch (order.getPricingType()) {
            case FIXED:
                mPriceTypeTextView.setText(R.string.fragment_order_info_fixed_caption_text);
                break;
            case TAXIMETER:
                mPriceTypeTextView.setText(R.string.fragment_order_info_taximeter_caption_text);
                break;
        }
    }

    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }
}
