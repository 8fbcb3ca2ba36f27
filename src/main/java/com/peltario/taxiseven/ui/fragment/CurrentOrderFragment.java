/*
 * Shows the client's active taxi order as a map plus panels for addresses, tariff, price, payment,
 * driver and arrival time. The fragment registers with the OrderTracker singleton. Each order the
 * tracker reports goes through fillCurrentOrderInfo, which stores it in mCurrentOrder, switches
 * the panels and the activity title by status, and redraws the map markers. The camera fits itself
 * around the order's points, the client location and the driver through mMoveCameraRunnable, which
 * a Handler reposts 30 seconds after any camera movement. The options menu cancels the order
 * through CancelOrderMethod; on success the tracker's current order is cleared.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalvelia.core.Method;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.methods.CancelOrderMethod;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.Point;
import com.peltario.taxiseven.core.schemas.requests.CancelOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CancelOrderMethodResponse;
import com.peltario.taxiseven.services.TaxiServices;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.dialogs.TaximeterInfoDialog;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.AssetsHelper;
import com.peltario.taxiseven.utils.TypeFaceRub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements OrderTrackerListener so the tracker can push order changes into onOrderStateUpdated
 * while the view exists.
 */
public class CurrentOrderFragment extends NavigableFragment implements OrderTracker.OrderTrackerListener {
    private final String LOG_TAG = "CurrentOrderFragment";
    /**
     * Set in onAttach and nulled in onDetach; async callbacks test it to skip UI work once the
     * fragment has left its activity.
     */
    private FragmentActivity mActivity;
    private SupportMapFragment mMapFragment;
    private View mAddressContainer;
    private View mOrderAddressContainer;
    private View mTariffContainer;
    private TextView mTariffNameTextView;
    private TextView mOrderPriceTextView;
    private View mIntermediateAddressCountContainer;
    private TextView mIntermediateAddressCountTextView;
    private ImageView mCallDriverImageView;
    private TextView mPickUpAddressTextView;
    private TextView mDestinationAddressTextView;
    private View mRightDividerView;
    private TextView mDriverNameTextView;
    private TextView mDriverCarTextView;
    private TextView mCurrentOrderTextView;
    /**
     * The last order passed to fillCurrentOrderInfo, or null before the first one. Click handlers,
     * the menu and the camera runnable all read it.
     */
    private OrderOutput mCurrentOrder;
    /**
     * Null until onMapReady runs, so every map access checks it first.
     */
    private GoogleMap mMap;
    private View mTravelAddressContainer;
    private View mDriverEtaMinutesContainer;
    private TextView mTravelDestinationAddress;
    private TextView mDriverEtaMinutesTextView;
    private TextView mDriverEtaMinutesCaptionTextView;
    private TextView mDriverEtaMinutesPrimaryTextView;
    private TextView mTravelDistanceTextView;
    private TextView mTravelTimeTextView;
    private TextView mPaymentTypeTextView;
    private ImageView mPaymentTypeImageView;
    private View mPaymentTypeContainer;
    /**
     * Created in onViewCreated on the main thread, so everything posted to it runs on the main
     * looper.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds, so 30 seconds, between the last camera change and the automatic
     * refit.
     */
    private long MOVE_CAMERA_TIMEOUT = 30000;
    /**
     * Builds bounds from every order address, from the client location unless the order is
     * TRAVELLING, and from the driver position when both its coordinates are nonzero. It then
     * animates the camera to those bounds. Because the animation fires onCameraChange, which
     * reposts this runnable, the camera refits about every 30 seconds for as long as the view
     * lives.
     */
    private Runnable mMoveCameraRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable can run late, from a delayed post or a location callback, after the
            // fragment has been detached or before the map and order exist; in those cases it does
            // nothing.
            if (mActivity == null || !CurrentOrderFragment.this.isAdded() || mMap == null || mCurrentOrder == null) {
                return;
            }
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            for (int i = 0; i < mCurrentOrder.getAddresses().length; i++) {
                boundsBuilder.include(new LatLng(
                        mCurrentOrder.getAddresses()[i].getAddress().getPoint().getLatitude(),
                        mCurrentOrder.getAddresses()[i].getAddress().getPoint().getLongitude()
                ));
            }
            if (mClientLocation != null && mCurrentOrder.getStatus() != OrderStatus.TRAVELLING) {
                boundsBuilder.include(new LatLng(mClientLocation.getLatitude(), mClientLocation.getLongitude()));
            }

