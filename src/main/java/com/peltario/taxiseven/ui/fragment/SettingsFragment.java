/*
 * Shows and edits the default order settings: tariff, pricing type, payment method and card,
 * tariff options, and an order comment. Each row opens its own picker fragment through the
 * navigation listener; of these, only the payment picker gets a listener here, and it writes the
 * chosen type, points flag and card straight into ClientSettingsManager. When the view is created
 * the init methods read the stored values, and for pricing and payment they write back a default
 * when the stored value is unknown or cannot be shown. The comment is loaded when the view is
 * created and written back in onDestroyView.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.Tariff;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.TypeCard;
import com.peltario.taxiseven.utils.TypePaymentHelper;
import com.peltario.taxiseven.utils.TypePricingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SettingsFragment extends NavigableFragment {
    /**
     * Host activity between onAttach and onDetach, null otherwise; used here only to set the
     * title.
     */
    private FragmentActivity mActivity;
    private TextView mTariff;
    private TextView mPayment;
    private EditText mComment;
    private LinearLayout mTariffContainer;
    private LinearLayout mTypePricingContainer;
    private TextView mTypePricing;
    private TextView mAdditionally;
    private ImageView mPaymentImage;
    private LinearLayout mAdditionallyContainer;
    private LinearLayout mPaymentContainer;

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
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTariff = view.findViewById(R.id.fragment_settings_tariff);
        mTariffContainer = view.findViewById(R.id.fragment_settings_tariff_container);

        mTypePricingContainer = view.findViewById(R.id.fragment_settings_pricing_type_container);
        mTypePricing = view.findViewById(R.id.fragment_settings_pricing_type);

        mPaymentContainer = view.findViewById(R.id.fragment_settings_payment_container);
        mPayment = view.findViewById(R.id.fragment_settings_payment);
        mPaymentImage = view.findViewById(R.id.fragment_settings_payment_image);

        mAdditionallyContainer = view.findViewById(R.id.fragment_settings_additionally_container);
        mAdditionally = view.findViewById(R.id.fragment_settings_additionally);

        mComment = view.findViewById(R.id.fragment_settings_comment);
        // Loads the saved order comment; saveSettings writes the field back when the view is
        // destroyed.
        mComment.setText(ClientSettingsManager.instance().getCommentOrder());

        // The tariff picker is opened in its settings mode; nothing happens when no navigation
        // listener is set.
        mTariffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    TariffsFragment tariffsFragment = new TariffsFragment();
                    tariffsFragment.setTariffType(TariffsFragment.TariffType.TariffSettings);
                    getNavigationListener().onNavigationPushRequested(tariffsFragment);
                }
            }
        });

        mTypePricingContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    PricingTypeFragment pricingTypeFragment = new PricingTypeFragment();
                    getNavigationListener().onNavigationPushRequested(pricingTypeFragment);
                }
            }
        });

        mPaymentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is built and configured before the navigation listener is checked, so
                // without a listener the setup is simply discarded.
                PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();
                paymentTypeFragment.setTypeFragment(PaymentTypeFragment.Payment.PAYMENT_SET);
                // An unknown stored identifier is treated as CASH for the picker only;
                // initPaymentType is what writes CASH back.
                PaymentType paymentType = PaymentType.fromIdentifier(ClientSettingsManager.instance().getPaymentType());
                if (paymentType == null) {
                    paymentType = PaymentType.CASH;
                }
                paymentTypeFragment.setPaymentType(paymentType);
                // The saved card is passed only for CASHLESS, looked up by the stored card id.
                if (paymentType == PaymentType.CASHLESS) {
                    paymentTypeFragment.setPaymasterToken(CardManager.instance().getCardById(ClientSettingsManager.instance().getCard()));
                }
                paymentTypeFragment.setPointUsage(ClientSettingsManager.instance().getPaymentPoints());
                paymentTypeFragment.setPaymentTypeListener(new PaymentTypeFragment.PaymentTypeListener() {
                    @Override
                    public void onPaymentTypeSelected(PaymentType paymentType, PaymasterTokenOutput paymasterTokenOutput, boolean usePointForPayment) {
                        ClientSettingsManager.instance().setPaymentType(paymentType.getIdentifier());
                        ClientSettingsManager.instance().setPaymentPoints(usePointForPayment);
                        // A card id is stored only when a card comes back, so picking cash leaves
                        // the previously stored card id in place.
                        if (paymasterTokenOutput != null) {
                            ClientSettingsManager.instance().setCard(paymasterTokenOutput.getId());
                        }
                    }
                });
                if (getNavigationListener() != null) {
                    getNavigationListener().onNavigationPushRequested(paymentTypeFragment);
                }
            }
        });

        mAdditionallyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no default tariff there are no options to choose from, and the tap does
                // nothing.
                Tariff tariff = TariffsManager.instance().getDefaultTariff();
                if (tariff != null) {
                    if (getNavigationListener() != null) {
                        TariffOptionsFragment tariffOptionsFragment = new TariffOptionsFragment();
                        tariffOptionsFragment.setOptions(Arrays.asList(tariff.getOptions()));
                        tariffOptionsFragment.setTariffOptions(TariffOptionsFragment.TariffOptions.TariffOptionsSettings);
                        // The current option ids are copied into a new ArrayList, so changes the
                        // picker makes to its list do not reach the collection TariffsManager
                        // returned.
                        tariffOptionsFragment.setOptionIds(new ArrayList<>(TariffsManager.instance().getDefaultTariffOptions()));
                        getNavigationListener().onNavigationPushRequested(tariffOptionsFragment);
                    }
                }
            }
        });

        // These run after the click listeners are set and fill the rows from stored settings; the
        // pricing and payment steps may also store defaults.
        initTariff();
        initPricingType();
        initPaymentType();
        initTariffOptions();

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_settings_title);
        }
    }

    @Override
    public void onDestroyView() {
        // The comment is saved before super tears down the view, while mComment still holds the
        // edited text.
        saveSettings();
        super.onDestroyView();
    }

    /**
     * Without a default tariff the row keeps its layout text.
     */
    private void initTariff() {
        Tariff tariff = TariffsManager.instance().getDefaultTariff();
        if (tariff != null) {
            mTariff.setText(tariff.getName());
        }
    }

    /**
     * An unknown or unset stored pricing type falls back to FIXED, and FIXED is stored so later
     * reads get a valid value.
     */
    private void initPricingType() {
        PricingType pricingType = PricingType.fromIdentifier(ClientSettingsManager.instance().getPricingType());
        if (pricingType == null) {
            pricingType = PricingType.FIXED;
            ClientSettingsManager.instance().setPricingType(pricingType.getIdentifier());
        }
        mTypePricing.setText(TypePricingHelper.getPricingTypeResources().get(pricingType.getIdentifier()));
    }

    /**
     * Only CASHLESS with a card that CardManager finds is shown as that card. A CASHLESS setting
     * whose card is not found, and every other stored type, including an unknown one, is shown as
     * cash and stored as CASH.
     */
    private void initPaymentType() {
        PaymentType paymentType = PaymentType.fromIdentifier(ClientSettingsManager.instance().getPaymentType());
        if (PaymentType.CASHLESS == paymentType) {
            PaymasterTokenOutput card = CardManager.instance().getCardById(ClientSettingsManager.instance().getCard());
            if (card != null) {
                mPayment.setText(card.getName());

                Map<String, Integer> imageResources = TypeCard.getCardTypeResources();
                // Every card-type identifier needs an entry in this map, because the looked-up
                // Integer is unboxed into an int resource id.
                mPaymentImage.setImageResource(imageResources.get(card.getCardType().getIdentifier()));
            } else {
                String identifier = PaymentType.CASH.getIdentifier();
                mPayment.setText(TypePaymentHelper.getPaymentTypeResources().get(identifier));
                ClientSettingsManager.instance().setPaymentType(identifier);
            }
        } else {
            String identifier = PaymentType.CASH.getIdentifier();
            mPayment.setText(TypePaymentHelper.getPaymentTypeResources().get(identifier));
            ClientSettingsManager.instance().setPaymentType(identifier);
        }
    }

    /**
     * Names of the default tariff's selected options are joined with ", ", so a list of "Child
     * seat" and "Pet" shows "Child seat, Pet"; a null or empty list leaves the row's layout text.
     */
    private void initTariffOptions() {
        Tariff tariff = TariffsManager.instance().getDefaultTariff();
        if (tariff != null) {
            List<String> optionNames = TariffsManager.instance().getTariffOptionsName(tariff, TariffsManager.instance().getDefaultTariffOptions());
            if (optionNames != null && optionNames.size() > 0) {
                mAdditionally.setText(TextUtils.join(", ", optionNames));
            }
        }
    }

    /**
     * Only the comment is saved here; the other rows are saved by their pickers or by the init
     * methods.
     */
    private void saveSettings() {
        ClientSettingsManager.instance().setCommentOrder(mComment.getText().toString());
    }
}
