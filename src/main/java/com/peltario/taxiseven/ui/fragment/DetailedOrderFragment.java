/*
 * Builds an order from a form and quotes its price as the form changes. onCreate seeds the fields
 * from the default settings and, when the arguments ask for it, replaces the route with the stored
 * partner order. Each row pushes a picker screen whose listener writes the choice back into the
 * fields; when the picker pops, onViewCreated rebuilds the rows, updateUI redraws the labels and
 * loadPrice asks for a quote built by buildOrder. createOrder sends the same kind of order and
 * hands the created one to the order tracker, while changes to the pick-up are passed to
 * PickUpAddressListener.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.methods.CreateOrderMethod;
import com.peltario.taxiseven.core.methods.GetOrderPriceMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderCreate;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.Point;
import com.peltario.taxiseven.core.schemas.Tariff;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetOrderPriceMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetOrderPriceMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.ui.view.SwipeView;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.AssetsHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.SravniTaxiOrder;
import com.peltario.taxiseven.utils.TypeCard;
import com.peltario.taxiseven.utils.TypeFaceRub;
import com.peltario.taxiseven.utils.TypePricingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The full order form: pick-up and further stops, tariff, options, time, payment, pricing type and
 * comment, with the price the server quotes for it. The form starts from the default order
 * settings and keeps its values in the fragment, so they survive the view being rebuilt each time
 * a picker screen pops back to it.
 */
public class DetailedOrderFragment extends NavigableFragment {

    /**
     * Numbered icons exist for 1 to 9 only, so at most nine addresses are offered.
     */
    private static final int MAX_ADDRESSES_COUNT = 9;

    /**
     * Set in onAttach and cleared in onDetach; the null checks before setting the title and in the
     * request callbacks rely on it being cleared.
     */
    private FragmentActivity mActivity;
    /**
     * Holds one SwipeView row per address and is refilled by updateAddresses.
     */
    private LinearLayout mAddressesContainer;
    private TextView mTariffTextView;
    private TextView mOptionsTextView;
    private TextView mTimeTextView;
    private TextView mPaymentTextView;
    private ImageView mPaymentImageView;
    private TextView mPricingTypeTextView;
    private EditText mCommentEditText;
    /**
     * Shows the quote or the error text of the last price request, and is emptied when a new
     * request starts.
     */
    private TextView mPriceTextView;
    /**
     * Visible only while a price request for a non-empty route is running.
     */
    private ProgressBar mPriceProgressBar;
    /**
     * Disabled while an order request is in flight.
     */
    private TextView mCreateOrderTextView;

    /**
     * Receives pick-up changes; while it is null they are not reported.
     */
    private PickUpAddressListener mListener;
    /**
     * The price request in flight, kept so that a newer request or the destruction of the view can
     * cancel it.
     */
    private GetOrderPriceMethod mGetOrderPriceMethod;
    /**
     * Kept so that a tap while it is still performing does nothing.
     */
    private CreateOrderMethod mCreateOrderMethod;

    /**
     * The first address is the pick-up. Each address has the comment chosen with it at the same
     * index.
     */
    private List<Address> mAddresses = new ArrayList<>();
    private List<String> mAddressComments = new ArrayList<>();
    /**
     * Passed on to the time screen; it stays null unless setAddressAndTime supplied it.
     */
    private Integer mAvailableMinutes;
    /**
     * Null-checked wherever it is read; when it is null, buildOrder asks for the standard tariff
     * type.
     */
    private Tariff mTariff;
    /**
     * Ids of the chosen options of mTariff; in this class the list is replaced by a new one, never
     * edited in place, when a picker hands back its choice.
     */
    private List<Integer> mOptionIds = new ArrayList<>();
    /**
     * Starts as as soon as possible; mOrderDate affects the order and the label only when this is
     * the exact type.
     */
    private OrderDateTimeFragment.OrderDateTimeType mOrderDateTimeType = OrderDateTimeFragment.OrderDateTimeType.ORDER_DATE_TIME_TYPE_ASAP;
    private Date mOrderDate;
    /**
     * initDefaults leaves it as cash, or as cashless with a card in mPaymasterToken.
     */
    private PaymentType mPaymentType;
    /**
     * The card for cashless payment; its id goes into the order whenever it is not null.
     */
    private PaymasterTokenOutput mPaymasterToken;
    /**
     * Sent as the order's bonus-point flag.
     */
    private boolean mUsePoints;
    /**
     * initDefaults falls back to fixed, so it starts non-null, and updateUI reads its identifier
     * without a check.
     */
    private PricingType mPricingType;
    /**
     * Holds the comment text while the view is gone: it is filled from the settings, saved from
     * the field in onDestroyView and put back in onViewCreated.
     */
    private String mComment;

