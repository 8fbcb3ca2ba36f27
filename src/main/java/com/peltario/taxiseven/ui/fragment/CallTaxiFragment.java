/*
 * Runs the taxi-call screen. A map sits under a fixed center pointer; when the user stops moving
 * the map, the address under the camera target is looked up and shown on a call card that can send
 * an order in one tap. While the order waits for a driver, a looping search animation replaces the
 * map. A touch interceptor records drag phases before handing each event to the map, and a Handler
 * delays lookups through mLoadAddressRunnable so only the spot where the camera settles is
 * queried. The resolved mCurrentAddress feeds createOrder, and onOrderStateUpdated, the
 * OrderTracker listener registered in onViewCreated, starts or stops the search view. Child
 * screens report a chosen point, porch and comment back into fields that the next map setup and
 * lookup reuse.
 */
package com.peltario.taxiseven.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.mobileapptracker.MobileAppTracker;
import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.enumerations.PaymentType;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.core.enumerations.TariffType;
import com.peltario.taxiseven.core.methods.CancelNewOrderMethod;
import com.peltario.taxiseven.core.methods.CancelOrderMethod;
import com.peltario.taxiseven.core.methods.CreateOrderMethod;
import com.peltario.taxiseven.core.methods.GetLocationInfoMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.OrderAddress;
import com.peltario.taxiseven.core.schemas.OrderCreate;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.core.schemas.Point;
import com.peltario.taxiseven.core.schemas.Tariff;
import com.peltario.taxiseven.core.schemas.requests.CancelNewOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.CancelOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.CreateOrderMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetLocationInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.CancelNewOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.CancelOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.CreateOrderMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetLocationInfoMethodResponse;
import com.peltario.taxiseven.ui.activity.MainActivity;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.ui.view.TouchInterceptorLayout;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ScreenUtils;
import com.peltario.taxiseven.utils.SravniTaxiOrder;

/**
 * Registers as an OrderTracker listener in onViewCreated and unregisters in onDestroyView, so
 * order updates only arrive while its views exist.
 */
public class CallTaxiFragment extends NavigableFragment implements OrderTracker.OrderTrackerListener {

    /**
     * Quiet period before an address lookup. Each camera change after a release, and each drag
     * end, reposts mLoadAddressRunnable with this delay. For a drag released at t=0 with the
     * camera drifting until t=500 ms, the lookup runs near t=2300 ms.
     */
    private final int MAP_CHANGE_TIMEOUT_MS = 1800;
    /**
     * Initial camera target when no address has been picked in a child screen.
     */
    private final LatLng DEFAULT_POSITION = new LatLng(59.9501943, 30.316213);
    /**
     * Zoom used for the initial camera and for every jump to the device location.
     */
    private final float DEFAULT_MY_LOCATION_ZOOM = 14.f;

