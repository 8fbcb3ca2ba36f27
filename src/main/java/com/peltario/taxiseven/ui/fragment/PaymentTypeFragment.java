/*
 * Lists cash followed by the saved cards from CardManager, checks the row that matches the type
 * and card the caller passed in, and sends a tapped row to onPaymentChosen. The points check box
 * only updates mPointUsage, which goes out with whichever row is tapped next. The setters for
 * mode, current choice, points and listener are meant to be called before the view is created,
 * since onViewCreated and the adapter read them. The field holding SetOrderPaymentTypeMethod lets
 * a second tap be ignored and lets onDestroyView cancel a request still running.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.methods.SetOrderPaymentTypeMethod;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.SetPaymentInfo;
import com.peltario.taxiseven.core.schemas.requests.SetOrderPaymentTypeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.SetOrderPaymentTypeMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeCard;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for choosing how to pay: cash or one of the saved cards, with or without bonus points.
 * In PAYMENT_SET mode a tap hands the choice to the listener; in PAYMENT_CHANGE_ON_THE_FLY mode it
 * changes the payment of the tracked order on the server. Either way the screen then pops.
 */
public class PaymentTypeFragment extends NavigableFragment {

    /**
     * Host activity between onAttach and onDetach; null means detached, and the result callback
     * checks it before touching views.
     */
    private FragmentActivity mActivity;
    private RecyclerView mRecyclerView;
    private CheckBox mPointsCheckBox;
    private TextView mAddCardTextView;
    private ProgressBar mProgressBar;

    /**
     * Mode from setTypeFragment; read only when a row is tapped, in onPaymentChosen.
     */
    private Payment mTypeFragment;
    /**
     * The caller's current choice, used only by onBindViewHolder to check a row; taps do not
     * change it or mPaymasterToken.
     */
    private PaymentType mPaymentType;
    private PaymasterTokenOutput mPaymasterToken;
    /**
     * Kept in step with the check box and put back into it whenever the view is created again.
     */
    private boolean mPointUsage;
    private PaymentTypeListener mListener;
    /**
     * Read from CardManager each time the view is created, so a card added meanwhile is listed.
     * Row 0 is cash; row i is card i - 1.
     */
    private List<PaymasterTokenOutput> mCards = new ArrayList<>();
    /**
     * The change request last started; kept so a second tap is ignored and the view's destruction
     * can cancel it.
     */
    private SetOrderPaymentTypeMethod mSetOrderPaymentTypeMethod;

    public enum Payment {
        PAYMENT_SET, PAYMENT_CHANGE_ON_THE_FLY
    }

    public interface PaymentTypeListener {
        void onPaymentTypeSelected(PaymentType paymentType, PaymasterTokenOutput paymasterTokenOutput, boolean usePointForPayment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_type, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_payment_type_loading_progressbar);