    /**
     * Gets the first address and its comment each time the pick-up changes inside this form.
     */
    public interface PickUpAddressListener {
        void onPickUpAddress(Address address, String comment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a FragmentActivity.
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
        // Runs in onCreate, not in onViewCreated, so the defaults are set once per fragment and
        // picker choices survive each rebuild of the view.
        initDefaults();
        // Opened by the partner link: the route comes from the stored partner order.
        if (getArguments() != null && getArguments().getBoolean("key_sravni_taxi_order", false)) {
            // Replaces any addresses already set through setAddressAndTime with the partner route.
            initSravniTaxiOrder();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detailed_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAddressesContainer = view.findViewById(R.id.fragment_detailed_order_addresses_container);
        mTariffTextView = view.findViewById(R.id.fragment_detailed_order_tariff);
        mOptionsTextView = view.findViewById(R.id.fragment_detailed_order_options);
        mTimeTextView = view.findViewById(R.id.fragment_detailed_order_time);
        mPaymentTextView = view.findViewById(R.id.fragment_detailed_order_payment);
        mPaymentImageView = view.findViewById(R.id.fragment_detailed_order_payment_image);
        mPricingTypeTextView = view.findViewById(R.id.fragment_detailed_order_pricing_type);
        mPriceTextView = view.findViewById(R.id.fragment_detailed_order_price);
        mPriceProgressBar = view.findViewById(R.id.fragment_detailed_order_price_progressbar);

        mCommentEditText = view.findViewById(R.id.fragment_detailed_order_comment);
        // The comment is read back in onDestroyView, so it is kept while a picker screen is shown.
        mCommentEditText.setText(mComment);

        // Each picker row below follows one pattern: the picker gets the current value, its
        // listener writes the new choice into the fields, and the form shows it when this view is
        // rebuilt after the pop.
        view.findViewById(R.id.fragment_detailed_order_tariff_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    TariffsFragment tariffsFragment = new TariffsFragment();
                    tariffsFragment.setTariffType(TariffsFragment.TariffType.TariffDetailOrder);
                    tariffsFragment.setTariff(mTariff);
                    tariffsFragment.setListener(new TariffsFragment.SettingTariffListener() {
                        @Override
                        public void onSaveTariff(Tariff tariff) {
                            // Option ids belong to one tariff, so another tariff drops the chosen
                            // options.
                            if (mTariff == null || tariff.getId() == null || !tariff.getId().equals(mTariff.getId())) {
                                // Reached when there was no tariff, when the new tariff has no id,
                                // or when the ids differ; for example, ids 3 then 5 clear the
                                // options, while 3 then 3 keep them.
                                mOptionIds = new ArrayList<>();
                            }
                            mTariff = tariff;
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(tariffsFragment);
                }
            }
        });

        view.findViewById(R.id.fragment_detailed_order_options_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Options come from the current tariff, so this row does nothing until a tariff is
                // set.
                if (mTariff != null && getNavigationListener() != null) {
                    TariffOptionsFragment tariffOptionsFragment = new TariffOptionsFragment();
                    // A tariff without options passes null rather than an empty list.
                    tariffOptionsFragment.setOptions(mTariff.getOptions() != null
                            ? Arrays.asList(mTariff.getOptions()) : null);
                    tariffOptionsFragment.setTariffOptions(TariffOptionsFragment.TariffOptions.TariffOptionsDetailOrder);
                    // The options screen edits its list in place, so it gets a copy; the form takes
                    // the ids only when Done hands them over.
                    tariffOptionsFragment.setOptionIds(new ArrayList<>(mOptionIds));
                    tariffOptionsFragment.setListener(new TariffOptionsFragment.SettingTariffOptionsListener() {
                        @Override
                        public void onSaveTariffOptions(List<Integer> optionIds) {
                            // The list handed back replaces the form's own list.
                            mOptionIds = optionIds;
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(tariffOptionsFragment);
                }
            }
        });

        view.findViewById(R.id.fragment_detailed_order_time_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    OrderDateTimeFragment orderDateTimeFragment = new OrderDateTimeFragment();
                    // Hands over the current type, the exact date and the minutes bound.
                    orderDateTimeFragment.setCurrentOrderDateTime(mOrderDateTimeType, mOrderDate, mAvailableMinutes);
                    orderDateTimeFragment.setOrderDateTimeListener(new OrderDateTimeFragment.OrderDateTimeListener() {
                        @Override
                        public void onOrderDateTimeUpdated(OrderDateTimeFragment.OrderDateTimeType type, Date date) {
                            // The date is used only with the exact type, as in getDeparture and
                            // updateUI.
                            mOrderDateTimeType = type;
                            mOrderDate = date;
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(orderDateTimeFragment);
                }
            }
        });

        view.findViewById(R.id.fragment_detailed_order_payment_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    PaymentTypeFragment paymentTypeFragment = new PaymentTypeFragment();
                    paymentTypeFragment.setTypeFragment(PaymentTypeFragment.Payment.PAYMENT_SET);
                    paymentTypeFragment.setPaymentType(mPaymentType);
                    paymentTypeFragment.setPaymasterToken(mPaymasterToken);
                    paymentTypeFragment.setPointUsage(mUsePoints);
                    paymentTypeFragment.setPaymentTypeListener(new PaymentTypeFragment.PaymentTypeListener() {
                        @Override
                        public void onPaymentTypeSelected(PaymentType paymentType, PaymasterTokenOutput paymasterTokenOutput, boolean usePointForPayment) {
                            // All three are kept as the screen returns them; updateUI shows a card
                            // only for cashless with a token.
                            mPaymentType = paymentType;
                            mPaymasterToken = paymasterTokenOutput;
                            mUsePoints = usePointForPayment;
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(paymentTypeFragment);
                }
            }
        });

        view.findViewById(R.id.fragment_detailed_order_pricing_type_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNavigationListener() != null) {
                    PricingTypeFragment pricingTypeFragment = new PricingTypeFragment();
                    pricingTypeFragment.setPricingType(mPricingType);
                    pricingTypeFragment.setListener(new PricingTypeFragment.PricingTypeListener() {
                        @Override
                        public void onPricingTypeSelected(PricingType pricingType) {
                            mPricingType = pricingType;
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(pricingTypeFragment);
                }
            }
        });

        mCreateOrderTextView = view.findViewById(R.id.fragment_detailed_order_create_button);
        mCreateOrderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createOrder();
            }
        });

