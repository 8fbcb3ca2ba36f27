/*
 * Loads one past order by id through GetOrderInfoMethod and fills the detail views from it:
 * departure date, numbered addresses, tariff, payment, price, pricing type, driver and rating. The
 * last order the server returned is kept in mOrder, so a rebuilt view shows it at once while the
 * reload runs, and the rate button hands that same object to OrderCompletedFragment. A failed load
 * shows an indefinite snackbar whose repeat action calls getOrderInfo again. setOrderId has to be
 * called before the first resume, because every request carries that id.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.methods.GetOrderInfoMethod;
import com.peltario.taxiseven.core.schemas.OrderDriverOutput;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.GetOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetOrderInfoMethodResponse;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.AssetsHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeFaceRub;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One past order, loaded by id on every resume. A completed order without a score can be rated;
 * each loaded order is reported back to the provider listener so the history row shows it.
 */
public class HistoryOrderFragment extends HistoryOrderProviderFragment {

    /**
     * Host activity between onAttach and onDetach; null means detached, and both the result
     * callback and showSnackbar check it before touching views.
     */
    private FragmentActivity mActivity;

    private ProgressBar mProgressBar;
    private View mContent;
    private TextView mDate;
    private LinearLayout mAddressesContainer;
    private TextView mTariff;
    private TextView mPayment;
    private TextView mPrice;
    private TextView mPriceType;
    private View mDriverContainer;
    private TextView mDriverName;
    private TextView mDriverCar;
    private TextView mRating;
    private Button mRate;
    /**
     * The error snackbar last shown, if any; kept so a new load or the destruction of the view can
     * dismiss it.
     */
    private Snackbar mSnackbar;

    /**
     * The request last started; kept so a newer load can cancel it while it is still performing.
     */
    private GetOrderInfoMethod mGetOrderInfoMethod;

