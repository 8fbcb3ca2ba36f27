/*
 * Lets the user pick an address by dragging a map under a fixed center pointer, and turns the
 * pointer's position into an address through GetAddressByLocationMethod. Touches land first on an
 * overlay layout, which tracks grab and drag state and then forwards each event to the map.
 * Releasing a drag schedules a delayed lookup through a shared Handler runnable that reads
 * mLastCameraPosition. Lookup results update the pointer and an address bubble, then either go
 * straight to the provider listener (DetailedAddress type) or wait for the Done menu item
 * (FavoriteAddressMap type). setTypeFragment must be called before onCreate, and
 * onPauseFragment/onResumeFragment toggle mActive, which decides whether results are shown.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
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
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.GetAddressByLocationMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.Point;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByLocationMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByLocationMethodResponse;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.view.TouchInterceptorLayout;
import com.peltario.taxiseven.utils.AddressHelper;

public class DetailedAddressMapFragment extends DetailedAddressProviderFragment implements ExtendedLifecycleFragmentInterface {

    /**
     * Set through setTypeFragment and read in onCreate and in each lookup result, so it must be
     * set before the fragment is created.
     */
    private DetailedAddressMap mType;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    private ImageView mPointerImageView;
    private ImageView mPointerLogoImageView;
    private ProgressBar mPointerProgressBar;
    private View mInstantContainer;
    private TextView mInstantAddressTextView;
    private TouchInterceptorLayout mMapOverlayContainer;
    /**
     * True until the first my-location fix moves the camera or the user touches the map, so the
     * camera jumps to the device location at most once.
     */
    private boolean mNeedSetMyLocation;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP; while it is set, camera changes start no lookup
     * and arriving results are dropped.
     */
    private boolean mUserGrabbedMap;
    /**
     * Set on the first ACTION_MOVE of a grab, so a plain tap does not schedule a lookup on
     * release.
     */
    private boolean mUserMovedMap;
    private Handler mHandler;
    /**
     * Delay between a drag release or programmatic move and the lookup, letting the camera settle;
     * reposting cancels the pending lookup, so only the last one runs.
     */
    private final int MAP_CHANGE_TIMEOUT_MS = 1800;
    /**
     * Updated on every camera change; mLoadAddressRunnable reads it when the delay expires, so the
     * lookup uses where the camera ended, not where it was when scheduled.
     */
    private CameraPosition mLastCameraPosition;
    /**
     * Camera target used when no previously chosen address position is known.
     */
    private final LatLng DEFAULT_POSITION = new LatLng(59.9501943, 30.316213);
    private final float DEFAULT_MY_LOCATION_ZOOM = 14f;
    /**
     * Only the latest request is kept; one still performing is cancelled before a new one starts.
     */
    private GetAddressByLocationMethod mAddressMethod;
    /**
     * Last resolved address for the FavoriteAddressMap type, handed over by the Done item.
     */
    private Address mCurrentAddress;
    /**
     * True from onCreate only for FavoriteAddressMap; otherwise it becomes true in
     * onResumeFragment. Results that arrive while it is false are ignored.
     */
    private boolean mActive = false;
    /**
     * Taken from the provider listener's chosen address; when present, the first camera move goes
     * there and my-location fixes do not move the map.
     */
    private LatLng mAddressPosition;
    private Snackbar mSnackBar;
    /**
     * Held from onAttach to onDetach; result and snackbar code check it for null to skip UI work
     * after detach.
     */
    private FragmentActivity mActivity;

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

    public enum DetailedAddressMap {
        DetailedAddress,
        FavoriteAddressMap
    }

    public void setTypeFragment(DetailedAddressMap type) {
        mType = type;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FavoriteAddressMap shows a Done menu item and is active from the start, because its
        // address is committed only when Done is pressed.
        if (DetailedAddressMap.FavoriteAddressMap.equals(mType)) {
            mActive = true;
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detailed_address_map, container, false);
    }

    /**
     * Posted with a delay after drags and programmatic moves; it does nothing if no camera change
     * has been reported yet.
     */
    private Runnable mLoadAddressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mLastCameraPosition != null) {
                loadAddress(mLastCameraPosition.target);
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHandler = new Handler();

        // Runs before the map exists, so it only records mAddressPosition for the map-ready
        // callback and starts a lookup for that point.
        getCurrentAddress();

        mInstantContainer = view.findViewById(R.id.fragment_detailed_address_map_instant_call_container);
        // Keeps the pivot at the bottom center, so the bubble's scale-in grows from the pointer
        // tip; it is recomputed on each layout because width and height are only known then.
        mInstantContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mInstantContainer.setPivotX(v.getWidth() / 2f);
                mInstantContainer.setPivotY(v.getHeight());
            }
        });
        mInstantAddressTextView = view.findViewById(R.id.fragment_detailed_address_map_address_text_view);
        mPointerProgressBar = view.findViewById(R.id.fragment_detailed_address_map_pointer_progress_bar);
        mPointerLogoImageView = view.findViewById(R.id.fragment_detailed_address_map_pointer_logo_view);
        mPointerImageView = view.findViewById(R.id.fragment_detailed_address_map_pointer_view);
        mNeedSetMyLocation = true;
        // The map is a child fragment created here; mMap stays null until the ready callback below
        // runs.
        mMapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_detailed_address_map, mMapFragment).commit();
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                // 48 dp of bottom padding; on a screen with density 2.0 that is 96 px, which
                // shifts the map's visual center upward.
                mMap.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));

                // The my-location layer stays on while its button is hidden, because the layer
                // feeds OnMyLocationChangeListener.
                mMap.setMyLocationEnabled(true);

                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                // Only without a stored address does the first location fix recenter the map;
                // clearing mNeedSetMyLocation stops later fixes from moving the camera.
                if (mAddressPosition == null) {
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            if (mNeedSetMyLocation) {
                                mNeedSetMyLocation = false;
                                moveMapToLocation(location, DEFAULT_MY_LOCATION_ZOOM);
                            }
                        }
                    });
                }
                // This first placement fires onCameraChange like any other camera move.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mAddressPosition == null ? DEFAULT_POSITION : mAddressPosition, DEFAULT_MY_LOCATION_ZOOM));

                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Camera changes during a grab are skipped. A lookup fires directly only
                        // when the map is not grabbed and mActive is false, and it cancels any
                        // pending delayed lookup. The position is stored in every case for the
                        // delayed runnable.
                        if (!mUserGrabbedMap) {
                            if (!mActive) {
                                mHandler.removeCallbacks(mLoadAddressRunnable);
                                loadAddress(cameraPosition.target);
                            }
                        }
                        mLastCameraPosition = cameraPosition;

                    }
                });


            }
        });


        mMapOverlayContainer = view.findViewById(R.id.fragment_detailed_address_map_overlay_container);
        // Events are dropped while the map fragment has no view; otherwise each one updates the
        // grab state and pointer visuals and is then dispatched to the map view, so panning still
        // works.
        mMapOverlayContainer.setTouchInterceptorListener(new TouchInterceptorLayout.TouchInterceptorListener() {
            @Override
            public void onTouchIntercepted(MotionEvent event) {
                if (mMapFragment.getView() != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Also cancels the pending jump to the device location, so a fix that
                            // arrives mid-gesture cannot override the user.
                            if (!mUserGrabbedMap) {
                                mUserGrabbedMap = true;
                                mNeedSetMyLocation = false;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mUserGrabbedMap) {
                                mUserGrabbedMap = false;
                                // Only a grab that moved shows the spinner and schedules a lookup;
                                // removing before posting means each release restarts the full
                                // 1800 ms delay.
                                if (mUserMovedMap) {
                                    mUserMovedMap = false;
                                    mPointerProgressBar.setVisibility(View.VISIBLE);
                                    mPointerLogoImageView.setVisibility(View.GONE);
                                    mInstantContainer.setVisibility(View.GONE);
                                    mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                                    mHandler.removeCallbacks(mLoadAddressRunnable);
                                    mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // On the first move of a grab, the spinner and bubble are hidden and
                            // the logo pointer is shown; later moves fail the guard and change
                            // nothing.
                            if (mUserGrabbedMap && !mUserMovedMap) {
                                mUserMovedMap = true;
                                mPointerProgressBar.setVisibility(View.GONE);
                                mPointerLogoImageView.setVisibility(View.VISIBLE);
                                mInstantContainer.setVisibility(View.GONE);
                                mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                            }
                            break;
                    }
                    mMapFragment.getView().dispatchTouchEvent(event);
                }
            }
        });

        // Swaps the home icon to a back arrow when a navigation listener is present.
        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_back));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_detailed_address_map_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done commits mCurrentAddress to the provider listener and pops back; if no address has
        // been resolved yet, the item is consumed with no action.
        if (item.getItemId() == R.id.fragment_detailed_address_map_done) {
            if (mCurrentAddress != null && getNavigationListener() != null) {
                getProviderListener().onAddressChosen(mCurrentAddress, null);
                getNavigationListener().onNavigationPopRequested();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Repeats the drag-release steps (spinner on, delayed lookup) before moving the camera; the
     * camera change it causes stores mLastCameraPosition for the runnable.
     */
    private void moveMapToLocation(Location location, float zoom) {
        mPointerProgressBar.setVisibility(View.VISIBLE);
        mPointerLogoImageView.setVisibility(View.GONE);
        mInstantContainer.setVisibility(View.GONE);
        mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
        mHandler.removeCallbacks(mLoadAddressRunnable);
        mHandler.postDelayed(mLoadAddressRunnable, MAP_CHANGE_TIMEOUT_MS);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom));
    }


    /**
     * Builds a request from the point and the user session, cancels any lookup still performing,
     * and runs the new one on the application core.
     */
    private void loadAddress(LatLng latLng) {
        GetAddressByLocationMethodRequest request = new GetAddressByLocationMethodRequest();
        Point point = new Point();
        point.setLatitude(latLng.latitude);
        point.setLongitude(latLng.longitude);
        request.setPoint(point);
        request.setSession(ClientSettingsManager.instance().getUserSession());
        if (mAddressMethod != null && mAddressMethod.isPerforming()) {
            mAddressMethod.cancel();
        }

        mAddressMethod = new GetAddressByLocationMethod(request, new Method.ResultListener<GetAddressByLocationMethod, GetAddressByLocationMethodResponse>() {
            @Override
            public void onResult(GetAddressByLocationMethod getAddressByLocationMethod, GetAddressByLocationMethodResponse getAddressByLocationMethodResponse, CoreException e) {
                // A result is applied only while the fragment is attached and active and the map
                // is not grabbed; otherwise it is dropped and the UI is left unchanged.
                if (mActivity != null && isAdded() && mActive && !mUserGrabbedMap) {
                    mPointerProgressBar.setVisibility(View.GONE);
                    // There are three outcomes: a found address shows the bubble, a result without
                    // an address shows the address error, and an exception or missing result shows
                    // the network error.
                    if (e == null && getAddressByLocationMethodResponse != null && getAddressByLocationMethodResponse.result != null) {
                        Address result = getAddressByLocationMethodResponse.result.getAddress();
                        if (result != null) {
                            mPointerLogoImageView.setVisibility(View.GONE);
                            mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_corner));
                            mInstantAddressTextView.setText(AddressHelper.getGeneralAddressStringFromSchema(result));
                            // DetailedAddress reports each resolved address at once; any other
                            // type, or a missing listener, keeps the address in mCurrentAddress
                            // for Done.
                            if (DetailedAddressMap.DetailedAddress.equals(mType) && getProviderListener() != null) {
                                getProviderListener().onAddressChosen(result, null);
                            } else {
                                mCurrentAddress = result;
                            }
                            mInstantContainer.setVisibility(View.VISIBLE);
                            // The bubble starts at 10% scale and overshoots to full size around
                            // the pivot set in the layout listener.
                            mInstantContainer.setScaleX(0.1f);
                            mInstantContainer.setScaleY(0.1f);
                            mInstantContainer.animate().scaleX(1f).scaleY(1f).setInterpolator(new OvershootInterpolator()).start();
                        } else {
                            mPointerProgressBar.setVisibility(View.GONE);
                            mInstantContainer.setVisibility(View.GONE);
                            mPointerLogoImageView.setVisibility(View.VISIBLE);
                            mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                            showSnackBar(getString(R.string.address_error));
                        }
                    } else {
                        mPointerProgressBar.setVisibility(View.GONE);
                        mInstantContainer.setVisibility(View.GONE);
                        mPointerLogoImageView.setVisibility(View.VISIBLE);
                        mPointerImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker));
                        showSnackBar(getString(R.string.network_error));
                    }
                }
            }
        });
        mAddressMethod.perform(T7Application.getInstance().getCore());
    }

    private void showSnackBar(String message) {
        // Any visible snackbar is dismissed first so messages do not queue; nothing is shown after
        // detach or once the view is gone.
        dismissSnackBar();
        if (mActivity != null && getView() != null) {
            mSnackBar = Snackbar.make(getView(), message, Snackbar.LENGTH_SHORT);
            mSnackBar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            mSnackBar.show();
        }
    }

    private void dismissSnackBar() {
        if (mSnackBar != null) {
            mSnackBar.dismiss();
            mSnackBar = null;
        }
    }

    @Override
    public void onPauseFragment() {
        // While paused, lookup results are ignored.
        mActive = false;
    }

    @Override
    public void onResumeFragment() {
        // Reactivates result handling and re-reads the chosen address, which also starts a lookup
        // for it.
        mActive = true;
        if (isAdded()) {
            getCurrentAddress();
        }

    }

    private void getCurrentAddress() {
        // getProviderListener must not be null here, and a chosen address must carry a point. Both
        // coordinates must be positive: latitude 10.5 with longitude 20.0 passes, while longitude
        // -20.0 is skipped, leaving mAddressPosition unchanged.
        Address currentAddress = getProviderListener().getAddressChosen();
        if (currentAddress != null) {
            Double latitude = currentAddress.getPoint().getLatitude().doubleValue();
            Double longitude = currentAddress.getPoint().getLongitude().doubleValue();
            if (latitude != null && latitude > 0 && longitude != null && longitude > 0) {
                mAddressPosition = new LatLng(latitude, longitude);
                loadAddress(mAddressPosition);
            }
        }
    }
}