            // A zero latitude or longitude is treated as an unknown driver position, the same rule
            // addDriverMarker uses.
            if (mCurrentOrder.getDriverInfo() != null
                    && mCurrentOrder.getDriverInfo().getPosition() != null
                    && mCurrentOrder.getDriverInfo().getPosition().getLongitude() != 0
                    && mCurrentOrder.getDriverInfo().getPosition().getLatitude() != 0) {
                boundsBuilder.include(new LatLng(mCurrentOrder.getDriverInfo().getPosition().getLatitude(),
                        mCurrentOrder.getDriverInfo().getPosition().getLongitude()));
            }

            // Padding is 48 dp converted to pixels for the screen density; for example, a density
            // of 2.0 gives 96 px between the fitted points and the map edge.
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics())));
        }
    };
    /**
     * Latest fix from the location service. It stays null until the first update, and an
     * unavailable location keeps the previous value.
     */
    private Location mClientLocation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity; any other host throws
        // ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_current_order, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler = new Handler();

        // A new map fragment is placed into the child container each time the view is created, and
        // the GoogleMap arrives later through getMapAsync.
        mMapFragment = new SupportMapFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_current_order_map_container, mMapFragment)
                .commit();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // Bottom padding keeps map controls and fitted content clear of the address panel.
                // The panel may not be measured yet, so the layout listeners below set the padding
                // again once it is.
                mMap.setPadding(0, 0, 0, mAddressContainer.getHeight());
                // Turning on the my-location layer needs location permission at runtime; the maps
                // library throws SecurityException without it.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);

                // Every camera move, whether a user gesture or one of this fragment's animations,
                // cancels the pending refit and schedules a new one, so at most one refit is
                // pending at a time.
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        mHandler.removeCallbacks(mMoveCameraRunnable);
                        mHandler.postDelayed(mMoveCameraRunnable, MOVE_CAMERA_TIMEOUT);
                    }
                });

                // An order filled in before the map was ready got no markers, because mMap was
                // null then, so its address markers are drawn here and the camera is fitted at
                // once. The driver marker appears on the next fillCurrentOrderInfo.
                if (OrderTracker.instance().getCurrentOrder() != null) {
                    addAddressToMap(OrderTracker.instance().getCurrentOrder().getAddresses());
                    mHandler.post(mMoveCameraRunnable);
                }
            }
        });

        mAddressContainer = view.findViewById(R.id.fragment_current_order_address_common_container);
        // Recomputes map padding whenever the address panel changes size. The top is the ETA
        // banner's height while it is visible and 0 otherwise; the bottom is the panel's height.
        mAddressContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int topPadding = 0;
                if (mDriverEtaMinutesContainer.getVisibility() == View.VISIBLE) {
                    topPadding = mDriverEtaMinutesContainer.getHeight();
                }

                if (mMap != null) {
                    mMap.setPadding(0, topPadding, 0, mAddressContainer.getHeight());
                }
            }
        });
        mOrderAddressContainer = view.findViewById(R.id.fragment_current_order_address_container);
        // Tapping the address panel pushes the order details screen through the navigation
        // listener.
        mOrderAddressContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
                getNavigationListener().onNavigationPushRequested(orderInfoFragment);
            }
        });

        mTravelAddressContainer = view.findViewById(R.id.fragment_current_order_travel_address_container);
        // The caption view under the tariff name holds the order price, set at the end of
        // fillCurrentOrderInfo.
        mOrderPriceTextView = view.findViewById(R.id.fragment_current_order_tariff_caption_text_view);
        mTariffNameTextView = view.findViewById(R.id.fragment_current_order_tariff_text_view);
        mTariffContainer = view.findViewById(R.id.fragment_current_order_tariff_container);
        mTariffContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until an order has been filled in, the tap opens the order details, as the
                // other panels do.
                if (mCurrentOrder != null && mCurrentOrder.getPricingType() == PricingType.TAXIMETER) {
                    new TaximeterInfoDialog().show(getFragmentManager(), "");
                } else {
                    OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
                    getNavigationListener().onNavigationPushRequested(orderInfoFragment);
                }
            }
        });
        mIntermediateAddressCountTextView = view.findViewById(R.id.fragment_current_order_intermediate_addresses_count_text_view);
        mRightDividerView = view.findViewById(R.id.fragment_current_order_intermediate_addresses_right_divider);
        mIntermediateAddressCountContainer = view.findViewById(R.id.fragment_current_order_intermediate_addresses_count_container);
        mPickUpAddressTextView = view.findViewById(R.id.fragment_current_order_pick_up_address_text_view);
        mDestinationAddressTextView = view.findViewById(R.id.fragment_current_order_destintion_address_text_view);
        mCallDriverImageView = view.findViewById(R.id.fragment_current_order_call_driver_image_view);
        mCallDriverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialing needs both an order with an assigned driver and an attached activity for
                // its package manager.
                if (mCurrentOrder != null && mCurrentOrder.getDriverInfo() != null && mActivity != null) {
                    // Leading and trailing whitespace and all inner spaces are removed before
                    // building the URI, so " 12 34 56 " becomes "tel:123456".
                    Uri number = Uri.parse("tel:" + mCurrentOrder.getDriverInfo().getPhoneNumber().trim().replace(" ", ""));
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);

                    // resolveActivity returns null when no installed app handles tel: URIs; the
                    // user then gets an error dialog instead of an ActivityNotFoundException.
                    if (callIntent.resolveActivity(mActivity.getPackageManager()) != null) {
                        startActivity(callIntent);
                    } else {
                        AlertDialogFragment.showPositive(getFragmentManager(),
                                getString(R.string.error),
                                getString(R.string.activity_parent_intent_error),
                                getString(R.string.ok_button));
                    }
                }
            }
        });
        mDriverNameTextView = view.findViewById(R.id.fragment_current_order_driver_name_text_view);
        mDriverCarTextView = view.findViewById(R.id.fragment_current_order_driver_car_text_view);

        mCurrentOrderTextView = view.findViewById(R.id.fragment_current_order_info_text_view);
        mTravelDestinationAddress = view.findViewById(R.id.fragment_current_order_travel_destination_address_text_view);
        mTravelDistanceTextView = view.findViewById(R.id.fragment_current_order_travel_distance_text_view);
        mTravelTimeTextView = view.findViewById(R.id.fragment_current_order_travel_arrival_time_text_view);

        mPaymentTypeTextView = view.findViewById(R.id.fragment_current_order_payment_text_view);
        mPaymentTypeImageView = view.findViewById(R.id.fragment_current_order_payment_card_image_view);
        mPaymentTypeContainer = view.findViewById(R.id.fragment_current_order_payment_container);
        mPaymentTypeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
                getNavigationListener().onNavigationPushRequested(orderInfoFragment);
            }
        });

        mDriverEtaMinutesContainer = view.findViewById(R.id.fragment_current_order_driver_eta_container);
        // Applies the same padding rule as the address panel listener whenever the ETA banner is
        // laid out with new bounds, for example after fillCurrentOrderInfo shows it.
        mDriverEtaMinutesContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int topPadding = 0;
                if (mDriverEtaMinutesContainer.getVisibility() == View.VISIBLE) {
                    topPadding = mDriverEtaMinutesContainer.getHeight();
                }

                if (mMap != null) {
                    mMap.setPadding(0, topPadding, 0, mAddressContainer.getHeight());
                }
            }
        });

        mDriverEtaMinutesTextView = view.findViewById(R.id.fragment_current_order_driver_eta_minutes_text_view);
        mDriverEtaMinutesCaptionTextView = view.findViewById(R.id.fragment_current_order_driver_eta_minutes_caption_text_view);
        mDriverEtaMinutesPrimaryTextView = view.findViewById(R.id.fragment_current_order_driver_eta_minutes_text_view_primary);

        mDriverHeaderContainer = view.findViewById(R.id.fragment_current_order_header_container);
        // Tapping the driver header zooms the camera to the driver at level 16. That animation
        // also reschedules the refit, so the whole order comes back into view 30 seconds later.
        mDriverHeaderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the order from the tracker rather than mCurrentOrder, and does not apply
                // the zero-coordinate check used elsewhere.
                if (OrderTracker.instance().getCurrentOrder() != null && mMap != null
                        && OrderTracker.instance().getCurrentOrder().getDriverInfo() != null
                        && OrderTracker.instance().getCurrentOrder().getDriverInfo().getPosition() != null) {
                    double latitude = OrderTracker.instance().getCurrentOrder().getDriverInfo().getPosition().getLatitude();
                    double longitude = OrderTracker.instance().getCurrentOrder().getDriverInfo().getPosition().getLongitude();

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
                    mMap.animateCamera(cameraUpdate);
                }
            }
        });

        // After registering, an order the tracker already holds is rendered immediately instead of
        // waiting for the next update.
        OrderTracker.instance().addOrderTrackerListener(this);
        if (OrderTracker.instance().getCurrentOrder() != null) {
            fillCurrentOrderInfo(OrderTracker.instance().getCurrentOrder());
        }

        // Each location update stores the fix and refits the camera right away, skipping the
        // 30-second wait. Posting through mHandler moves the work onto the main thread.
        T7ClientApplication.getInstance().getServices().requestLocationUpdate(new TaxiServices.TaxiServicesLocationListener() {
            @Override
            public void onLocationUpdate(Location location) {
                mClientLocation = location;
                mHandler.post(mMoveCameraRunnable);
            }

            @Override
            public void onLocationUnavailable() {

            }
        });
    }

    /**
     * Header holding the driver name and car; its click handler is set in onViewCreated.
     */
    private View mDriverHeaderContainer;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering stops order updates to a destroyed view, and removing callbacks drops any
        // pending camera refit.
        OrderTracker.instance().removeOrderTrackerListener(this);
        mHandler.removeCallbacks(mMoveCameraRunnable);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The cancel item uses an action view, so clicks are handled by a listener on that view
        // rather than by onOptionsItemSelected.
        inflater.inflate(R.menu.fragement_current_order_menu, menu);
        MenuItem cancelButton = menu.findItem(R.id.fragment_current_order_menu_cancel_button);
        cancelButton.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancellation only starts after the user confirms in the yes/no dialog, and only
                // when an order is shown.
                if (mCurrentOrder != null) {
                    AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                            getString(R.string.warning),
                            getString(R.string.fragment_current_order_cancel_order_dialog_text),
                            getString(R.string.yes_button),
                            getString(R.string.no_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment dialogInterface) {
                                    cancelOrder();
                                }
                            });
                }
            }
        });
        // Cancel is hidden while TRAVELLING or DRIVER_IS_AWAITING. Before any order arrives, the
        // item keeps the visibility declared in the menu resource; invalidateOptionsMenu in
        // fillCurrentOrderInfo re-runs this method when the status changes.
        if (mCurrentOrder != null) {
            cancelButton.setVisible(mCurrentOrder.getStatus() != OrderStatus.TRAVELLING &&
                    mCurrentOrder.getStatus() != OrderStatus.DRIVER_IS_AWAITING);
        }
    }

    /**
     * Precondition: mCurrentOrder is non-null, which the confirmation click handler checks before
     * showing the dialog. The request carries the stored user session and the order id.
     */
    private void cancelOrder() {
        CancelOrderMethodRequest request = new CancelOrderMethodRequest();

        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setOrderId(mCurrentOrder.getId());

        new CancelOrderMethod(request, new Method.ResultListener<CancelOrderMethod, CancelOrderMethodResponse>() {
            @Override
            public void onResult(CancelOrderMethod method, CancelOrderMethodResponse result, CoreException exception) {
                // The network result can arrive after the fragment has been detached, when dialogs
                // and resources can no longer be used.
                if (mActivity == null || !isAdded()) {
                    return;
                }
                // An exception, a missing response or a missing result field all count as failure;
                // the order stays in place and an error dialog is shown.
                if (exception != null || result == null || result.result == null) {
                    AlertDialogFragment.showPositive(getFragmentManager(),
                            getString(R.string.error),
                            getString(R.string.cancel_order_failed),
                            getString(R.string.ok_button));
                } else {
                    // Clears the tracker's order. onOrderStateUpdated ignores a null order, so
                    // this fragment's panels stay as they were.
                    OrderTracker.instance().setCurrentOrderExplicitly(null);
                }
            }
        }).perform(T7ClientApplication.getInstance().getCore());
    }


    @Override
    public void onOrderStateUpdated(OrderOutput currentOrder) {
        // A null order is ignored, so the last rendered order stays on screen.
        if (mActivity == null || !isAdded() || currentOrder == null) {
            return;
        }

        // Only these four statuses are rendered; any other status leaves the previous render
        // untouched.
        if (currentOrder.getStatus() == OrderStatus.POSTPONED
                || currentOrder.getStatus() == OrderStatus.DRIVER_IS_ON_WAY
                || currentOrder.getStatus() == OrderStatus.DRIVER_IS_AWAITING
                || currentOrder.getStatus() == OrderStatus.TRAVELLING) {
            fillCurrentOrderInfo(currentOrder);
        }
    }

    /**
     * A zero in either coordinate means no known position, so no marker is drawn. Older markers
     * are not removed here; fillCurrentOrderInfo clears the map first.
     */
    private void addDriverMarker(Point position) {
        if (position.getLatitude() == 0 || position.getLongitude() == 0 || mMap == null) {
            return;
        }

        LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
        MarkerOptions options = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi_marker));
        mMap.addMarker(options);
    }

    /**
     * Markers are numbered by position, so the first address gets number 1. An address whose
     * number has no drawable (-1) is skipped while the others are still drawn. Markers accumulate,
     * so callers clear the map before redrawing.
     */
    private void addAddressToMap(OrderAddress[] addresses) {
        if (mMap != null) {
            for (int i = 0; i < addresses.length; i++) {
                OrderAddress address = addresses[i];
                LatLng latLng = new LatLng(address.getAddress().getPoint().getLatitude(),
                        address.getAddress().getPoint().getLongitude());
                int markerDrawable = AssetsHelper.getAddressMarkerNumberDrawableResId(i + 1, getContext());
                if (markerDrawable == -1) {
                    continue;
                }
                MarkerOptions options = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(markerDrawable));
                mMap.addMarker(options);
            }
        }
    }

    private void fillCurrentOrderInfo(OrderOutput output) {
        // The menu is rebuilt when the first order arrives or the status changes, so cancel
        // visibility follows the new status.
        if ((mCurrentOrder == null || mCurrentOrder.getStatus() != output.getStatus()) && mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }

        // Stored before the panels are filled, so click handlers, the menu and the camera runnable
        // see the new order even when the activity is gone and the UI update below is skipped.
        mCurrentOrder = output;

        // The route panel and the travel panel are mutually exclusive, switched by the TRAVELLING
        // status alone.
        mOrderAddressContainer.setVisibility(mCurrentOrder.getStatus() == OrderStatus.TRAVELLING ? View.GONE : View.VISIBLE);
        mTravelAddressContainer.setVisibility(mCurrentOrder.getStatus() == OrderStatus.TRAVELLING ? View.VISIBLE : View.GONE);

        if (mActivity != null) {
            // Statuses other than the four cases below leave the title, call button and info text
            // as they were.
            switch (output.getStatus()) {
                // While travelling, the panel shows the next point's distance and arrival time
                // instead of the route, and the call button is hidden.
                case TRAVELLING:
                    mActivity.setTitle(R.string.fragment_current_order_traveling_title);
                    mCallDriverImageView.setVisibility(View.GONE);
                    mCurrentOrderTextView.setVisibility(View.GONE);
                    fillTravelInfo(output);
                    fillDriverInfo(output);
                    break;
                case DRIVER_IS_ON_WAY:
                case DRIVER_IS_AWAITING:
                    String titleMessage;
                    if (output.getStatus() == OrderStatus.DRIVER_IS_ON_WAY) {
                        titleMessage = getString(R.string.fragment_current_order_driver_on_the_way_title);
                    } else {
                        titleMessage = getString(R.string.fragment_current_order_driver_is_awaiting_title);
                    }

                    mActivity.setTitle(titleMessage);
                    mCallDriverImageView.setVisibility(View.VISIBLE);
                    mCurrentOrderTextView.setVisibility(View.GONE);
                    fillAddresses(output);
                    fillDriverInfo(output);
                    break;
                // A postponed order also shows the tariff name and the departure time in the info
                // text.
                case POSTPONED:
                    mActivity.setTitle(R.string.fragment_current_order_postponed_title);
                    mCallDriverImageView.setVisibility(View.GONE);
                    mCurrentOrderTextView.setVisibility(View.VISIBLE);
                    fillOrderInfo(output);
                    fillAddresses(output);
                    fillDriverInfo(output);
                    break;
            }

            switch (output.getPricingType()) {
                case FIXED:
                    mTariffNameTextView.setText(R.string.price_type_fixed);
                    break;
                case TAXIMETER:
                    mTariffNameTextView.setText(R.string.price_type_taximeter);
                    break;
            }

            switch (output.getPaymentType()) {
                case CASH:
                    mPaymentTypeImageView.setVisibility(View.GONE);
                    mPaymentTypeTextView.setText(R.string.payment_type_cash);
                    break;
                case CASHLESS: {
                    mPaymentTypeImageView.setVisibility(View.VISIBLE);
                    mPaymentTypeTextView.setText(R.string.payment_type_cashless);

                    // With a stored card, the icon shows the card brand and the label becomes the
                    // card's name; an unknown brand hides the icon. Without a card, the generic
                    // cashless label stays and the icon keeps whatever drawable it already had.
                    PaymasterTokenOutput token = output.getPaymasterInfo();
                    if (token != null) {
                        switch (token.getCardType()) {
                            case MASTER:
                                mPaymentTypeImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_card_mc));
                                break;
                            case VISA:
                                mPaymentTypeImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_card_visa));
                                break;
                            default:
                                mPaymentTypeImageView.setVisibility(View.GONE);
                        }
                        mPaymentTypeTextView.setText(token.getName());
                    }
                }
                break;
                case PROMO:
                    mPaymentTypeImageView.setVisibility(View.GONE);
                    mPaymentTypeTextView.setText(R.string.payment_type_promo);
                    break;
            }

            // The ETA banner is shown only while the driver is on the way.
            if (output.getStatus() == OrderStatus.DRIVER_IS_ON_WAY) {
                mDriverEtaMinutesContainer.setVisibility(View.VISIBLE);

                // firstBound is now plus 30 minutes and secondBound is the departure time. If
                // departure is 10:45 and it is 10:00, then 10:30 is before 10:45, so the departure
                // time is shown. If departure is 10:20, the minutes to the next point are shown. A
                // failed parse leaves secondBound at now, so the minutes branch is taken.
                Calendar firstBound = Calendar.getInstance();
                firstBound.add(Calendar.MINUTE, 30);
                Calendar secondBound = Calendar.getInstance();
                // The server time string is parsed in the device's default time zone.
                SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    secondBound.setTime(sourceDateFormat.parse(output.getDeparture()));
                } catch (ParseException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
                if (firstBound.before(secondBound)) {
                    try {
                        Date date = sourceDateFormat.parse(output.getDeparture());
                        // Shows day, full month name and clock time in the device locale. The
                        // minutes caption is left unchanged in this branch.
                        SimpleDateFormat clockDateFormat = new SimpleDateFormat("dd MMMM HH:mm", Locale.getDefault());
                        String time = clockDateFormat.format(date);
                        mDriverEtaMinutesPrimaryTextView.setText(getResources().getString(R.string.fragment_current_order_fragment_driver_eta_text_before));
                        mDriverEtaMinutesTextView.setText(time);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                } else {
                    mDriverEtaMinutesTextView.setText(String.valueOf(output.getTimeToNextPointMinutes()));
                    mDriverEtaMinutesPrimaryTextView.setText(getResources().getString(R.string.fragment_current_order_fragment_driver_eta_text));
                    // The plural form is chosen from the minute count, so languages with several
                    // plural forms get the right word for, say, 1, 3 or 5 minutes.
                    mDriverEtaMinutesCaptionTextView.setText(
                            getResources().getQuantityText(R.plurals.fragment_current_order_fragment_driver_eta_minutes_plurals,
                                    output.getTimeToNextPointMinutes()));
                }
            } else {
                mDriverEtaMinutesContainer.setVisibility(View.GONE);
            }

            // For example, a price of 350 becomes "350 " followed by the rouble hint string, and
            // the span applies the typeface that draws the rouble sign.
            String priceText = output.getPrice().toString() + " " + getString(R.string.rub_price_hint);
            CharSequence price = TypeFaceRub.spanWithRoubleTypeface(mActivity, priceText);
            mOrderPriceTextView.setText(price);

            if (mMap != null) {
                // Clearing removes every marker before redrawing, so nothing from the previous
                // state is left over. The my-location dot is hidden while travelling.
                mMap.clear();
                mMap.setMyLocationEnabled(mCurrentOrder.getStatus() != OrderStatus.TRAVELLING);
            }
            // addAddressToMap checks mMap itself, so this call is harmless before the map is
            // ready.
            addAddressToMap(output.getAddresses());

            // A driver assigned before the position is known gets no marker yet.
            if (output.getDriverInfo() != null && output.getDriverInfo().getPosition() != null) {
                addDriverMarker(output.getDriverInfo().getPosition());
            }
        }
    }

    /**
     * Shows the address at the current index as the next destination. An index at or past the end
     * of the address list hides the travel panel.
     */
    private void fillTravelInfo(OrderOutput output) {
        if (output.getCurrentAddressIndex() < output.getAddresses().length) {
            mTravelAddressContainer.setVisibility(View.VISIBLE);

            mTravelDestinationAddress.setText(
                    AddressHelper.getGeneralAddressStringFromSchema(
                            output.getAddresses()[output.getCurrentAddressIndex()].getAddress()
                    )
            );

            String distance;
            // Above 1000 m the distance is shown in kilometres with one decimal, so 2500 becomes
            // "~ 2.5" plus the km label; 1000 m or less is shown in whole metres, so exactly 1000
            // gives "~ 1000" plus the m label.
            if (output.getDistanceToNextPointMeters() > 1000) {
                distance = String.format(Locale.getDefault(),
                        "~ %.1f %s",
                        (double) output.getDistanceToNextPointMeters() / 1000,
                        getString(R.string.kilometers_short_name));
            } else {
                distance = String.format(Locale.getDefault(),
                        "~ %d %s",
                        output.getDistanceToNextPointMeters(),
                        getString(R.string.meters_short_name));
            }
            mTravelDistanceTextView.setText(distance);

            // The arrival clock is the current time plus the minutes to the next point; at 14:50
            // with 15 minutes left the line reads the ETA label, "15", the minutes label and
            // "(~15:05)".
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, output.getTimeToNextPointMinutes());
            String arrivalTime = format.format(calendar.getTime());
            String eta = String.format(Locale.getDefault(),
                    "%s %d %s (~%s)",
                    getString(R.string.fragment_current_order_eta_text),
                    output.getTimeToNextPointMinutes(),
                    getString(R.string.minutes_short_name),
                    arrivalTime);
            mTravelTimeTextView.setText(eta);
        } else {
            mTravelAddressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds two lines: the tariff name looked up by tariff type, then the departure time as
     * "dd.MM.yyyy / HH:mm". If parsing fails, the text view keeps its previous content.
     */
    private void fillOrderInfo(OrderOutput output) {
        String tariffName = TariffsManager.instance().getTariffNameByType(output.getTariffType());

        StringBuilder builder = new StringBuilder();

        SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            Date date = sourceDateFormat.parse(output.getDeparture());
            SimpleDateFormat clockDateFormat = new SimpleDateFormat("dd.MM.yyyy / HH:mm", Locale.getDefault());
            String time = clockDateFormat.format(date);
            builder.append(tariffName).append("\n").append(time);
            mCurrentOrderTextView.setText(builder.toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Requires at least one address, because index 0 is read unconditionally as the pickup. With
     * four addresses the destination shows the last one with number 4, and the middle count reads
     * 2. With one address the destination and count are hidden.
     */
    private void fillAddresses(OrderOutput output) {
        mPickUpAddressTextView.setText(AddressHelper.getGeneralAddressStringFromSchema(output.getAddresses()[0].getAddress()));
        if (output.getAddresses().length > 1) {
            mIntermediateAddressCountContainer.setVisibility(View.VISIBLE);
            mDestinationAddressTextView.setVisibility(View.VISIBLE);
            mDestinationAddressTextView.setText(AddressHelper.getGeneralAddressStringFromSchema(output.getAddresses()[output.getAddresses().length - 1].getAddress()));
            mDestinationAddressTextView.setCompoundDrawablesWithIntrinsicBounds(AssetsHelper.getNumberDrawable(output.getAddresses().length, true, getContext()), null, null, null);
            if (output.getAddresses().length > 2) {
                mIntermediateAddressCountTextView.setVisibility(View.VISIBLE);
                mRightDividerView.setVisibility(View.VISIBLE);
                mIntermediateAddressCountTextView.setText(String.format(
                        getResources().getQuantityString(R.plurals.fragment_current_order_intermediate_address_text, output.getAddresses().length - 2),
                        output.getAddresses().length - 2));
            } else {
                mIntermediateAddressCountTextView.setVisibility(View.GONE);
                mRightDividerView.setVisibility(View.GONE);
            }
        } else {
            mDestinationAddressTextView.setVisibility(View.GONE);
            mIntermediateAddressCountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The name line uses the driver's name when it is non-empty. The car line joins model, color
     * and number with ", ", skipping empty parts; a model and number alone give "model, number".
     * Without a driver, the name is hidden and the car line shows the not-assigned text.
     */
    private void fillDriverInfo(OrderOutput output) {
        if (output.getDriverInfo() != null) {
            mDriverNameTextView.setVisibility(View.VISIBLE);

            StringBuilder builder = new StringBuilder();
            if (output.getDriverInfo().getName() != null && !output.getDriverInfo().getName().isEmpty()) {
                builder.append(output.getDriverInfo().getName());
            }
            mDriverNameTextView.setText(builder.toString());

            builder = new StringBuilder();
            if (output.getDriverInfo().getCarModel() != null && !output.getDriverInfo().getCarModel().isEmpty()) {
                builder.append(output.getDriverInfo().getCarModel());
            }
            if (output.getDriverInfo().getCarColor() != null && !output.getDriverInfo().getCarColor().isEmpty()) {
                builder.append(", ").append(output.getDriverInfo().getCarColor());
            }
            if (output.getDriverInfo().getCarNumber() != null && !output.getDriverInfo().getCarNumber().isEmpty()) {
                builder.append(", ").append(output.getDriverInfo().getCarNumber());
            }
            mDriverCarTextView.setText(builder.toString());
        } else {
            mDriverNameTextView.setVisibility(View.GONE);
            mDriverCarTextView.setText(R.string.fragment_current_order_fragment_driver_not_assigned_text);
        }
    }
}
