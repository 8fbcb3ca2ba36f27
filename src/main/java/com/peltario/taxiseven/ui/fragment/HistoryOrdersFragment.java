/*
 * Shows the past orders for the session held by ClientSettingsManager as a paged list, loaded
 * through GetAllOrdersMethod in pages of PAGE_SIZE. getAllOrders always fetches the first page and
 * replaces the adapter data. checkEnoughPagesLoaded is driven by scroll events and appends later
 * pages, using mTotalCount as the running offset and mIsEnd as the stop flag; both store their
 * request in mGetAllOrdersMethod so only one runs at a time. Tapping a row either hands the order
 * to a ForgetThingOrderListener and pops back, or opens HistoryOrderFragment with this fragment as
 * its provider, and the order reported back is written into that row on the next onResume.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.GetAllOrdersMethod;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.GetAllOrdersMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllOrdersMethodResponse;
import com.peltario.taxiseven.ui.adapters.GenericAdapter;
import com.peltario.taxiseven.ui.adapters.PreloadingAdapter;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.AssetsHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeFaceRub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Hosts the list and acts as the order provider for the detail screen, which sends the chosen
 * order back through HistoryOrderProviderListener.
 */
public class HistoryOrdersFragment extends NavigableFragment
        implements HistoryOrderProviderFragment.HistoryOrderProviderListener {

    /**
     * Set in onAttach and cleared in onDetach; the request callbacks and showSnackbar check it for
     * null to skip UI work once the fragment has left its activity.
     */
    private FragmentActivity mActivity;

    /**
     * Callback for selection mode: when it is set together with a navigation listener, a row tap
     * delivers its order here instead of opening the detail screen.
     */
    public interface ForgetThingOrderListener {
        void onForgetThingOrderListener(OrderOutput order);
    }

    private ForgetThingOrderListener mListener;

    /**
     * Shared by every view holder: sServerDateTimeFormat parses the departure string, and the
     * other two format the parsed value into separate date and time labels.
     */
    public static SimpleDateFormat sServerDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat sDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    public static SimpleDateFormat sTimeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Used as the limit of every request, both for the first page and for each appended page.
     */
    private static final int PAGE_SIZE = 10;

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mNotFoundTextView;
    private SwipeRefreshLayout mRefreshLayout;
    private PreloadingAdapter<HistoryOrderViewHolder, GenericAdapter<OrderOutput, HistoryOrderViewHolder>> mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Snackbar mSnackbar;

    /**
     * Holds only the most recent page received, not the whole list; the adapter keeps the
     * accumulated rows.
     */
    private List<OrderOutput> mOrders;
    /**
     * Number of loaded orders plus one trailing slot; after a first page of 10 it is 11, and
     * mTotalCount - 1 then gives 10 as the offset of the next page.
     */
    private int mTotalCount = 0;
    /**
     * Becomes true once a page request returns no orders, and is reset to false by a successful
     * first-page load.
     */
    private Boolean mIsEnd = false;

    /**
     * The latest request, whether first page or appended page; its isPerforming state keeps
     * reloads and page loads from overlapping.
     */
    private GetAllOrdersMethod mGetAllOrdersMethod;

    /**
     * Order reported back by the detail screen; together with mPosition it lets onResume refresh
     * that one row.
     */
    private OrderOutput mHistoryOrder;
    /**
     * Adapter position of the row last opened in detail; NO_POSITION is -1, which the range check
     * in onResume rejects.
     */
    private Integer mPosition = RecyclerView.NO_POSITION;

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

    /**
     * Builds the adapter once per fragment instance, so it and its rows outlive view destruction
     * and are reattached to the new RecyclerView in onViewCreated.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        GenericAdapter<OrderOutput, HistoryOrderViewHolder> innerAdapter
                = new GenericAdapter<>(new GenericAdapter.ViewHolderCreator<HistoryOrderViewHolder>() {
            @Override
            public HistoryOrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_view_history_order_item, parent, false);
                return new HistoryOrderViewHolder(view);
            }
        });
        // The inner GenericAdapter binds OrderOutput rows through HistoryOrderViewHolder;
        // PreloadingAdapter wraps it and is given the maximum item count, trailing slot included,
        // by the load callbacks.
        mAdapter = new PreloadingAdapter<>(innerAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressBar = view.findViewById(R.id.fragment_history_travel_loading_progressbar);
        mRecyclerView = view.findViewById(R.id.fragment_history_travel_recycler_view);
        mNotFoundTextView = view.findViewById(R.id.fragment_history_travel_not_found);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mAdapter);
        // Every scroll event checks whether the last row is in view and another page should be
        // requested.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkEnoughPagesLoaded();
            }
        });

        mRefreshLayout = view.findViewById(R.id.fragment_history_travel_refresh_layout);
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.activity_main_action_bar_color));
        // Pull-to-refresh reloads the first page but keeps the current list on screen, with the
        // progress bar as the only load indicator.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAllOrders(false);
            }
        });

        if(mActivity != null) {
            mActivity.setTitle(R.string.activity_main_drawer_menu_history_travel_text);
        }
    }

    /**
     * An empty adapter, as on first display, triggers a full load that hides the list; otherwise
     * the list is kept and only the row last opened in detail is replaced with the order the
     * detail screen reported.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter == null || mAdapter.getItemCount() < 1) {
            getAllOrders(true);
        } else {
            // The bounds check rejects a position that no longer exists after the list was
            // reloaded with fewer rows.
            if(mPosition > -1 && mPosition < mAdapter.getItemCount()) {
                if(mHistoryOrder != null) {
                    mAdapter.getWrappedAdapter().setDataItem(mHistoryOrder, mPosition);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissSnackbar();
    }

    /**
     * Called by the detail fragment this fragment was registered with as provider; the value is
     * applied in onResume, not here.
     */
    @Override
    public void onHistoryOrderChosen(OrderOutput order) {
        mHistoryOrder = order;
    }

    /**
     * Switches row taps into selection mode, as handled in the view holder's click listener.
     */
    public void setListener(ForgetThingOrderListener listener) {
        mListener = listener;
    }

    /**
     * Loads the first page from offset 0 and replaces the adapter data. With isClearedScreen true
     * the list is hidden during the load; with false the swipe spinner is stopped and the progress
     * bar alone shows activity. Any request still running, a page append included, is cancelled
     * first so its result cannot arrive after the reload.
     */
    private void getAllOrders(boolean isClearedScreen) {
        if (mGetAllOrdersMethod != null && mGetAllOrdersMethod.isPerforming()) {
            mGetAllOrdersMethod.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);
        if(isClearedScreen) {
            showContent(false);
        } else {
            mRefreshLayout.setRefreshing(false);
        }
        dismissSnackbar();

        final GetAllOrdersMethodRequest getAllOrdersMethodRequest = new GetAllOrdersMethodRequest();
        getAllOrdersMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
        getAllOrdersMethodRequest.setOffset(0);
        getAllOrdersMethodRequest.setLimit(PAGE_SIZE);
        mGetAllOrdersMethod = new GetAllOrdersMethod(getAllOrdersMethodRequest,
                new Method.ResultListener<GetAllOrdersMethod, GetAllOrdersMethodResponse>() {
                    @Override
                    public void onResult(GetAllOrdersMethod method, GetAllOrdersMethodResponse response, CoreException exception) {
                        // The callback can arrive after the fragment was detached or removed;
                        // touching its views is then skipped.
                        if (mActivity == null || !isAdded()) {
                            return;
                        }
                        mProgressBar.setVisibility(View.GONE);

                        // Reset so that a failed or empty response leaves no earlier page here.
                        mOrders = new ArrayList<>();

                            if (response != null && response.result != null && exception == null) {
                                if (response.status.isOk()) {
                                    mOrders = new ArrayList<>(Arrays.asList(response.result.getOrders()));
                                    if (mOrders != null && mOrders.size() > 0) {
                                        // The extra one reserves the trailing slot; 10 orders give
                                        // a maximum item count of 11 and put the next page at
                                        // offset 10.
                                        mTotalCount = mOrders.size() + 1;
                                        mAdapter.setMaximumItemsCount(mTotalCount);
                                        mAdapter.getWrappedAdapter().setData(mOrders);
                                        mIsEnd = false;
                                        showContent(true);
                                        showNotFound(false);
                                    } else {
                                        // An empty first page shows the not-found text but leaves
                                        // the adapter data, the list visibility and mTotalCount as
                                        // they were.
                                        showNotFound(true);
                                    }
                                } else {
                                    // A response with a non-OK status hides the list and offers a
                                    // retry snackbar that joins the server message with a local
                                    // suffix.
                                    showContent(false);
                                    showNotFound(true);
                                    showSnackbar(response.status.getErrorMessage() + " " + getString(R.string.fragment_history_travel_no_load));
                                }
                            } else {
                                // Transport errors or a missing result body end up here;
                                // ErrorTextConstructor builds the message from whatever response
                                // and exception are present.
                                showContent(false);
                                showNotFound(true);
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                showSnackbar(errorText);
                            }
                            // Runs for every outcome past the guard, so a pull-to-refresh spinner
                            // never stays on.
                            mRefreshLayout.setRefreshing(false);
                            mAdapter.notifyDataSetChanged();
                    }
                });
        mGetAllOrdersMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Requests the next page when the last row is visible, the end has not been reached and no
     * request is running. Its result is appended rather than replacing the data, and the trailing
     * slot moves down by the size of the page.
     */
    private void checkEnoughPagesLoaded() {
        if (mGetAllOrdersMethod != null && mGetAllOrdersMethod.isPerforming()) {
            return;
        }
        //загрузка досрочно новых страниц по прокрутке
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        // The last visible position must reach the final adapter item and stay below mTotalCount;
        // if the adapter reports 11 items and mTotalCount is 11, position 10 passes both tests.
        // After mIsEnd is set nothing more is requested until getAllOrders clears it.
        if (lastVisibleItemPosition >= mLayoutManager.getItemCount() - 1 && lastVisibleItemPosition < mTotalCount && !mIsEnd) {
            final GetAllOrdersMethodRequest getAllOrdersMethodRequest = new GetAllOrdersMethodRequest();
            getAllOrdersMethodRequest.setSession(ClientSettingsManager.instance().getUserSession());
            // mTotalCount - 1 is the count of orders already loaded, so it serves as the offset; a
            // total of 21 gives offset 20.
            getAllOrdersMethodRequest.setOffset(mTotalCount - 1);
            getAllOrdersMethodRequest.setLimit(PAGE_SIZE);
            mGetAllOrdersMethod = new GetAllOrdersMethod(
                    getAllOrdersMethodRequest,
                    new Method.ResultListener<GetAllOrdersMethod, GetAllOrdersMethodResponse>() {
                        @Override
                        public void onResult(GetAllOrdersMethod method, GetAllOrdersMethodResponse response, CoreException exception) {
                            if (!isAdded() || mActivity == null) {
                                return;
                            }
                            if (exception == null && response != null && response.result != null && response.status.isOk()) {
                                if(response.result.getOrders() != null &&  response.result.getOrders().length > 0) {
                                    showContent(true);
                                    mOrders = new ArrayList<>(Arrays.asList(response.result.getOrders()));
                                    // A page of 10 added to a total of 11 makes 21, keeping one
                                    // trailing slot past the last order.
                                    mTotalCount += mOrders.size();
                                    mAdapter.setMaximumItemsCount(mTotalCount);
                                    mAdapter.getWrappedAdapter().appendData(mOrders);
                                } else {
                                    // An empty page means the list is exhausted, so the trailing
                                    // slot is dropped and mIsEnd stops further page requests until
                                    // a full reload clears it.
                                    mAdapter.setMaximumItemsCount(mTotalCount - 1);
                                    mIsEnd = true;
                                }
                            } else {
                                // When a response exists its status message is shown, otherwise
                                // the message is built from the exception; either way the rows
                                // already loaded stay in place.
                                String errorText = response != null
                                        ? response.status.getErrorMessage() + " " + getString(R.string.fragment_history_travel_no_load)
                                        : ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                showSnackbar(errorText);
                            }
                        }
                    });
            mGetAllOrdersMethod.perform(T7Application.getInstance().getCore());
        }
    }

    /**
     * Pull-to-refresh is enabled only while the list is visible, so with the list hidden a reload
     * can come only from the snackbar's retry action.
     */
    private void showContent(boolean visible) {
        mRecyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        mRefreshLayout.setEnabled(visible);
    }

    private void showNotFound(boolean visible) {
        mNotFoundTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Any earlier snackbar is dismissed first so only one is shown; the new one stays until
     * dismissed, and its retry action reloads the first page without clearing the list.
     */
    private void showSnackbar(String message) {
        dismissSnackbar();
        if (mActivity == null || getView() == null) {
            return;
        }
        mSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllOrders(false);
            }
        });
        mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
        mSnackbar.show();
    }

    /**
     * Called before each load and when the view is destroyed, since the indefinite snackbar would
     * otherwise remain on screen.
     */
    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Opens the detail screen for the order id and registers this fragment as its provider, so the
     * chosen order comes back through onHistoryOrderChosen. Without a navigation listener nothing
     * happens.
     */
    private void showDetailHistoryOrder(OrderOutput order){
        if(getNavigationListener() == null) {
            return;
        }
        HistoryOrderFragment fragment = new HistoryOrderFragment();
        fragment.setHistoryOrderProvider(this);
        fragment.setOrderId(order.getId());
        getNavigationListener().onNavigationPushRequested(fragment);
    }

    /**
     * Binds one OrderOutput to a row; as an inner class it reaches the fragment's listeners, date
     * formats and navigation methods.
     */
    private final class HistoryOrderViewHolder extends GenericAdapter.ViewHolder<OrderOutput> {

        private TextView mDate;
        private TextView mDateTime;
        private TextView mRating;
        private com.peltario.taxiseven.ui.view.TextView mPrice;
        private LinearLayout mStartAddressContainer;
        private com.peltario.taxiseven.ui.view.TextView mStartAddress;
        private LinearLayout mFinishAddressContainer;
        private ImageView mFinishAddressImage;
        private com.peltario.taxiseven.ui.view.TextView mFinishAddress;

        private HistoryOrderViewHolder(View itemView) {
            super(itemView);
            mDate = itemView.findViewById(R.id.recycler_view_history_order_date);
            mDateTime = itemView.findViewById(R.id.recycler_view_history_order_date_time);
            mRating = itemView.findViewById(R.id.recycler_view_history_order_rating);
            mPrice = itemView.findViewById(R.id.recycler_view_history_order_price);
            mStartAddressContainer = itemView.findViewById(R.id.recycler_view_history_order_start_address_container);
            mStartAddress = itemView.findViewById(R.id.recycler_view_history_order_start_address);
            mFinishAddressContainer = itemView.findViewById(R.id.recycler_view_history_order_finish_address_container);
            mFinishAddressImage = itemView.findViewById(R.id.recycler_view_history_order_finish_address_image);
            mFinishAddress = itemView.findViewById(R.id.recycler_view_history_order_finish_address);
        }

        /**
         * A null order leaves the row as it was last bound, and each part of the row is written
         * only when its data is present.
         */
        @Override
        protected void update(final OrderOutput order) {
            if(order == null) {
                return;
            }
            String departureDate = order.getDeparture();
            // A departure that is empty or fails to parse leaves the date and time labels with
            // their earlier text; a parse failure is also logged.
            if (!TextUtils.isEmpty(departureDate)) {
                try {
                    Date date = sServerDateTimeFormat.parse(departureDate);
                    if (date != null) {
                        mDate.setText(sDateFormat.format(date));
                        mDateTime.setText(sTimeFormat.format(date));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            Integer rating = order.getUserScore();
            // A null or zero rating hides the label with INVISIBLE, so it keeps its space in the
            // layout.
            if (rating != null && rating > 0) {
                mRating.setVisibility(View.VISIBLE);
                mRating.setText(rating.toString());
            } else {
                mRating.setVisibility(View.INVISIBLE);
            }

            // The price goes through intValue before display, and only a positive value is
            // written, with the rouble hint span from TypeFaceRub.
            Integer price = order.getPrice() != null ? order.getPrice().intValue() : null;
            if (price != null && price > 0) {
                mPrice.setText(TypeFaceRub.spanWithRoubleTypeface(getContext(),
                        price + " " + getString(R.string.rub_price_hint)));
            }

            OrderAddress[] addresses = order.getAddresses();
            if (addresses != null && addresses.length > 0) {
                // The first address is the start and the last is the finish; the finish icon shows
                // the address count, so an order with 3 addresses shows the number 3.
                Integer addressesCount = addresses.length;
                OrderAddress startOrderAddress = addresses[0];
                if (startOrderAddress != null && startOrderAddress.getAddress() != null) {
                    mStartAddressContainer.setVisibility(View.VISIBLE);
                    mStartAddress.setText(AddressHelper.getGeneralAddressStringFromSchema(startOrderAddress.getAddress()));
                }
                if (addressesCount > 1) {
                    OrderAddress finishOrderAddress = addresses[addressesCount - 1];
                    if (finishOrderAddress != null && finishOrderAddress.getAddress() != null) {
                        mFinishAddress.setText(AddressHelper.getGeneralAddressStringFromSchema(finishOrderAddress.getAddress()));
                        mFinishAddressImage.setImageDrawable(AssetsHelper.getNumberDrawable(addressesCount, false, getContext()));
                        mFinishAddressContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A single address has no distinct finish, so only the start is shown.
                    mFinishAddressContainer.setVisibility(View.GONE);
                }
            } else {
                mStartAddressContainer.setVisibility(View.GONE);
                mFinishAddressContainer.setVisibility(View.GONE);
            }

            // The listener is set again on every bind so it always refers to the order this row
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode the order goes to the listener and the screen is popped;
                    // otherwise the detail screen is opened and the row position is kept for
                    // onResume.
                    if(mListener != null && getNavigationListener() != null) {
                        mListener.onForgetThingOrderListener(order);
                        getNavigationListener().onNavigationPopRequested();
                    } else {
                        showDetailHistoryOrder(order);
                        // Recorded after the push; onResume uses it to put the order reported back
                        // by the detail screen into this row.
                        mPosition = getAdapterPosition();
                    }
                }
            });
        }
    }
}