        // Rows come first, then the labels, then the quote, which reads the addresses and choices
        // just drawn.
        updateAddresses();
        updateUI();
        // Every picker pops back through a new view, so the price is asked for here for the form
        // as it now stands.
        loadPrice();

        if (getNavigationListener() != null) {
            // Shows a close icon in place of the up arrow; onHomeIconResetRequested restores the
            // theme's icon.
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_detailed_order_title);
        }
    }

    @Override
    public void onDestroyView() {
        mComment = mCommentEditText.getText().toString();
        // The pending quote is for a form this view no longer shows, so it is canceled.
        if (mGetOrderPriceMethod != null && mGetOrderPriceMethod.isPerforming()) {
            mGetOrderPriceMethod.cancel();
        }
        super.onDestroyView();
    }

    /**
     * The pick-up may be null when the map has found no address yet; the minutes bound the times
     * offered on the time screen.
     */
    public void setAddressAndTime(Address pickUp, String comment, Integer availableMinutes) {
        // The route restarts from this pick-up, and any further stops are dropped.
        mAddresses.clear();
        mAddressComments.clear();
        if (pickUp != null) {
            mAddresses.add(pickUp);
            // A null comment is stored as "", so this entry's comment is never null.
            mAddressComments.add(comment == null ? "" : comment);
        }
        mAvailableMinutes = availableMinutes;
    }

    public void setListener(PickUpAddressListener listener) {
        mListener = listener;
    }

    /**
     * The defaults of the settings screen. Payment falls back to cash when the stored type is not
     * cashless or its card is gone, and the pricing type to fixed, as on the settings screen.
     */
    private void initDefaults() {
        mTariff = TariffsManager.instance().getDefaultTariff();
        // Copied into a new list that the form owns.
        mOptionIds = new ArrayList<>(TariffsManager.instance().getDefaultTariffOptions());

        mPricingType = PricingType.fromIdentifier(ClientSettingsManager.instance().getPricingType());
        if (mPricingType == null) {
            mPricingType = PricingType.FIXED;
        }

        mPaymentType = PaymentType.fromIdentifier(ClientSettingsManager.instance().getPaymentType());
        mPaymasterToken = null;
        if (mPaymentType == PaymentType.CASHLESS) {
            // Looks up the card stored in the settings; it is null when CardManager no longer
            // knows that id.
            mPaymasterToken = CardManager.instance().getCardById(ClientSettingsManager.instance().getCard());
        }
        // Example: a stored cashless type whose card id gives no token turns into cash with no
        // token.
        if (mPaymentType != PaymentType.CASHLESS || mPaymasterToken == null) {
            mPaymentType = PaymentType.CASH;
            mPaymasterToken = null;
        }
        // Boolean.TRUE.equals treats a null setting as false.
        mUsePoints = Boolean.TRUE.equals(ClientSettingsManager.instance().getPaymentPoints());

        mComment = ClientSettingsManager.instance().getCommentOrder();
        // A missing comment becomes "", so the field is never given null text.
        if (mComment == null) {
            mComment = "";
        }
    }

    /**
     * Replaces the route with the partner's pick-up and destination. A location that cannot be
     * read is logged and left out, so the user picks that address instead.
     */
    private void initSravniTaxiOrder() {
        final SravniTaxiOrder sravniTaxiOrder = ClientSettingsManager.instance().getSravniTaxiOrder();
        if (sravniTaxiOrder == null) {
            return;
        }
        // Each end is parsed on its own, so a bad destination still leaves a good pick-up.
        Address from = createSravniTaxiAddress(sravniTaxiOrder.addressFrom, sravniTaxiOrder.locationFrom);
        Address to = createSravniTaxiAddress(sravniTaxiOrder.addressTo, sravniTaxiOrder.locationTo);
        // The old route is cleared even when neither end parses.
        mAddresses.clear();
        mAddressComments.clear();
        // Without a pick-up the destination is dropped as well, because the first address must be
        // the pick-up.
        if (from != null) {
            mAddresses.add(from);
            mAddressComments.add("");
            if (to != null) {
                mAddresses.add(to);
                mAddressComments.add("");
            }
            // Only a parsed pick-up is reported.
            notifyPickUpAddressChanged();
        }
    }

    /**
     * The partner sends a location as "latitude,longitude".
     */
    private Address createSravniTaxiAddress(String name, String location) {
        // A null or empty location gives no address.
        if (TextUtils.isEmpty(location)) {
            return null;
        }
        // Example: "55.75, 37.61" splits into two parts that are trimmed and parsed as latitude
        // 55.75 and longitude 37.61; "55.75", "55.75," and "1,2,3" do not give two parts and are
        // rejected.
        String[] coordinates = location.split(",");
        if (coordinates.length != 2) {
            Log.e(getClass().getSimpleName(), "Error parsing SravniTaxi location: " + location);
            return null;
        }
        try {
            Point point = new Point();
            point.setLatitude(Double.parseDouble(coordinates[0].trim()));
            point.setLongitude(Double.parseDouble(coordinates[1].trim()));
            Address address = new Address();
            address.setName(name);
            address.setPoint(point);
            return address;
        } catch (final NumberFormatException e) {
            // Parts that are not numbers, such as "abc,37.6", end up here.
            Log.e(getClass().getSimpleName(), "Error parsing SravniTaxi location: " + location);
            return null;
        }
    }

    /**
     * Reports the current first address with its comment; it is called after each change in the
     * form that can alter index 0, including adding the first address.
     */
    private void notifyPickUpAddressChanged() {
        if (mListener != null && !mAddresses.isEmpty()) {
            mListener.onPickUpAddress(mAddresses.get(0), mAddressComments.get(0));
        }
    }

    /**
     * One row per address, numbered from 1, and an empty row after them for the next one. A filled
     * row is removed by swiping it and tapping the action behind it.
     */
    private void updateAddresses() {
        // Rebuilt from scratch, so each row's listener holds the index that row has now.
        mAddressesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Example: 2 addresses give 3 rows, the third one empty; 9 addresses give 9 rows and no
        // empty one, so no tenth address can be added.
        int rowsCount = Math.min(mAddresses.size() + 1, MAX_ADDRESSES_COUNT);
        for (int i = 0; i < rowsCount; i++) {
            // A final copy of the loop index for the anonymous listener.
            final int index = i;
            SwipeView swipeView = (SwipeView) inflater.inflate(R.layout.view_detailed_order_address, mAddressesContainer, false);
            swipeView.setLeftCompoundDrawable(AssetsHelper.getNumberDrawable(i + 1, false, getContext()));
            if (i < mAddresses.size()) {
                swipeView.setForegroundText(AddressHelper.getGeneralAddressStringFromSchema(mAddresses.get(i)));
            } else {
                // The empty row shows the pick-up hint when there is no address yet, and the
                // destination hint otherwise.
                swipeView.setDefaultText(getString(i == 0 ? R.string.fragment_detailed_order_pick_up_hint
                        : R.string.fragment_detailed_order_destination_hint));
            }
            swipeView.setSwipeListener(new SwipeView.SwipeViewListener() {
                @Override
                public void onSwipeStateChanged(SwipeView swipeView, boolean swiped) {
                }

                @Override
                public boolean onActionRequested(SwipeView swipeView) {
                    // On the empty row, removeAddress returns at once.
                    removeAddress(index);
                    return true;
                }

                @Override
                public void onForegroundClick(SwipeView swipeView) {
                    // On the empty row this opens a picker that adds an address.
                    chooseAddress(index);
                }
            });
            mAddressesContainer.addView(swipeView);
        }
    }

    /**
     * Opens the address picker for the row at index; the row after the last address adds one.
     */
    private void chooseAddress(final int index) {
        if (getNavigationListener() == null) {
            return;
        }
        DetailedAddressFragment fragment = new DetailedAddressFragment();
        // The picker is prefilled only for an existing address.
        if (index < mAddresses.size()) {
            fragment.setAddress(mAddresses.get(index));
            fragment.setComment(mAddressComments.get(index));
        }
        fragment.setListener(new DetailedAddressFragment.DetailedAddressFragmentListener() {
            @Override
            public void onAddressSelected(final Address address, final String comment) {
                // The empty row's index equals the list size, so the else branch appends at the
                // end.
                if (index < mAddresses.size()) {
                    mAddresses.set(index, address);
                    mAddressComments.set(index, comment);
                } else {
                    mAddresses.add(address);
                    mAddressComments.add(comment);
                }
                if (index == 0) {
                    notifyPickUpAddressChanged();
                }
            }
        });
        // Nothing is redrawn here, because the form's view is rebuilt when the picker pops.
        getNavigationListener().onNavigationPushRequested(fragment);
    }

    private void removeAddress(int index) {
        // The empty row's index equals the size, so swiping it changes nothing.
        if (index >= mAddresses.size()) {
            return;
        }
        // Both lists shrink together, which keeps addresses and comments aligned.
        mAddresses.remove(index);
        mAddressComments.remove(index);
        // Removing the pick-up makes the next address the pick-up.
        if (index == 0) {
            notifyPickUpAddressChanged();
        }
        // Removal happens on this view rather than on a picker, so the rows and the quote are
        // refreshed here.
        updateAddresses();
        loadPrice();
    }

    private void updateUI() {
        mTariffTextView.setText(mTariff != null ? mTariff.getName() : "");

        // With no option chosen the row keeps the text from the layout.
        List<String> optionNames = TariffsManager.instance().getTariffOptionsName(mTariff, mOptionIds);
        if (optionNames.size() > 0) {
            mOptionsTextView.setText(TextUtils.join(", ", optionNames));
        }

        // Only an exact type with a date shows the date itself; any other type shows its own name
        // when it has one, and otherwise the as-soon-as-possible text.
        if (mOrderDateTimeType == OrderDateTimeFragment.OrderDateTimeType.ORDER_DATE_TIME_TYPE_EXACT && mOrderDate != null) {
            mTimeTextView.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(mOrderDate));
        } else if (mOrderDateTimeType != null && mOrderDateTimeType.nameResourceIdForType() != -1) {
            mTimeTextView.setText(mOrderDateTimeType.nameResourceIdForType());
        } else {
            mTimeTextView.setText(R.string.order_date_time_asap);
        }

        // A card is shown only for cashless with a token; every other combination reads as cash.
        if (mPaymentType == PaymentType.CASHLESS && mPaymasterToken != null) {
            mPaymentTextView.setText(mPaymasterToken.getName());
            // The card type's identifier selects the icon, and a type with no icon hides the
            // image.
            Integer imageResource = mPaymasterToken.getCardType() != null
                    ? TypeCard.getCardTypeResources().get(mPaymasterToken.getCardType().getIdentifier()) : null;
            if (imageResource != null) {
                mPaymentImageView.setVisibility(View.VISIBLE);
                mPaymentImageView.setImageResource(imageResource);
            } else {
                mPaymentImageView.setVisibility(View.GONE);
            }
        } else {
            mPaymentTextView.setText(R.string.payment_type_cash);
            mPaymentImageView.setVisibility(View.GONE);
        }

        // A pricing type with no mapped text leaves the row's text unchanged.
        Integer pricingTypeResource = TypePricingHelper.getPricingTypeResources().get(mPricingType.getIdentifier());
        if (pricingTypeResource != null) {
            mPricingTypeTextView.setText(pricingTypeResource);
        }
    }

    /**
     * The order as the form holds it. Without a tariff the standard one is asked for, as the
     * instant call does.
     */
    private OrderCreate buildOrder() {
        // Addresses and comments are paired by index into the order's stops.
        OrderAddress[] orderAddresses = new OrderAddress[mAddresses.size()];
        for (int i = 0; i < mAddresses.size(); i++) {
            OrderAddress orderAddress = new OrderAddress();
            orderAddress.setAddress(mAddresses.get(i));
            orderAddress.setCommentary(mAddressComments.get(i));
            orderAddresses[i] = orderAddress;
        }
        OrderCreate order = new OrderCreate();
        order.setAddresses(orderAddresses);
        order.setTariffType((mTariff != null && mTariff.getType() != null) ? mTariff.getType() : TariffType.STANDARD);
        order.setPricingType(mPricingType);
        order.setPaymentType(mPaymentType);
        if (mPaymasterToken != null) {
            order.setPaymasterTokenId(mPaymasterToken.getId());
        }
        order.setOptionIds(mOptionIds.toArray(new Integer[mOptionIds.size()]));
        // While the view exists, the text in the field takes precedence over the saved mComment.
        order.setCommentary(mCommentEditText != null ? mCommentEditText.getText().toString() : mComment);
        order.setDeparture(getDeparture());
        order.setUseBonusPoints(mUsePoints);
        return order;
    }

    /**
     * "" asks for a car as soon as possible. A "soon" choice counts its minutes from now, at the
     * moment the order is built.
     */
    private String getDeparture() {
        Date departure = null;
        if (mOrderDateTimeType == OrderDateTimeFragment.OrderDateTimeType.ORDER_DATE_TIME_TYPE_EXACT) {
            departure = mOrderDate;
        } else if (mOrderDateTimeType != null && mOrderDateTimeType.minutesForType() > 0) {
            // Example: a type worth 15 minutes at 10:00 gives 10:15; both Calendar and the
            // formatter use the device's default time zone.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, mOrderDateTimeType.minutesForType());
            departure = calendar.getTime();
        }
        // An exact type with no date also ends up as "".
        if (departure == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(departure);
    }

    private void loadPrice() {
        // Only the newest quote may be shown, so an older one still in flight is canceled.
        if (mGetOrderPriceMethod != null && mGetOrderPriceMethod.isPerforming()) {
            mGetOrderPriceMethod.cancel();
        }
        // The old quote is cleared at once, so it is never shown next to a changed form.
        mPriceTextView.setText("");
        // With no address there is nothing to quote, so the spinner is hidden and the price stays
        // empty.
        if (mAddresses.isEmpty()) {
            mPriceProgressBar.setVisibility(View.GONE);
            return;
        }
        mPriceProgressBar.setVisibility(View.VISIBLE);
        GetOrderPriceMethodRequest request = new GetOrderPriceMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // Built the same way as the order that createOrder sends, apart from the partner id.
        request.setOrder(buildOrder());
        mGetOrderPriceMethod = new GetOrderPriceMethod(request,
                new Method.ResultListener<GetOrderPriceMethod, GetOrderPriceMethodResponse>() {
                    @Override
                    public void onResult(GetOrderPriceMethod method, GetOrderPriceMethodResponse response, CoreException exception) {
                        // The result can arrive after detach or after the view is gone; in that
                        // case nothing is touched.
                        if (mActivity != null && isAdded() && getView() != null) {
                            mPriceProgressBar.setVisibility(View.GONE);
                            // All four checks must pass; any other case, including a missing
                            // result, shows the error text built from the response or the
                            // exception.
                            if (exception == null && response != null && response.result != null && response.status.isOk()) {
                                mPriceTextView.setText(getPriceText(response.result));
                            } else {
                                mPriceTextView.setText(ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception));
                            }
                        }
                    }
                });
        mGetOrderPriceMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * A fixed price for the fixed pricing type, otherwise the taximeter range, for example
     * "250 - 400" followed by the rouble hint.
     */
    private CharSequence getPriceText(GetOrderPriceMethodResponse.Result result) {
        String price = null;
        // Only the fixed type reads the fixed price; every other type needs both taximeter bounds.
        if (mPricingType == PricingType.FIXED) {
            if (result.getFixedPrice() != null) {
                // intValue drops any fraction, so 249.9 would show as 249.
                price = String.valueOf(result.getFixedPrice().intValue());
            }
        } else if (result.getTaximeterMinPrice() != null && result.getTaximeterMaxPrice() != null) {
            int minPrice = result.getTaximeterMinPrice().intValue();
            int maxPrice = result.getTaximeterMaxPrice().intValue();
            // Equal bounds collapse to one number: 300 and 300 give "300", while 250 and 400 give
            // "250 - 400".
            price = minPrice == maxPrice ? String.valueOf(minPrice) : minPrice + " - " + maxPrice;
        }
        if (price == null) {
            // A missing price shows nothing instead of an error.
            return "";
        }
        return TypeFaceRub.spanWithRoubleTypeface(getContext(), price + " " + getString(R.string.rub_price_hint));
    }

    /**
     * Creates the order as the form holds it. The tracker then takes over, and the order flow
     * replaces this screen with the one for the order's status.
     */
    private void createOrder() {
        if (mAddresses.isEmpty()) {
            AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.warning),
                    getString(R.string.fragment_detailed_order_no_address), getString(R.string.ok_button));
            return;
        }
        // Together with the disabled button, this keeps a second tap from sending a second order.
        if (mCreateOrderMethod != null && mCreateOrderMethod.isPerforming()) {
            return;
        }
        // The button stays disabled while the request is in flight, to block duplicate orders, and
        // is re-enabled only on failure.
        mCreateOrderTextView.setEnabled(false);
        OrderCreate order = buildOrder();
        // The partner id is added here only, never to the price requests.
        final SravniTaxiOrder sravniTaxiOrder = ClientSettingsManager.instance().getSravniTaxiOrder();
        if (sravniTaxiOrder != null && !TextUtils.isEmpty(sravniTaxiOrder.orderId)) {
            try {
                // An id that is not a number is logged, and the order is sent without it.
                order.setOID(Integer.parseInt(sravniTaxiOrder.orderId));
            } catch (final NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "Error parsing SravniTaxi OID: " + sravniTaxiOrder.orderId);
            }
        }
        CreateOrderMethodRequest request = new CreateOrderMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setOrder(order);
        mCreateOrderMethod = new CreateOrderMethod(request,
                new Method.ResultListener<CreateOrderMethod, CreateOrderMethodResponse>() {
                    @Override
                    public void onResult(final CreateOrderMethod method, final CreateOrderMethodResponse response,
                                         final CoreException exception) {
                        // There is no getView check here: as long as the fragment is added, a
                        // success still clears the partner order and starts tracking after the
                        // view is gone.
                        if (mActivity != null && isAdded()) {
                            if (exception == null && response != null && response.result != null && response.status.isOk()) {
                                // The partner order id is used only once.
                                ClientSettingsManager.instance().setSravniTaxiOrder(null);
                                OrderTracker.instance().setCurrentOrderExplicitly(response.result.getOrder());
                            } else {
                                mCreateOrderTextView.setEnabled(true);
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                final AlertDialogFragment dialog = AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                                        getString(R.string.create_order_failed), errorText, getString(R.string.ok_button),
                                        getString(R.string.repeat));
                                dialog.setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {
                                    @Override
                                    public void onNegativeButtonClick(final AlertDialogFragment fragment) {
                                        // Repeat runs the same checks again and rebuilds the order
                                        // from the fields as they are now.
                                        createOrder();
                                    }
                                });
                            }
                        }
                    }
                });
        mCreateOrderMethod.perform(T7Application.getInstance().getCore());
    }
}