    /**
     * Set in onAttach and cleared in onDetach. Async callbacks and the search animation helpers
     * test it so they do no UI work once the fragment is detached.
     */
    private FragmentActivity mActivity;
    private Snackbar mSnackBar;
    private RelativeLayout mDetailedOrderContainer;
    private SupportMapFragment mMapFragment;
    /**
     * Stays null until getMapAsync delivers the map, so the menu handler checks it before use.
     */
    private GoogleMap mMap;
    private ImageView mPointerImageView;
    private ImageView mPointerLogoImageView;
    private ProgressBar mPointerProgressBar;
    private TouchInterceptorLayout mMapOverlayContainer;
    /**
     * Created in onViewCreated on the main thread, so posted lookups run on the thread that may
     * touch views.
     */
    private Handler mHandler;
    /**
     * Latest camera position from the camera listener. The lookup runnable reads it when it fires,
     * not when it is posted.
     */
    private CameraPosition mLastCameraPosition;
    private View mInstantCallContainer;
    private View mInstantCallContentContainer;
    private TextView mInstantCallAddressTextView;
    private TextView mInstantCallPriceTextView;
    private TextView mInstantCallTimeTextView;
    private TextView mInstantCallTextView;
    /**
     * Kept so that a new lookup can cancel one that is still performing.
     */
    private GetLocationInfoMethod mAddressMethod;
    /**
     * Kept, like the field below, so that a repeated cancel request aborts the earlier call that
     * is still performing.
     */
    private CancelOrderMethod mCancelOrderMethod;
    private CancelNewOrderMethod mCancelNewOrderMethod;
    private ImageView mInstantCallEditAddressImageView;
    private View mSearchContainer;
    private ImageView mSearchLogoImageView;
    private TextView mCallOperatorTextView;
    private TextView mCancelCallTextView;
    private ImageView mSearchStrokeLogoImageView0;
    /**
     * Drag flags driven by the touch interceptor. mUserGrabbedMap is true between ACTION_DOWN and
     * ACTION_UP. mUserMovedMap marks that the current grab has moved. mUserFirstTouchedMap turns
     * true on the first touch and is reset only when the view is rebuilt; it lets camera changes
     * after a release schedule lookups.
     */
    private boolean mUserGrabbedMap;
    private boolean mUserMovedMap;
    private boolean mUserFirstTouchedMap;
    /**
     * Guards the start and stop of the search view, so repeated status updates neither restart the
     * animation nor repeat the teardown.
     */
    private boolean mAnimationInProgress;
    /**
     * Non-null while the long-search dispatcher prompt is shown. Its null check is what limits
     * that prompt to one per search.
     */
    private AlertDialogFragment mCallDispatcherDialog;
    private AnimatorSet mSearchAnimationSet;
    /**
     * Last address resolved for the map center. createOrder does nothing while this is null.
     */
    private Address mCurrentAddress;
    /**
     * Availability minutes from the last lookup. The time label shows only when this is above
     * zero.
     */
    private Integer mAvailableMinutes;
    /**
     * True until the first my-location fix moves the map or the user touches it, so the location
     * jump happens at most once per view.
     */
    private boolean mNeedSetMyLocation;
    /**
     * Porch picked in a child screen. Every successful lookup copies it onto the resolved address,
     * so it survives moving the map.
     */
    private String mCurrentAddressPorch = "";
    /**
     * Comment from the child screens. createOrder sends it as the pickup address commentary.
     */
    private String mComment = "";
    /**
     * Point chosen in a child screen. While it is set, the map starts there instead of at
     * DEFAULT_POSITION and the my-location jump is not installed. The next camera change schedules
     * a lookup and clears it.
     */
    private LatLng mAddressPosition;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity, whose support fragment manager
        // shows the cancel confirmation.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called to add the my-location action.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_taxi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new Handler();
        // Detailed order container
        mDetailedOrderContainer =
                view.findViewById(R.id.fragment_call_taxi_detailed_order_container);
        // Opens the detailed order screen, seeded with the current address, comment and minutes.
        // The callback only records the chosen point, porch and comment; the map acts on them when
        // it is next set up or its camera changes.
        mDetailedOrderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Nothing opens without a navigation listener.
                if (getNavigationListener() != null) {
                    DetailedOrderFragment fragment = new DetailedOrderFragment();
                    fragment.setAddressAndTime(mCurrentAddress, mComment, mAvailableMinutes);
                    fragment.setListener(new DetailedOrderFragment.PickUpAddressListener() {

                        @Override
                        public void onPickUpAddress(final Address address, final String comment) {
                            // A null address or point leaves all three fields unchanged, including
                            // the comment.
                            if (address != null && address.getPoint() != null) {
                                Point point = address.getPoint();
                                mAddressPosition = new LatLng(point.getLatitude(), point.getLongitude());
                                mComment = comment;
                                mCurrentAddressPorch = address.getPorch();
                            }
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });
        // Instant call container
        mInstantCallContainer = view.findViewById(R.id.fragment_call_taxi_instant_call_container);
        // Keeps the pivot at the bottom center after every layout, so the scale-in from
        // loadAddress grows the card upward from its bottom edge. For example, a 300 by 120 px
        // card gets pivot (150, 120).
        mInstantCallContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                mInstantCallContainer.setPivotX(v.getWidth() / 2.f);
                mInstantCallContainer.setPivotY(v.getHeight());
            }
        });
        mInstantCallContentContainer =
                view.findViewById(R.id.fragment_call_taxi_instant_call_content_container);
        mInstantCallAddressTextView = view.findViewById(R.id.fragment_call_taxi_address_text_view);
        mInstantCallPriceTextView = view.findViewById(R.id.fragment_call_taxi_price_text_view);
        mInstantCallTimeTextView = view.findViewById(R.id.fragment_call_taxi_time_text_view);
        mInstantCallEditAddressImageView = view.findViewById(R.id.fragment_call_taxi_edit_address_button);
        // Same hand-off as the detailed order screen, but through the address editor with the
        // current address and comment.
        mInstantCallEditAddressImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getNavigationListener() != null) {
                    DetailedAddressFragment fragment = new DetailedAddressFragment();
                    fragment.setAddress(mCurrentAddress);
                    fragment.setComment(mComment);
                    fragment.setListener(new DetailedAddressFragment.DetailedAddressFragmentListener() {

                        @Override
                        public void onAddressSelected(final Address address, final String comment) {
                            if (address != null && address.getPoint() != null) {
                                Point point = address.getPoint();
                                mAddressPosition = new LatLng(point.getLatitude(), point.getLongitude());
                                mComment = comment;
                                mCurrentAddressPorch = address.getPorch();
                            }
                        }
                    });
                    getNavigationListener().onNavigationPushRequested(fragment);
                }
            }
        });
        // Pointer
        mPointerProgressBar = view.findViewById(R.id.fragment_call_taxi_pointer_progress_bar);
        mPointerLogoImageView = view.findViewById(R.id.fragment_call_taxi_pointer_logo_view);
        mPointerImageView = view.findViewById(R.id.fragment_call_taxi_pointer_view);
        // Reset on each new view, so a rebuilt map may again jump once to the device location.
        mNeedSetMyLocation = true;
        // Map
        mMapFragment = new SupportMapFragment();
        // The map is a child fragment placed into the layout slot and is created anew with every
        // view.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_call_taxi_map, mMapFragment).commit();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // A bottom padding of 48 dp moves the camera target, and so the looked-up point,
                // to the center of the area above the padding. On a display with density 3 this is
                // 144 px.
                mMap.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                        getResources().getDisplayMetrics()));
                mMap.setMyLocationEnabled(true);
                // The built-in button is hidden; the options menu action makes the same jump
                // through moveMapToLocation.
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // The device location is only followed when no child-screen point is pending, so a
                // chosen address is not overridden by a location fix.
                if (mAddressPosition == null) {
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            // The flag lets this act once per view. Later fixes, and any fix after
                            // a touch, are ignored.
                            if (mNeedSetMyLocation) {
                                mNeedSetMyLocation = false;
                                moveMapToLocation(location, DEFAULT_MY_LOCATION_ZOOM);
                            }
                        }
                    });
                }
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mAddressPosition == null ? DEFAULT_POSITION : mAddressPosition, DEFAULT_MY_LOCATION_ZOOM));
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Camera changes after a release, such as the map still gliding, keep
                        // pushing the lookup back until the camera has been still for
                        // MAP_CHANGE_TIMEOUT_MS. Changes during a drag, or before any touch,
                        // schedule nothing here.
                        if (!mUserGrabbedMap && mUserFirstTouchedMap) {
                            mHandler.removeCallbacks(mLoadAddressRunnable);
                            mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
                        }
                        mLastCameraPosition = cameraPosition;
                        // The first camera change while a child-screen point is pending shows the
                        // loading pointer and schedules a lookup. Clearing the point makes this
                        // act only once.
                        if (mAddressPosition != null) {
                            mHandler.removeCallbacks(mLoadAddressRunnable);
                            mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
                            mPointerProgressBar.setVisibility(View.VISIBLE);
                            mPointerLogoImageView.setVisibility(View.GONE);
                            mInstantCallContainer.setVisibility(View.GONE);
                            mAddressPosition = null;
                        }
                    }
                });
            }
        });
        // Map overlay container
        mMapOverlayContainer = view.findViewById(R.id.fragment_call_taxi_map_overlay_container);
        // Intercepts touches over the map to track drag phases, then forwards each event to the
        // map view so panning still works. Nothing is tracked or forwarded while the map view does
        // not exist.
        mMapOverlayContainer.setTouchInterceptorListener(new TouchInterceptorLayout.TouchInterceptorListener() {

            @Override
            public void onTouchIntercepted(final MotionEvent event) {
                if (mMapFragment.getView() != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Starting a grab cancels the location jump and any pending lookup,
                            // since the center is about to change.
                            if (!mUserGrabbedMap) {
                                mUserGrabbedMap = true;
                                mNeedSetMyLocation = false;
                                mUserFirstTouchedMap = true;
                                mHandler.removeCallbacks(mLoadAddressRunnable);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            // Only a grab that saw ACTION_MOVE triggers a new lookup on release. A
                            // tap without movement keeps the current address and card.
                            if (mUserGrabbedMap) {
                                mUserGrabbedMap = false;
                                if (mUserMovedMap) {
                                    mUserMovedMap = false;
                                    mPointerProgressBar.setVisibility(View.VISIBLE);
                                    mPointerLogoImageView.setVisibility(View.GONE);
                                    mInstantCallContainer.setVisibility(View.GONE);
                                    mPointerImageView
                                            .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                                    // The lookup runs 1800 ms after release unless later camera
                                    // changes push it back.
                                    mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            // Only the first move of a grab switches the pointer to its idle look
                            // and hides the card; later moves in the same grab skip this.
                            if (mUserGrabbedMap && !mUserMovedMap) {
                                mUserMovedMap = true;
                                mPointerProgressBar.setVisibility(View.GONE);
                                mPointerLogoImageView.setVisibility(View.VISIBLE);
                                mInstantCallContainer.setVisibility(View.GONE);
                                mPointerImageView
                                        .setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                            }
                            break;
                        }
                    }
                    // Forwarded whatever the action, including actions the switch does not handle.
                    mMapFragment.getView().dispatchTouchEvent(event);
                }
            }

        });
        // Instant call
        mInstantCallTextView = view.findViewById(R.id.fragment_call_taxi_instant_call_button);
        mInstantCallTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                createOrder();
            }
        });
        // Search view
        mSearchContainer = view.findViewById(R.id.fragment_call_taxi_search_container);
        mCancelCallTextView = view.findViewById(R.id.fragment_call_taxi_cancel_call_text_view);
        mCallOperatorTextView = view.findViewById(R.id.fragment_call_taxi_call_operator_text_view);
        mSearchStrokeLogoImageView0 =
                view.findViewById(R.id.fragment_call_taxi_search_stroke_logo_image_view_0);
        mSearchLogoImageView = view.findViewById(R.id.fragment_call_taxi_search_logo_image_view);
        // Listeners
        mCancelCallTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Asks for confirmation first; only the positive button cancels the order.
                if (mActivity != null) {
                    final AlertDialogFragment dialog =
                            AlertDialogFragment.showPositiveNegative(mActivity.getSupportFragmentManager(),
                                    getString(R.string.warning), getString(R.string.fragment_call_taxi_cancel_order_dialog_text),
                                    getString(R.string.yes_button), getString(R.string.no_button));
                    dialog.setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                        @Override
                        public void onPositiveButtonClick(final AlertDialogFragment fragment) {
                            cancelOrder();
                        }
                    });
                }
            }
        });
        mCallOperatorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The operator button cancels the pending order first, and dials the dispatcher
                // only after that cancel succeeds.
                cancelNewOrder();
            }
        });
        // Fields
        mUserFirstTouchedMap = false;
        mAnimationInProgress = false;
        mCurrentAddress = null;
        // Activity title
        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_call_taxi_title);
        }
        // Prepare animation set
        prepareSearchAnimationSet();
        // Current order
        OrderTracker.instance().addOrderTrackerListener(this);
        if (OrderTracker.instance().getCurrentOrder() != null) {
            if (OrderTracker.instance().getCurrentOrder() != null) {
                // An order still searching brings back the search view, and other active statuses
                // leave the map as it is. A canceled order shows the notice once and is cleared
                // from the tracker so the notice is not repeated. UNKNOWN only stops the
                // animation.
                if (OrderTracker.instance().getCurrentOrder().getStatus() != OrderStatus.UNKNOWN
                    && OrderTracker.instance().getCurrentOrder().getStatus() != OrderStatus.CANCELED
                    && OrderTracker.instance().getCurrentOrder().getStatus() != OrderStatus.CANCELED_BY_CLIENT
                    && OrderTracker.instance().getCurrentOrder().getStatus() != OrderStatus.CANCELED_NO_DRIVER) {
                    if (OrderTracker.instance().getCurrentOrder().getStatus() == OrderStatus.SEARCHING_FOR_DRIVER) {
                        startCarSearchAnimation();
                    }
                } else  {
                    stopCarSearchAnimation();
                    if (OrderTracker.instance().getCurrentOrder() != null
                        && OrderTracker.instance().getCurrentOrder().getStatus() != OrderStatus.UNKNOWN) {
                        AlertDialogFragment
                            .showPositive(getFragmentManager(), getString(R.string.warning), getString(R.string.fragment_current_order_cancel_dialog_text),
                                getString(R.string.ok_button));
                        OrderTracker.instance().setCurrentOrderExplicitly(null);
                    }
                }
            }
        }
        // Sravni taxi argument
        if (getArguments() != null && getArguments().getBoolean("key_sravni_taxi_order", false)) {
            if (getNavigationListener() != null) {
                final DetailedOrderFragment fragment = new DetailedOrderFragment();
                fragment.setArguments(getArguments());
                // Clear arguments
                setArguments(null);
                fragment.setListener(new DetailedOrderFragment.PickUpAddressListener() {

                    @Override
                    public void onPickUpAddress(final Address address, final String comment) {
                        if (address != null && address.getPoint() != null) {
                            Point point = address.getPoint();
                            mAddressPosition = new LatLng(point.getLatitude(), point.getLongitude());
                            mComment = comment;
                            mCurrentAddressPorch = address.getPorch();
                        }
                    }
                });
                getNavigationListener().onNavigationPushRequested(fragment);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Screen open and close events are paired in onStart and onStop and keyed by the class
        // name.
        ScreenUtils.pushOpenScreenEvent(getContext(), getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ScreenUtils.pushCloseScreenEvent(getContext(), getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity != null) {
            // Runs on every resume, so MobileAppTracker measures a session each time the screen
            // returns while attached.
            MobileAppTracker.getInstance().setReferralSources(mActivity);
            MobileAppTracker.getInstance().measureSession();
        }
    }

    /**
     * Builds a one-address order for the STANDARD tariff with TAXIMETER pricing and sends it.
     * Success hands the new order to OrderTracker; failure restores the map and offers a retry.
     */
    private void createOrder() {
        if (mCurrentAddress == null) {
            return;
        }
        // The button stays disabled while the request is in flight, to block duplicate orders, and
        // is re-enabled when the reply comes. On success the overlay covers it until the search
        // ends.
        mInstantCallTextView.setEnabled(false);
        // The search view appears before the request goes out; a failure below stops it again.
        startCarSearchAnimation();
        final OrderAddress address = new OrderAddress();
        address.setAddress(mCurrentAddress);
        address.setCommentary(mComment);
        OrderCreate order = new OrderCreate();
        order.setAddresses(new OrderAddress[]{address});
        order.setTariffType(TariffType.STANDARD);
        order.setPricingType(PricingType.TAXIMETER);
        // Payment resolution works as follows. No saved type, or an identifier that fromIdentifier
        // does not know, gives CASH. CASHLESS attaches the token of the saved card when
        // CardManager finds it; otherwise the order carries no token id.
        PaymentType paymentType = PaymentType.CASH;
        String paymentTypeStr = ClientSettingsManager.instance().getPaymentType();
        if (!TextUtils.isEmpty(paymentTypeStr)) {
            paymentType = PaymentType.fromIdentifier(paymentTypeStr);
            if (paymentType == null) {
                paymentType = PaymentType.CASH;
            }
            if (PaymentType.CASHLESS.equals(paymentType)) {
                Integer paymentCardId = ClientSettingsManager.instance().getCard();
                PaymasterTokenOutput paymentCard = CardManager.instance().getCardById(paymentCardId);
                if (paymentCard != null) {
                    order.setPaymasterTokenId(paymentCard.getId());
                }
            }
        }
        order.setPaymentType(paymentType);
        // Options, order commentary and departure are sent empty. The user's comment travels on
        // the address instead.
        order.setOptionIds(new Integer[0]);
        order.setCommentary("");
        order.setDeparture("");
        order.setUseBonusPoints(ClientSettingsManager.instance().getPaymentPoints());
        // A saved SravniTaxiOrder id is sent as OID when it parses as an integer. For an id such
        // as "12a" the parse fails, the error is logged and the order is sent without an OID.
        final SravniTaxiOrder sravniTaxiOrder = ClientSettingsManager.instance().getSravniTaxiOrder();
        if (sravniTaxiOrder != null && !TextUtils.isEmpty(sravniTaxiOrder.orderId)) {
            try {
                order.setOID(Integer.parseInt(sravniTaxiOrder.orderId));
            } catch (final NumberFormatException e) {
                Log.e(getClass().getSimpleName(), "Error parsing SravniTaxi OID: " + sravniTaxiOrder.orderId);
            }
        }
        CreateOrderMethodRequest request = new CreateOrderMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setOrder(order);
        new CreateOrderMethod(request,
                new Method.ResultListener<CreateOrderMethod, CreateOrderMethodResponse>() {
                    @Override
                    public void onResult(final CreateOrderMethod method, final CreateOrderMethodResponse response,
                                         final CoreException exception) {
                        // Skips all UI work if the fragment left the screen while the request ran.
                        if (mActivity != null && isAdded()) {
                            if (exception == null && response != null && response.result != null && response.status.isOk()) {
                                mInstantCallTextView.setEnabled(true);
                                // The saved SravniTaxiOrder is cleared only after success, so a
                                // failed attempt and its retry still carry the OID.
                                ClientSettingsManager.instance().setSravniTaxiOrder(null);
                                // The search view started above stays until onOrderStateUpdated or
                                // a cancel stops it.
                                OrderTracker.instance().setCurrentOrderExplicitly(response.result.getOrder());
                            } else {
                                mInstantCallTextView.setEnabled(true);
                                stopCarSearchAnimation();
                                // The second button, labelled repeat, is wired as the negative
                                // button and reruns the whole createOrder, including the payment
                                // and OID resolution.
                                final AlertDialogFragment dialog = AlertDialogFragment.showPositiveNegative(getFragmentManager(), getString(R.string.error), getString(R.string.create_order_failed), getString(R.string.ok_button), getString(R.string.repeat));
                                dialog.setNegativeButtonClick(new AlertDialogFragment.INegativeButtonClick() {

                                    @Override
                                    public void onNegativeButtonClick(final AlertDialogFragment fragment) {
                                        createOrder();
                                    }

                                });
                            }
                        }
                    }
                }).perform(T7ClientApplication.getInstance().getCore());
    }

    /**
     * Replaces the map controls with the search view and its title, then starts the looping set.
     * The logo scale is reset to 1 and the stroke alpha to 0 first, so a set that was cancelled
     * mid-cycle restarts from rest.
     */
    private void startCarSearchAnimation() {
        if (mActivity != null && !mAnimationInProgress) {
            mMapOverlayContainer.setVisibility(View.GONE);
            mDetailedOrderContainer.setVisibility(View.GONE);
            mSearchContainer.setVisibility(View.VISIBLE);
            mActivity.setTitle(R.string.fragment_call_taxi_search_title);
            mSearchLogoImageView.setScaleX(1.f);
            mSearchLogoImageView.setScaleY(1.f);
            mSearchStrokeLogoImageView0.setAlpha(0.f);
            mSearchAnimationSet.start();
            mAnimationInProgress = true;
        }
    }

    /**
     * Undoes startCarSearchAnimation. It also hides the operator button and closes the dispatcher
     * prompt, so the next search begins with neither.
     */
    private void stopCarSearchAnimation() {
        if (mActivity != null && mAnimationInProgress) {
            mMapOverlayContainer.setVisibility(View.VISIBLE);
            mDetailedOrderContainer.setVisibility(View.VISIBLE);
            mSearchContainer.setVisibility(View.GONE);
            mSearchAnimationSet.cancel();
            mActivity.setTitle(R.string.fragment_call_taxi_title);
            mAnimationInProgress = false;
            mCallOperatorTextView.setVisibility(View.GONE);
            if (mCallDispatcherDialog != null) {
                mCallDispatcherDialog.dismiss();
                mCallDispatcherDialog = null;
            }
        }
    }

    /**
     * Cancels the tracked order after the user confirms. Nothing is sent while there is no current
     * order id.
     */
    private void cancelOrder() {
        CancelOrderMethodRequest request = new CancelOrderMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        if (OrderTracker.instance().getCurrentOrder() == null ||
                OrderTracker.instance().getCurrentOrder().getId() == null) {
            return;
        }
        request.setOrderId(OrderTracker.instance().getCurrentOrder().getId());
        // A cancel that is still running is abandoned in favour of this one.
        if (mCancelOrderMethod != null && mCancelOrderMethod.isPerforming()) {
            mCancelOrderMethod.cancel();
        }
        // The dispatcher prompt closes at once, before the server replies.
        if (mCallDispatcherDialog != null) {
            mCallDispatcherDialog.dismiss();
            mCallDispatcherDialog = null;
        }
        mCancelOrderMethod = new CancelOrderMethod(request,
                new Method.ResultListener<CancelOrderMethod, CancelOrderMethodResponse>() {
                    @Override
                    public void onResult(final CancelOrderMethod method, final CancelOrderMethodResponse response,
                                         final CoreException e) {
                        if (mActivity != null && isAdded()) {
                            // Success ends the search view and clears the tracker. Failure leaves
                            // both unchanged and reports the error.
                            if (e == null && response != null && response.result != null) {
                                stopCarSearchAnimation();
                                OrderTracker.instance().setCurrentOrderExplicitly(null);
                            } else {
                                AlertDialogFragment
                                        .showPositive(getFragmentManager(), getString(R.string.error), getString(R.string.cancel_order_failed),
                                                getString(R.string.ok_button));
                            }
                        }
                    }
                });
        mCancelOrderMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Cancels the searching order through CancelNewOrderMethod rather than CancelOrderMethod. It
     * shares the id check, the single in-flight call and the prompt dismissal with cancelOrder.
     */
    private void cancelNewOrder() {
        CancelNewOrderMethodRequest request = new CancelNewOrderMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        if (OrderTracker.instance().getCurrentOrder() == null ||
                OrderTracker.instance().getCurrentOrder().getId() == null) {
            return;
        }
        request.setOrderId(OrderTracker.instance().getCurrentOrder().getId());
        if (mCancelNewOrderMethod != null && mCancelNewOrderMethod.isPerforming()) {
            mCancelNewOrderMethod.cancel();
        }
        if (mCallDispatcherDialog != null) {
            mCallDispatcherDialog.dismiss();
            mCallDispatcherDialog = null;
        }
        mCancelNewOrderMethod = new CancelNewOrderMethod(request,
                new Method.ResultListener<CancelNewOrderMethod, CancelNewOrderMethodResponse>() {
                    @Override
                    public void onResult(final CancelNewOrderMethod method, final CancelNewOrderMethodResponse response,
                                         final CoreException e) {
                        if (mActivity != null && isAdded()) {
                            if (e == null && response != null && response.result != null) {
                                stopCarSearchAnimation();
                                OrderTracker.instance().setCurrentOrderExplicitly(null);
                                // Dialing only follows a successful cancel and the tracker reset,
                                // so a failed cancel never opens the dialer.
                                callOperator();
                            } else {
                                AlertDialogFragment
                                        .showPositive(getFragmentManager(), getString(R.string.error), getString(R.string.cancel_order_failed),
                                                getString(R.string.ok_button));
                            }
                        }
                    }
                });
        mCancelNewOrderMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Records the call in Tag Manager as a callDisp event with callType phone and this screen's
     * name, and in MobileAppTracker. It then opens the dialer with the dispatcher number;
     * ACTION_DIAL fills in the number without placing the call. The cast requires the host to be
     * MainActivity.
     */
    private void callOperator() {
        pushCallDispatcherEventGTM("phone", getClass().getSimpleName());
        pushCallDispatcherEventMAT();
        final Intent callIntent =
                new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.phone_number_dispatcher)));
        ((MainActivity) mActivity).startActivityWithException(callIntent);
    }

    /**
     * Builds the looping search animation once per view. It must run after both logo views are
     * found, because the animators bind to them. The 2000 ms duration of the set applies to every
     * child: the logo swells to 1.3 at 20 percent, about 400 ms, and settles back to 1 by 2000 ms.
     */
    private void prepareSearchAnimationSet() {
        // Logo scale
        Keyframe kf0 = Keyframe.ofFloat(0.f, 1.f);
        Keyframe kf1 = Keyframe.ofFloat(0.2f, 1.3f);
        Keyframe kf2 = Keyframe.ofFloat(1.f,1.f);
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2);
        ObjectAnimator scaleAnimationX = ObjectAnimator.ofPropertyValuesHolder(mSearchLogoImageView, pvhX);
        ObjectAnimator scaleAnimationY = ObjectAnimator.ofPropertyValuesHolder(mSearchLogoImageView, pvhY);
        scaleAnimationX.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimationY.setRepeatCount(ValueAnimator.INFINITE);
        scaleAnimationX.setRepeatMode(ValueAnimator.RESTART);
        scaleAnimationY.setRepeatMode(ValueAnimator.RESTART);
        // Logo stroke 1st
        ObjectAnimator set0AnimationX = ObjectAnimator.ofFloat(mSearchStrokeLogoImageView0, "scaleX", 3.f);
        ObjectAnimator set0AnimationY = ObjectAnimator.ofFloat(mSearchStrokeLogoImageView0, "scaleY", 3.f);
        ObjectAnimator alpha0Animation = ObjectAnimator.ofFloat(mSearchStrokeLogoImageView0, "alpha", 1.f, 0.f);
        set0AnimationX.setRepeatCount(ValueAnimator.INFINITE);
        set0AnimationY.setRepeatCount(ValueAnimator.INFINITE);
        alpha0Animation.setRepeatCount(ValueAnimator.INFINITE);
        set0AnimationX.setRepeatMode(ValueAnimator.RESTART);
        set0AnimationY.setRepeatMode(ValueAnimator.RESTART);
        alpha0Animation.setRepeatMode(ValueAnimator.RESTART);
        // A start delay of 600 ms offsets the stroke pulse from the logo pulse. Repeats restart
        // without the delay.
        set0AnimationX.setStartDelay(600);
        set0AnimationY.setStartDelay(600);
        alpha0Animation.setStartDelay(600);
        mSearchAnimationSet = new AnimatorSet();
        mSearchAnimationSet.setDuration(2000);
        mSearchAnimationSet.playTogether(scaleAnimationX, scaleAnimationY, set0AnimationX,
                set0AnimationY, alpha0Animation);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending lookup and the tracker listener and ends the endless search
        // animation, so none can touch the views after they are destroyed.
        mHandler.removeCallbacks(mLoadAddressRunnable);
        OrderTracker.instance().removeOrderTrackerListener(this);
        mSearchAnimationSet.cancel();
        // Clearing the reference lets a rebuilt view show the dispatcher prompt again.
        if (mCallDispatcherDialog != null) {
            mCallDispatcherDialog.dismiss();
            mCallDispatcherDialog = null;
        }
    }

    @Override
    public void onOrderStateUpdated(final OrderOutput orderOutput) {
        if (orderOutput == null || orderOutput.getStatus() == OrderStatus.UNKNOWN
            || orderOutput.getStatus() == OrderStatus.CANCELED
            || orderOutput.getStatus() == OrderStatus.CANCELED_BY_CLIENT
            || orderOutput.getStatus() == OrderStatus.CANCELED_NO_DRIVER) {
            stopCarSearchAnimation();
            if (orderOutput != null && orderOutput.getStatus() != OrderStatus.UNKNOWN) {
                AlertDialogFragment
                    .showPositive(getFragmentManager(), getString(R.string.warning), getString(R.string.fragment_current_order_cancel_dialog_text),
                        getString(R.string.ok_button));
                OrderTracker.instance().setCurrentOrderExplicitly(null);
            }
        } else  {
            if (orderOutput.getStatus() == OrderStatus.SEARCHING_FOR_DRIVER) {
                startCarSearchAnimation();
            }
        }
        // After 90 seconds of searching, the operator button appears and the dispatcher dialog is
        // shown once. The null check on mCallDispatcherDialog keeps repeated updates from
        // stacking dialogs. Leaving SEARCHING_FOR_DRIVER hides the button.
        if (mActivity != null && isAdded() && mCallOperatorTextView != null) {
            if (orderOutput != null && orderOutput.getStatus() == OrderStatus.SEARCHING_FOR_DRIVER
                    && orderOutput.getSearchingForDriverSeconds() >= 90) {
                mCallOperatorTextView.setVisibility(View.VISIBLE);
                if (mCallDispatcherDialog == null) {
                    mCallDispatcherDialog = AlertDialogFragment
                            .showPositive(getFragmentManager(), getString(R.string.warning), getString(R.string.fragment_call_taxi_operator_text),
                                    getString(R.string.ok_button));
                }
            } else {
                mCallOperatorTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delayed lookup posted by the touch, camera and location handlers. It does nothing before the
     * first camera change has been recorded.
     */
    private Runnable mLoadAddressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLastCameraPosition != null) {
                loadAddress(mLastCameraPosition.target);
            }
        }

    };

    /**
     * Resolves the address under a map point for the STANDARD tariff and fills the call card.
     * Nothing is sent until TariffsManager has a default tariff.
     */
    private void loadAddress(final LatLng position) {
        if (TariffsManager.instance().getDefaultTariff() == null) {
            return;
        }
        GetLocationInfoMethodRequest request = new GetLocationInfoMethodRequest();
        final Point point = new Point();
        point.setLatitude(position.latitude);
        point.setLongitude(position.longitude);
        request.setPoint(point);
        request.setTariffType(TariffType.STANDARD);
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // A newer lookup cancels one still performing, so only the latest point's answer is
        // expected.
        if (mAddressMethod != null && mAddressMethod.isPerforming()) {
            mAddressMethod.cancel();
        }
        mAddressMethod = new GetLocationInfoMethod(request,
                new Method.ResultListener<GetLocationInfoMethod, GetLocationInfoMethodResponse>() {
                    @Override
                    public void onResult(final GetLocationInfoMethod method, final GetLocationInfoMethodResponse response, final CoreException e) {
                        if (mActivity != null && isAdded()) {
                            // A result that lands while the user is dragging again is dropped; a
                            // release after movement schedules a fresh lookup.
                            if (mUserGrabbedMap) {
                                return;
                            }
                            mPointerProgressBar.setVisibility(View.GONE);
                            // On failure the pointer returns to its idle look, the card is hidden
                            // and a network error snackbar appears.
                            if (e != null || response == null || response.result == null) {
                                mPointerProgressBar.setVisibility(View.GONE);
                                mInstantCallContainer.setVisibility(View.GONE);
                                mPointerLogoImageView.setVisibility(View.VISIBLE);
                                mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                        R.drawable.ic_marker));
                                showSnackBar(getString(R.string.network_error));
                                return;
                            }
                            // Both fields are replaced even when the address is null, so an
                            // unresolved point also clears what createOrder would send.
                            mCurrentAddress = response.result.getAddress();
                            mAvailableMinutes = response.result.getAvailabilityMinutes();
                            if (mCurrentAddress != null) {
                                // Overwrites the resolved porch with the kept one, which is an
                                // empty string when none was picked.
                                mCurrentAddress.setPorch(mCurrentAddressPorch);
                                mPointerLogoImageView.setVisibility(View.GONE);
                                mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                        R.drawable.ic_marker_corner));
                                mInstantCallAddressTextView.setText(AddressHelper.getGeneralAddressStringFromSchema(mCurrentAddress));
                                final Tariff standardTariff =
                                        TariffsManager.instance().getTariffByType(TariffType.STANDARD);
                                if (standardTariff != null) {
                                    // The price is the standard tariff's landing price cut to its
                                    // integer part, so 99.9 shows as 99. Without a standard tariff
                                    // the label is emptied.
                                    mInstantCallPriceTextView.setText(String.format(getString(R.string.fragment_call_taxi_price_text), standardTariff.getLandingPrice().intValue()));
                                } else {
                                    mInstantCallPriceTextView.setText("");
                                }
                                // Zero minutes hides the time label; 5 shows it with the formatted
                                // text.
                                mInstantCallTimeTextView.setVisibility(mAvailableMinutes > 0 ? View.VISIBLE : View.GONE);
                                mInstantCallTimeTextView.setText(String.format(getString(R.string.fragment_call_taxi_time_text), mAvailableMinutes));
                                mInstantCallContainer.setVisibility(View.VISIBLE);
                                // The card pops from 10 percent to full size with an overshoot
                                // around its bottom-center pivot.
                                mInstantCallContainer.setScaleX(0.1f);
                                mInstantCallContainer.setScaleY(0.1f);
                                mInstantCallContainer.animate().scaleX(1.f).scaleY(1.f)
                                        .setInterpolator(new OvershootInterpolator()).start();
                            } else {
                                mPointerProgressBar.setVisibility(View.GONE);
                                mInstantCallContainer.setVisibility(View.GONE);
                                mPointerLogoImageView.setVisibility(View.VISIBLE);
                                mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(),
                                        R.drawable.ic_marker));
                                showSnackBar(getString(R.string.address_error));
                            }
                        }
                    }
                });
        mAddressMethod.perform(T7Application.getInstance().getCore());
    }

    /**
     * Jumps the camera and puts the pointer in its loading state. The lookup is scheduled here
     * because the camera listener schedules nothing before the user's first touch. The caller must
     * ensure mMap is set.
     */
    private void moveMapToLocation(final Location location, final float zoom) {
        mPointerProgressBar.setVisibility(View.VISIBLE);
        mPointerLogoImageView.setVisibility(View.GONE);
        mInstantCallContainer.setVisibility(View.GONE);
        mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
        mHandler.removeCallbacks(mLoadAddressRunnable);
        mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.getLatitude(), location.getLongitude()), zoom));
    }

    /**
     * Only one snackbar shows at a time, because the previous one is dismissed first. Without an
     * activity or view, nothing is shown.
     */
    private void showSnackBar(final String text) {
        dismissSnackBar();
        if (mActivity == null || getView() == null) {
            return;
        }
        mSnackBar = Snackbar.make(getView(), text, Snackbar.LENGTH_SHORT);
        mSnackBar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
        mSnackBar.show();
    }

    private void dismissSnackBar() {
        if (mSnackBar != null) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Jumps to the map's last known device location. It does nothing before the map is
            // ready or when there is no fix.
            case R.id.fragment_call_taxi_menu_my_location_action: {
                if (mMap != null) {
                    Location location = mMap.getMyLocation();
                    if (location != null) {
                        moveMapToLocation(location, DEFAULT_MY_LOCATION_ZOOM);
                    }
                }
                return false;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the my-location action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.fragment_call_taxi_menu, menu);
    }

    private void pushCallDispatcherEventGTM(final String type, final String screenName) {
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushed from callOperator each time the dispatcher is dialed after a successful cancel.
        dataLayer.pushEvent("callDisp", DataLayer.mapOf("callType", type, "screenName", screenName));
    }

    private void pushCallDispatcherEventMAT() {
        MobileAppTracker.getInstance().measureEvent("callDisp");
    }

}