    /**
     * Passed to every request unchanged; null if setOrderId was never called.
     */
    private Integer mOrderId;
    /**
     * A field of the fragment rather than of the view, so it survives the view being destroyed and
     * rebuilt.
     */
    private OrderOutput mOrder;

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
        return inflater.inflate(R.layout.fragment_history_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.fragment_history_order_loading_progressbar);
        mContent = view.findViewById(R.id.fragment_history_order_content);
        mDate = view.findViewById(R.id.fragment_history_order_date);
        mAddressesContainer = view.findViewById(R.id.fragment_history_order_address_container);
        mTariff = view.findViewById(R.id.fragment_history_order_tariff);
        mPayment = view.findViewById(R.id.fragment_history_order_payment);
        mPrice = view.findViewById(R.id.fragment_history_order_price);
        mPriceType = view.findViewById(R.id.fragment_history_order_price_type);
        mDriverContainer = view.findViewById(R.id.fragment_history_order_driver_container);
        mDriverName = view.findViewById(R.id.fragment_history_order_driver_name);
        mDriverCar = view.findViewById(R.id.fragment_history_order_driver_car);
        mRating = view.findViewById(R.id.fragment_history_order_rating);
        mRate = view.findViewById(R.id.fragment_history_order_rate);
        mRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating screen pops itself after sending; onResume then reloads the order
                // with its score.
                if (mOrder != null && getNavigationListener() != null) {
                    OrderCompletedFragment fragment = new OrderCompletedFragment();
                    fragment.setRateOrderExplicitly(mOrder);
                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });

        // The view is rebuilt on return from the rating screen; the last loaded order is shown
        // until the reload answers.
        if (mOrder != null) {
            updateUI(mOrder);
        } else {
            // Nothing loaded yet: the content stays hidden and only the progress bar, shown by
            // getOrderInfo from onResume, is visible.
            mContent.setVisibility(View.GONE);
        }

        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_history_order_title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated, so the progress bar and content views that getOrderInfo and
        // updateUI use are already bound.
        getOrderInfo();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An indefinite snackbar never times out by itself, so it is dismissed together with the
        // view.
        dismissSnackbar();
    }

    /**
     * Call before the fragment resumes; the order is loaded by this id.
     */
    public void setOrderId(Integer orderId) {
        mOrderId = orderId;
    }

    private void getOrderInfo() {
        // Only one load runs at a time: one still performing, for example from an earlier resume,
        // is cancelled before the new request is built.
        if (mGetOrderInfoMethod != null && mGetOrderInfoMethod.isPerforming()) {
            mGetOrderInfoMethod.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        dismissSnackbar();

        GetOrderInfoMethodRequest request = new GetOrderInfoMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setOrderId(mOrderId);

        mGetOrderInfoMethod = new GetOrderInfoMethod(request, new Method.ResultListener<GetOrderInfoMethod, GetOrderInfoMethodResponse>() {
            @Override
            public void onResult(GetOrderInfoMethod method, GetOrderInfoMethodResponse response, CoreException exception) {
                // The result may arrive after the fragment left its activity; then no view is
                // touched and the order is not stored.
                if (mActivity == null || !isAdded()) {
                    return;
                }
                mProgressBar.setVisibility(View.GONE);

                // Success needs no exception, a response with a result and an ok status, and a
                // non-null order; every other case goes to the snackbar, whose text is built from
                // whatever response and exception there are.
                if (exception == null && response != null && response.result != null
                        && response.status.isOk() && response.result.getOrder() != null) {
                    mOrder = response.result.getOrder();
                    updateUI(mOrder);
                    // The list replaces the opened row with this order when it shows again.
                    if (getProviderListener() != null) {
                        getProviderListener().onHistoryOrderChosen(mOrder);
                    }
                } else {
                    showSnackbar(ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception));
                }
            }
        });
        // perform hands the request to the application core; its outcome comes back through the
        // listener above.
        mGetOrderInfoMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Date, tariff, payment and pricing type are set to empty text when the order lacks a value,
     * so nothing from an earlier order stays in them.
     */
    private void updateUI(OrderOutput order) {
        mContent.setVisibility(View.VISIBLE);

        String departure = order.getDeparture();
        mDate.setText("");
        if (!TextUtils.isEmpty(departure)) {
            try {
                // Departure is parsed with the history list's server format and shown as its date
                // and time formats joined by a space; a ParseException leaves the date empty.
                Date date = HistoryOrdersFragment.sServerDateTimeFormat.parse(departure);
                mDate.setText(HistoryOrdersFragment.sDateFormat.format(date) + " " + HistoryOrdersFragment.sTimeFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Address rows are rebuilt on every update, numbered from 1 as on the order info screen.
        mAddressesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (order.getAddresses() != null) {
            for (int i = 0; i < order.getAddresses().length; i++) {
                // Inflated against the container so the row gets its layout params, but attached
                // only by addView below.
                View listCell = inflater.inflate(R.layout.address_list_cell, mAddressesContainer, false);
                TextView textView = listCell.findViewById(R.id.address_list_cell_text_view);
                textView.setText(AddressHelper.getGeneralAddressStringFromSchema(order.getAddresses()[i].getAddress()));
                textView.setCompoundDrawablesWithIntrinsicBounds(AssetsHelper.getNumberDrawable(i + 1, false, getContext()), null, null, null);
                mAddressesContainer.addView(listCell);
            }
        }

        // The tariff type is mapped to its display name through TariffsManager; an order without a
        // type shows empty text.
        mTariff.setText(order.getTariffType() != null ? TariffsManager.instance().getTariffNameByType(order.getTariffType()) : "");

        mPayment.setText("");
        if (order.getPaymentType() != null) {
            // A payment type outside these three cases keeps the empty text set above.
            switch (order.getPaymentType()) {
                case CASH:
                    mPayment.setText(R.string.payment_type_cash);
                    break;
                case CASHLESS:
                    // A known card shows its name instead of the generic cashless label.
                    if (order.getPaymasterInfo() != null) {
                        mPayment.setText(order.getPaymasterInfo().getName());
                    } else {
                        mPayment.setText(R.string.payment_type_cashless);
                    }
                    break;
                case PROMO:
                    mPayment.setText(R.string.payment_type_promo);
                    break;
            }
        }

        if (order.getPrice() != null) {
            // The price is shown in whole units followed by the rouble hint, with the rouble
            // typeface applied; intValue drops any fraction, so 350.7 shows as 350.
            mPrice.setText(TypeFaceRub.spanWithRoubleTypeface(getContext(),
                    order.getPrice().intValue() + " " + getString(R.string.rub_price_hint)));
        }
        mPriceType.setText("");
        if (order.getPricingType() != null) {
            // Only FIXED and TAXIMETER get a caption; any other pricing type keeps the empty text.
            switch (order.getPricingType()) {
                case FIXED:
                    mPriceType.setText(R.string.fragment_order_info_fixed_caption_text);
                    break;
                case TAXIMETER:
                    mPriceType.setText(R.string.fragment_order_info_taximeter_caption_text);
                    break;
            }
        }

        OrderDriverOutput driver = order.getDriverInfo();
        // Without driver info the whole driver block is hidden instead of showing empty name and
        // car lines.
        if (driver != null) {
            mDriverContainer.setVisibility(View.VISIBLE);
            // Empty parts are skipped, so a driver with name and surname but no patronymic shows
            // as "name surname" with a single space.
            mDriverName.setText(joinNotEmpty(" ", driver.getName(), driver.getPatronymic(), driver.getSurname()));
            mDriverCar.setText(joinNotEmpty(", ", driver.getCarModel(), driver.getCarColor(), driver.getCarNumber()));
        } else {
            mDriverContainer.setVisibility(View.GONE);
        }

        // A score shows as text; a completed order without one offers the rating screen instead.
        Integer score = order.getUserScore();
        // Zero counts as not rated, the same as null.
        if (score != null && score > 0) {
            mRating.setVisibility(View.VISIBLE);
            mRating.setText(getString(R.string.fragment_history_order_rating, score));
            mRate.setVisibility(View.GONE);
        } else {
            mRating.setVisibility(View.GONE);
            // Only a COMPLETED order can be rated; for any other status neither the score nor the
            // button is shown.
            mRate.setVisibility(order.getStatus() == OrderStatus.COMPLETED ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Joins the non-null, non-empty parts in their given order; if every part is empty the result
     * is an empty string. For example (", ", "model", "", "plate") gives "model, plate".
     */
    private static String joinNotEmpty(String separator, String... parts) {
        List<String> notEmpty = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                notEmpty.add(part);
            }
        }
        return TextUtils.join(separator, notEmpty);
    }

    private void showSnackbar(String message) {
        // An earlier snackbar is dismissed first, so at most one error is shown at a time.
        dismissSnackbar();
        // Without an attached activity or a view there is nothing to anchor the snackbar to, and
        // the message is dropped.
        if (mActivity == null || getView() == null) {
            return;
        }
        // LENGTH_INDEFINITE keeps the error up until repeat is tapped, a new load starts or the
        // view is destroyed.
        mSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeat starts a full new load, which dismisses this snackbar and shows the
                // progress bar again.
                getOrderInfo();
            }
        });
        mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
        mSnackbar.show();
    }

    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }
}