        // The check box only changes the points flag; it is sent along with the next row tap.
        mPointsCheckBox = view.findViewById(R.id.fragment_payment_type_points);
        // The label shows the sum of regular and promo points, and the plural form is chosen for
        // that sum: 30 regular and 20 promo points read as 50 points.
        Integer points = ClientSettingsManager.instance().getUserPoints() + ClientSettingsManager.instance().getUserPromoPoints();
        mPointsCheckBox.setText(getString(R.string.fragment_payment_type_use_points,
                getResources().getQuantityString(R.plurals.points_plurals, points, points)));
        // Restored before the listener is attached, so setting the saved state fires no change
        // callback.
        mPointsCheckBox.setChecked(mPointUsage);
        mPointsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPointUsage = isChecked;
            }
        });

        mAddCardTextView = view.findViewById(R.id.fragment_payment_type_add_card);
        mAddCardTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    getNavigationListener().onNavigationPushRequested(new AddCardFragment());
                }
            }
        });

        // A copy, so the adapter's positions stay fixed even if CardManager's own list changes
        // while the screen is open.
        mCards = new ArrayList<>(CardManager.instance().getCards());

        mRecyclerView = view.findViewById(R.id.fragment_payment_type_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // No item animator, so rows simply redraw without animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(new PaymentTypeAdapter());

        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_order_info_payment_caption);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A change still in flight is dropped with the view; the tracker keeps the old payment.
        if (mSetOrderPaymentTypeMethod != null && mSetOrderPaymentTypeMethod.isPerforming()) {
            mSetOrderPaymentTypeMethod.cancel();
        }
    }

    public void setTypeFragment(Payment typeFragment) {
        mTypeFragment = typeFragment;
    }

    public void setPaymentType(PaymentType paymentType) {
        mPaymentType = paymentType;
    }

    /**
     * May be null: the stored card may be gone, and an order may have no card.
     */
    public void setPaymasterToken(PaymasterTokenOutput paymasterToken) {
        mPaymasterToken = paymasterToken;
    }

    /**
     * Boxed because an order may carry no value; null counts as not using points.
     */
    public void setPointUsage(Boolean pointUsage) {
        // Null and false both give false; only Boolean.TRUE turns points on.
        mPointUsage = pointUsage != null && pointUsage;
    }

    public void setPaymentTypeListener(PaymentTypeListener listener) {
        mListener = listener;
    }

    private void onPaymentChosen(PaymentType paymentType, PaymasterTokenOutput paymasterToken) {
        // Any mode other than PAYMENT_CHANGE_ON_THE_FLY, null included, takes the listener path
        // and pops at once, with no server call.
        if (mTypeFragment == Payment.PAYMENT_CHANGE_ON_THE_FLY) {
            setOrderPaymentType(paymentType, paymasterToken);
        } else {
            if (mListener != null) {
                // The listener gets the points flag as it stands at the moment of the tap.
                mListener.onPaymentTypeSelected(paymentType, paymasterToken, mPointUsage);
            }
            if (getNavigationListener() != null) {
                getNavigationListener().onNavigationPopRequested();
            }
        }
    }

    /**
     * Sends the new payment of the tracked order. The returned order goes to OrderTracker, so the
     * order screens show it; the screen pops only after the server accepted the change.
     */
    private void setOrderPaymentType(PaymentType paymentType, PaymasterTokenOutput paymasterToken) {
        // Without a tracked order that has an id there is nothing to change; the tap is dropped
        // and the screen stays open.
        if (OrderTracker.instance().getCurrentOrder() == null
                || OrderTracker.instance().getCurrentOrder().getId() == null) {
            return;
        }
        // A second tap while a change is in flight is ignored.
        if (mSetOrderPaymentTypeMethod != null && mSetOrderPaymentTypeMethod.isPerforming()) {
            return;
        }
        // A card id is sent only for a card; cash sends a null token id. The points flag is sent
        // as it stands in both cases.
        SetPaymentInfo paymentInfo = new SetPaymentInfo();
        paymentInfo.setPaymentType(paymentType);
        paymentInfo.setPaymasterTokenId(paymasterToken != null ? paymasterToken.getId() : null);
        paymentInfo.setUseBonusPoints(mPointUsage);

        SetOrderPaymentTypeMethodRequest request = new SetOrderPaymentTypeMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setOrderId(OrderTracker.instance().getCurrentOrder().getId());
        request.setPaymentInfo(paymentInfo);

        // The progress bar stays visible until the result callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);
        mSetOrderPaymentTypeMethod = new SetOrderPaymentTypeMethod(request,
                new Method.ResultListener<SetOrderPaymentTypeMethod, SetOrderPaymentTypeMethodResponse>() {
                    @Override
                    public void onResult(SetOrderPaymentTypeMethod method, SetOrderPaymentTypeMethodResponse response,
                                         CoreException exception) {
                        // A result arriving after the fragment left its activity is dropped, so
                        // the tracker keeps the old order and no dialog is shown.
                        if (mActivity != null && isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            if (exception == null && response != null && response.result != null
                                    && response.status.isOk() && response.result.getOrder() != null) {
                                OrderTracker.instance().setCurrentOrderExplicitly(response.result.getOrder());
                                if (getNavigationListener() != null) {
                                    getNavigationListener().onNavigationPopRequested();
                                }
                            } else {
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                // On failure the screen stays open under an error dialog, so the
                                // user can pick again.
                                AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.fragment_payment_type_not_changed),
                                        errorText, getString(R.string.ok_button));
                            }
                        }
                    }
                });
        // perform hands the request to the application core; its outcome comes back through the
        // listener above.
        mSetOrderPaymentTypeMethod.perform(T7Application.getInstance().getCore());
    }

    private final class PaymentTypeAdapter extends RecyclerView.Adapter<PaymentTypeAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mTypeImage;
            public TextView mTypeName;
            public CheckBox mSelectedType;

            public ViewHolder(View itemView) {
                super(itemView);

                mTypeImage = itemView.findViewById(R.id.recycler_view_payment_type_item_image);
                mTypeName = itemView.findViewById(R.id.recycler_view_payment_type_item_name);
                mSelectedType = itemView.findViewById(R.id.recycler_view_payment_type_item_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION, which is -1, while the adapter
                        // is being updated; valid positions run from 0 to mCards.size(), the same
                        // range getItemCount gives.
                        int position = getAdapterPosition();
                        if (position < 0 || position > mCards.size()) {
                            return;
                        }
                        if (position == 0) {
                            onPaymentChosen(PaymentType.CASH, null);
                        } else {
                            // With cards A and B saved, row 1 sends CASHLESS with A and row 2
                            // sends CASHLESS with B.
                            onPaymentChosen(PaymentType.CASHLESS, mCards.get(position - 1));
                        }
                    }
                });
            }
        }

        @Override
        public PaymentTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_payment_type_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PaymentTypeAdapter.ViewHolder holder, int position) {
            if (position == 0) {
                // Hidden explicitly because holders are reused, and a holder last bound to a card
                // row may still show that card's image.
                holder.mTypeImage.setVisibility(View.GONE);
                holder.mTypeName.setText(R.string.payment_type_cash);
                holder.mSelectedType.setChecked(mPaymentType == PaymentType.CASH);
            } else {
                PaymasterTokenOutput card = mCards.get(position - 1);
                holder.mTypeName.setText(card.getName());
                // A card type without an image entry shows no image.
                Integer imageResource = card.getCardType() != null
                        ? TypeCard.getCardTypeResources().get(card.getCardType().getIdentifier()) : null;
                if (imageResource != null) {
                    holder.mTypeImage.setVisibility(View.VISIBLE);
                    holder.mTypeImage.setImageResource(imageResource);
                } else {
                    holder.mTypeImage.setVisibility(View.GONE);
                }
                // A card is checked only when the chosen type is CASHLESS and its id equals the
                // chosen token's id; ids are compared with equals, so the token passed by the
                // caller need not be the same object as CardManager's.
                holder.mSelectedType.setChecked(mPaymentType == PaymentType.CASHLESS && mPaymasterToken != null
                        && card.getId() != null && card.getId().equals(mPaymasterToken.getId()));
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for cash, so with no saved cards the list still has its single cash
            // row.
            return mCards.size() + 1;
        }
    }
}
