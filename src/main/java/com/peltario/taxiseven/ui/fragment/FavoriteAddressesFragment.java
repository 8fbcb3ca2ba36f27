/*
 * Shows the user's favorite addresses in a list and lets the user add, edit and delete them. Each
 * resume, swipe, snackbar retry and successful delete runs getFavoriteAddresses. That method sends
 * the user session to the server and, on success, replaces mFavoriteAddresses. The inner adapter
 * reads that field directly, so replacing the field and then calling notifyDataSetChanged is how
 * the rows update. Tapping a row or the add button pushes AddEditFavoriteAddressFragment through
 * the navigation listener. The delete icon goes through a confirm dialog to deleteFavoriteAddress.
 * Both server callbacks touch views only while the fragment is still attached.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;
import com.peltario.taxiseven.core.methods.DeleteFavoriteAddressMethod;
import com.peltario.taxiseven.core.methods.GetAllFavoriteAddressesMethod;
import com.peltario.taxiseven.core.schemas.FavoriteAddress;
import com.peltario.taxiseven.core.schemas.requests.DeleteFavoriteAddressMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetAllFavoriteAddressesMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.DeleteFavoriteAddressMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetAllFavoriteAddressesMethodResponse;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;
import com.peltario.taxiseven.utils.TypeAddressesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's favorite addresses, loaded on each resume, so a favorite added or edited in
 * AddEditFavoriteAddressFragment shows on return. A row opens it for editing; its delete action
 * asks first.
 */
public class FavoriteAddressesFragment extends NavigableFragment {

