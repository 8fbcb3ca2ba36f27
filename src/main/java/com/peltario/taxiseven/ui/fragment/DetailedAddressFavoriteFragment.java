/*
 * Shows the user's saved favorite addresses and lets one be picked as the chosen address. Nothing
 * loads when the view is created. onResumeFragment reads the chosen address and requests the whole
 * list, and a swipe or the snackbar's retry requests it again. getFavoriteAddresses cancels a
 * still-performing request before starting a new one. Its callback applies the reply only while
 * the fragment is attached, added and active. The adapter checks the row that matches
 * mSelectedAddress, and a tap stores that row's address and reports it with its commentary to the
 * provider listener.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;
import com.peltario.taxiseven.core.methods.GetAllFavoriteAddressesMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;
import com.peltario.taxiseven.core.schemas.requests.GetAllFavoriteAddressesMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllFavoriteAddressesMethodResponse;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeAddressesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DetailedAddressFavoriteFragment extends DetailedAddressProviderFragment implements ExtendedLifecycleFragmentInterface {

    // Activity
    private FragmentActivity mActivity;
    // UI
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private FavoriteAddressesAdapter mAdapter;
    private TextView mNotFoundTextView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Dismissed in onDestroyView because the bar is indefinite and belongs to the view being
     * destroyed.
     */
    private Snackbar mSnackbar;
    // Method
    private GetAllFavoriteAddressesMethod mGetAllFavoriteAddressesMethod;
    // Data
    private List<FavoriteAddress> mFavoriteAddresses;
    /**
     * Address whose row is checked. It is read from the provider on resume and replaced by a row
     * tap.
     */
    private Address mSelectedAddress;

    /**
     * Starts false, unlike the enter page, so a reply is applied only between onResumeFragment and
     * onPauseFragment.
     */
    private boolean mActive = false;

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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detailed_address_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init view
        mProgressBar = view.findViewById(R.id.fragment_favorite_addresses_loading_progressbar);
        mRecyclerView = view.findViewById(R.id.fragment_favorite_addresses_recycler_view);
        mNotFoundTextView = view.findViewById(R.id.fragment_favorite_addresses_not_found);
        // Recycler view
        mRecyclerView.setHasFixedSize(true);
        // Layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Disable animation for RecyclerView
        mRecyclerView.setItemAnimator(null);
        // Adapter
        mAdapter = new FavoriteAddressesAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Refresh layout
        mRefreshLayout = view.findViewById(R.id.fragment_favorite_addresses_refresh_layout);
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.activity_main_action_bar_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads the whole list. The callback stops the refresh indicator whether
                // the load succeeds or fails.
                getFavoriteAddresses();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissSnackbar();
    }

    private void getFavoriteAddresses() {
        dismissSnackbar();
        // The progress bar is hidden again only inside the callback, once it passes its guard.
        mProgressBar.setVisibility(View.VISIBLE);
        // Send request
        GetAllFavoriteAddressesMethodRequest request = new GetAllFavoriteAddressesMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());

        // The field holds only the latest request. One that is still performing is cancelled
        // before it is replaced.
        if (mGetAllFavoriteAddressesMethod != null && mGetAllFavoriteAddressesMethod.isPerforming()) {
            mGetAllFavoriteAddressesMethod.cancel();
        }

        mGetAllFavoriteAddressesMethod = new GetAllFavoriteAddressesMethod(request,
                new Method.ResultListener<GetAllFavoriteAddressesMethod, GetAllFavoriteAddressesMethodResponse>() {
                    @Override
                    public void onResult(GetAllFavoriteAddressesMethod method, GetAllFavoriteAddressesMethodResponse response, CoreException exception) {
                        if (mActivity != null && DetailedAddressFavoriteFragment.this.isAdded() && mActive) {
                            mProgressBar.setVisibility(View.GONE);
                            // The list is reset first, so on failure it is empty and the not-found
                            // text shows beneath the error snackbar.
                            mFavoriteAddresses = new ArrayList<>();
                            boolean success = false;

                            if (response != null && response.result != null && exception == null) {
                                // Only an OK status fills the list. A non-OK status leaves it
                                // empty and sets success to false, which leads to the snackbar
                                // below.
                                if (response.status.isOk()) {
                                    mFavoriteAddresses = Arrays.asList(response.result.getFavoriteAddresses());
                                    success = true;
                                }
                            }

                            mRefreshLayout.setRefreshing(false);
                            // Zero favorites shows the not-found text instead of the list.
                            showContent(mFavoriteAddresses.size() > 0);
                            // A new list may hold the selection at another index, so the checked
                            // row is pinned again from the first match.
                            mAdapter.mPosition = RecyclerView.NO_POSITION;
                            mAdapter.notifyDataSetChanged();

                            if (!success) {
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                showSnackbar(errorText);
                            }
                        }
                    }
                });

        mGetAllFavoriteAddressesMethod.perform(T7Application.getInstance().getCore());
    }

    // Boolean to show RecyclerView or not_found TextView
    private void showContent(Boolean show) {
        mNotFoundTextView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Show snack bar
    private void showSnackbar(String error) {
        dismissSnackbar();

        if (mActivity != null && getView() != null) {
            mSnackbar = Snackbar.make(getView(), error, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFavoriteAddresses();
                }
            });
            mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            mSnackbar.show();
        }
    }

    // Dismiss snack bar
    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }


    private final class FavoriteAddressesAdapter extends RecyclerView.Adapter<FavoriteAddressesAdapter.ViewHolder> {

        /**
         * Position of the checked row; RecyclerView.NO_POSITION means none is pinned yet. It lets
         * only the first row matching mSelectedAddress be checked when favorites repeat an address.
         */
        private Integer mPosition = RecyclerView.NO_POSITION;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_favorite_address_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            FavoriteAddress favoriteAddress = mFavoriteAddresses.get(position);

            if (favoriteAddress != null) {
                holder.mAddressName.setText(AddressHelper.getGeneralAddressStringFromSchema(favoriteAddress.getAddress()));

                UserFavoriteAddressType addressType = favoriteAddress.getUserType();
                if (addressType != null) {
                    // The type's enum name is the map key, and the element at index 1 of its
                    // resource array is used as the row icon.
                    Map<String, Integer[]> typeResources = TypeAddressesHelper.getTypeAddressesResources();

                    Integer[] resources = typeResources.get(addressType.name());

                    holder.mAddressImage.setImageResource(resources[1]);
                }

                if (AddressHelper.equalsAddresses(favoriteAddress.getAddress(), mSelectedAddress)) {
                    // A match is checked only if no row is pinned yet or this row is the pinned
                    // one. For example, if the selected address is at positions 1 and 3 after a
                    // reload, binding row 1 pins 1 and checks it, and row 3 matches but stays
                    // unchecked.
                    if (mPosition != RecyclerView.NO_POSITION && mPosition != position) {
                        holder.mSelectAddress.setChecked(false);
                    } else {
                        holder.mSelectAddress.setChecked(true);
                        mPosition = position;
                    }
                } else {
                    holder.mSelectAddress.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mFavoriteAddresses == null ? 0 : mFavoriteAddresses.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mAddressImage;
            public TextView mAddressName;
            public CheckBox mSelectAddress;

            public ViewHolder(View itemView) {
                super(itemView);

                mAddressImage = itemView.findViewById(R.id.recycler_view_favorite_address_image);
                mAddressName = itemView.findViewById(R.id.recycler_view_favorite_address_name);
                mSelectAddress = itemView.findViewById(R.id.recycler_view_favorite_address_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bounds check skips clicks when the adapter position is NO_POSITION
                        // (-1) or no longer inside the current list.
                        if (getAdapterPosition() >= 0 && getAdapterPosition() < mFavoriteAddresses.size()) {
                            // The tapped index is pinned before the rebind. When favorites repeat
                            // the address, this row is checked instead of the first match.
                            mPosition = getAdapterPosition();
                            FavoriteAddress address = mFavoriteAddresses.get(mPosition);
                            mSelectedAddress = address.getAddress();
                            String comment = address.getCommentary();

                            FavoriteAddressesAdapter.this.notifyDataSetChanged();

                            // The favorite's commentary goes to the listener with the address. The
                            // enter page passes null here.
                            getProviderListener().onAddressChosen(mSelectedAddress, comment);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPauseFragment() {
        mActive = false;
    }

    @Override
    public void onResumeFragment() {
        mActive = true;
        // The load and the provider read happen only while the fragment is added. Otherwise only
        // mActive changes, and the list stays as it was.
        if (isAdded()) {
            mSelectedAddress = getProviderListener().getAddressChosen();
            getFavoriteAddresses();
        }
    }
}