    // Activity
    private FragmentActivity mActivity;
    // UI
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private FavoriteAddressesAdapter mAdapter;
    private TextView mNotFoundTextView;
    private SwipeRefreshLayout mRefreshLayout;
    private Snackbar mSnackbar;
    // Method
    private GetAllFavoriteAddressesMethod mGetAllFavoriteAddressesMethod;
    private DeleteFavoriteAddressMethod mDeleteFavoriteAddressMethod;
    // Data
    private List<FavoriteAddress> mFavoriteAddresses = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so that server callbacks can tell, through a null check, whether the fragment has
        // been detached since the request started.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared here so that a late callback sees null and leaves the views alone.
        mActivity = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_addresses, container, false);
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
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, replacing the whole list through notifyDataSetChanged redraws the
        // rows without change animations.
        mRecyclerView.setItemAnimator(null);
        // Adapter
        mAdapter = new FavoriteAddressesAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // Refresh layout
        mRefreshLayout = view.findViewById(R.id.fragment_favorite_addresses_refresh_layout);
        // The spinner colour matches the action bar. The spinner is stopped in the load callback,
        // whatever the result.
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.activity_main_action_bar_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads through the same path as onResume, so the spinner and the
                // progress bar are both cleared when the result arrives.
                getFavoriteAddresses();
            }
        });
        // Add button
        Button addButton = view.findViewById(R.id.fragment_favorite_addresses_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null favorite opens the add/edit screen empty, for a new address.
                openAddEditFavoriteAddress(null);
            }
        });

        // mActivity is set in onAttach, so it is normally present here; the check only skips the
        // title if the fragment has no activity.
        if (mActivity != null) {
            mActivity.setTitle(R.string.viewgroup_menu_favorite_addresses_text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, not once in onViewCreated, is what brings back changes made on
        // the pushed add/edit screen.
        getFavoriteAddresses();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An indefinite snackbar never times out, so it is dismissed together with the view it was
        // attached to.
        dismissSnackbar();
    }

    /**
     * A null favorite opens the screen for a new address.
     */
    private void openAddEditFavoriteAddress(FavoriteAddress favoriteAddress) {
        // Without a navigation listener the tap does nothing.
        if (getNavigationListener() != null) {
            AddEditFavoriteAddressFragment fragment = new AddEditFavoriteAddressFragment();
            fragment.setAddress(favoriteAddress);
            getNavigationListener().onNavigationPushRequested(fragment);
        }
    }

    private void getFavoriteAddresses() {
        // Any error snackbar from a previous attempt is removed before the new load starts, so a
        // retry doesn't leave the old message up.
        dismissSnackbar();
        mProgressBar.setVisibility(View.VISIBLE);
        // Send request
        GetAllFavoriteAddressesMethodRequest request = new GetAllFavoriteAddressesMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());

        // Loads can overlap, for example a swipe while the resume load is still running. The older
        // request is cancelled before the field is pointed at the new one.
        if (mGetAllFavoriteAddressesMethod != null && mGetAllFavoriteAddressesMethod.isPerforming()) {
            mGetAllFavoriteAddressesMethod.cancel();
        }

        mGetAllFavoriteAddressesMethod = new GetAllFavoriteAddressesMethod(request,
                new Method.ResultListener<GetAllFavoriteAddressesMethod, GetAllFavoriteAddressesMethodResponse>() {
                    @Override
                    public void onResult(GetAllFavoriteAddressesMethod method, GetAllFavoriteAddressesMethodResponse response, CoreException exception) {
                        // The response may arrive after the user has left the screen; the view
                        // fields then belong to a destroyed view and are not touched.
                        if (mActivity != null && FavoriteAddressesFragment.this.isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            // Cleared for every load, not only swipes, so a resume load that
                            // finishes during a swipe also stops the spinner.
                            mRefreshLayout.setRefreshing(false);

                            // Success needs all four conditions: a response, a result, no
                            // exception and an OK status. Anything else goes to the error branch,
                            // which builds its text from whichever of response and exception is
                            // present.
                            if (response != null && response.result != null && exception == null && response.status.isOk()) {
                                // A null array from the server becomes an empty list. The size is
                                // then 0, so showContent(false) shows the not-found text. With
                                // three favorites the size is 3 and the RecyclerView is shown.
                                mFavoriteAddresses = response.result.getFavoriteAddresses() == null
                                        ? new ArrayList<FavoriteAddress>()
                                        : Arrays.asList(response.result.getFavoriteAddresses());
                                showContent(mFavoriteAddresses.size() > 0);
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // A failed reload keeps the list that was shown.
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                showSnackbar(errorText);
                            }
                        }
                    }
                });

        mGetAllFavoriteAddressesMethod.perform(T7Application.getInstance().getCore());
    }

    private void confirmDelete(final FavoriteAddress favoriteAddress) {
        // Only the positive button has a handler here; cancel just closes the dialog and nothing
        // is deleted.
        AlertDialogFragment dlg = AlertDialogFragment.showPositiveNegative(getFragmentManager(),
                getString(R.string.fragment_favorite_addresses_delete_title),
                getString(R.string.fragment_favorite_addresses_delete_text),
                getString(R.string.ok_button), getString(R.string.cancel_button));
        dlg.setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
            @Override
            public void onPositiveButtonClick(AlertDialogFragment dialog) {
                // The favorite is captured when the delete icon is tapped, so a reload while the
                // dialog is open doesn't change which address is deleted.
                deleteFavoriteAddress(favoriteAddress);
            }
        });
    }

    private void deleteFavoriteAddress(FavoriteAddress favoriteAddress) {
        // A second delete started while one is in flight cancels the first before the field is
        // replaced.
        if (mDeleteFavoriteAddressMethod != null && mDeleteFavoriteAddressMethod.isPerforming()) {
            mDeleteFavoriteAddressMethod.cancel();
        }
        mProgressBar.setVisibility(View.VISIBLE);

        DeleteFavoriteAddressMethodRequest request = new DeleteFavoriteAddressMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        // The server identifies the address only by its id; the rest of the favorite is not sent.
        request.setId(favoriteAddress.getId());

        mDeleteFavoriteAddressMethod = new DeleteFavoriteAddressMethod(request,
                new Method.ResultListener<DeleteFavoriteAddressMethod, DeleteFavoriteAddressMethodResponse>() {
                    @Override
                    public void onResult(DeleteFavoriteAddressMethod method, DeleteFavoriteAddressMethodResponse response, CoreException exception) {
                        // Same guard as the load callback: a result after detach is dropped.
                        if (mActivity != null && isAdded()) {
                            mProgressBar.setVisibility(View.GONE);

                            if (response != null && response.result != null && exception == null && response.status.isOk()) {
                                // The toast shows first, then getFavoriteAddresses makes the
                                // progress bar visible again until the reload returns.
                                Toast.makeText(getContext(), R.string.fragment_favorite_addresses_deleted, Toast.LENGTH_SHORT).show();
                                // The list is read again from the server rather than edited here.
                                getFavoriteAddresses();
                            } else {
                                String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                // A failed delete shows a dialog rather than the snackbar and does
                                // not reload, so the list stays as it was.
                                AlertDialogFragment.showPositive(getFragmentManager(), getString(R.string.error), errorText, getString(R.string.ok_button));
                            }
                        }
                    }
                });
        mDeleteFavoriteAddressMethod.perform(T7Application.getInstance().getCore());
    }

    // Boolean to show RecyclerView or not_found TextView
    private void showContent(Boolean show) {
        // The two views are always set to opposite visibilities, so exactly one of the list and
        // the not-found text is shown.
        mNotFoundTextView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Show snack bar
    private void showSnackbar(String error) {
        dismissSnackbar();

        // With no view, for example after onDestroyView, there is nothing to anchor the snackbar
        // to, so the error is not shown.
        if (mActivity != null && getView() != null) {
            mSnackbar = Snackbar.make(getView(), error, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry runs the full load path, which dismisses this snackbar first.
                    getFavoriteAddresses();
                }
            });
            mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            mSnackbar.show();
        }
    }

    // Dismiss snack bar
    private void dismissSnackbar() {
        // Only the most recent snackbar is held in the field, and showSnackbar dismisses it before
        // replacing it.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Has no list of its own: every count and bind reads the fragment's mFavoriteAddresses, so
     * that field must be replaced before notifyDataSetChanged is called.
     */
    private final class FavoriteAddressesAdapter extends RecyclerView.Adapter<FavoriteAddressesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_favorite_addresses_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Position comes from RecyclerView and lies within 0 to getItemCount() - 1, which is
            // the current list size.
            FavoriteAddress favoriteAddress = mFavoriteAddresses.get(position);

            holder.mAddressName.setText(AddressHelper.getGeneralAddressStringFromSchema(favoriteAddress.getAddress()));

            // Index 0 of the type's resource array is its name, index 1 its icon; a favorite
            // without a known type is shown as the default one.
            UserFavoriteAddressType type = favoriteAddress.getUserType();
            Integer[] typeResources = TypeAddressesHelper.getTypeAddressesResources()
                    .get(type != null ? type.name() : UserFavoriteAddressType.DEFAULT.name());
            // Both values are resource ids, so setText and setImageResource resolve them against
            // the app resources.
            holder.mAddressType.setText(typeResources[0]);
            holder.mAddressImage.setImageResource(typeResources[1]);
        }

        @Override
        public int getItemCount() {
            // Zero before the first successful load and when the server returns no favorites.
            return mFavoriteAddresses.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView mAddressImage;
            public TextView mAddressType;
            public TextView mAddressName;

            /**
             * The click listeners are set once per holder and look up the position at click time,
             * so a recycled holder acts on whatever row it currently shows.
             */
            public ViewHolder(View itemView) {
                super(itemView);

                mAddressImage = itemView.findViewById(R.id.recycler_view_favorite_addresses_image);
                mAddressType = itemView.findViewById(R.id.recycler_view_favorite_addresses_type);
                mAddressName = itemView.findViewById(R.id.recycler_view_favorite_addresses_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition returns -1 while a change is pending, and the list
                        // may have been replaced since the last bind. The bounds check keeps get()
                        // within the current list.
                        if (getAdapterPosition() >= 0 && getAdapterPosition() < mFavoriteAddresses.size()) {
                            openAddEditFavoriteAddress(mFavoriteAddresses.get(getAdapterPosition()));
                        }
                    }
                });
                itemView.findViewById(R.id.recycler_view_favorite_addresses_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same bounds check as the row click, applied before the delete
                        // confirmation is opened.
                        if (getAdapterPosition() >= 0 && getAdapterPosition() < mFavoriteAddresses.size()) {
                            confirmDelete(mFavoriteAddresses.get(getAdapterPosition()));
                        }
                    }
                });
            }
        }
    }
}
