/*
 * Lets the user type a street, house and porch, and pick one address from the server's search
 * results. Edits to street or house restart a one-second runnable on a shared Handler, so only the
 * last edit in a burst sends the query "street house" through the core. The reply either fills
 * mAddresses and the adapter, shows a not-found text, or shows an error snackbar with a retry.
 * Picking a row or typing a porch reports mAddress to the provider listener. The provider's chosen
 * address refills the fields when the view is created and on resume. Replies are applied only
 * while the fragment is attached and mActive is true.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.ServerResponseSchema;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.GetAddressByQueryMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByQueryMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByQueryMethodResponse;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedAddressEnterFragment extends DetailedAddressProviderFragment implements ExtendedLifecycleFragmentInterface {

    // Time delay for send request
    private final int TIMEOUT_MS = 1000;
    // Activity
    private FragmentActivity mActivity;
    // View
    private EditText mStreet;
    private EditText mHouse;
    private EditText mPorch;
    private TextView mNotFoundTextView;
    private RecyclerView mAddressesRecyclerView;
    // Adapters
    private AddressesAdapter mAdapter;
    // Layout manager
    private LinearLayoutManager mLayoutManager;
    // Data
    private Address mAddress;
    /**
     * Search results read by the adapter. It is null until the first successful reply, and
     * getItemCount counts that as zero rows. Each reply replaces the whole list, and Arrays.asList
     * returns a fixed-size list, so rows can't be added to or removed from it.
     */
    private List<Address> mAddresses;
    // Handler
    private Handler mHandler;
    // Snack bar
    private Snackbar mSnackbar;

    /**
     * Starts true, so replies that come before the first onResumeFragment are still applied.
     * onPauseFragment clears it, and replies for a hidden page are then dropped.
     */
    private boolean mActive = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity, otherwise a ClassCastException is
        // thrown here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that request callbacks arriving after detach see null and skip all view work.
        mActivity = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detailed_address_enter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A no-argument Handler binds to the looper of the current thread. onViewCreated runs on
        // the main thread, so the delayed search runs there too and can read the EditTexts.
        mHandler = new Handler();

        mNotFoundTextView = view.findViewById(R.id.fragment_addresses_enter_not_found);

        mStreet = view.findViewById(R.id.fragment_detailed_address_street);
        mHouse = view.findViewById(R.id.fragment_detailed_address_house);
        mPorch = view.findViewById(R.id.fragment_detailed_address_porch);

        mAddressesRecyclerView = view.findViewById(R.id.fragment_detailed_addresses_recycler_view);
        mAddressesRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getContext());
        mAddressesRecyclerView.setLayoutManager(mLayoutManager);
        // Disable animation for RecyclerView
        mAddressesRecyclerView.setItemAnimator(null);

        mAdapter = new AddressesAdapter();
        mAddressesRecyclerView.setAdapter(mAdapter);

        mStreet.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removing the pending search before posting a new one debounces typing. For
                // example, three keystrokes 300 ms apart send a single query, 1000 ms after the
                // last keystroke.
                mHandler.removeCallbacks(mLoadAddressRunnable);
                mHandler.postDelayed(mLoadAddressRunnable, TIMEOUT_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mHouse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same runnable and timer as the street field, so an edit in either field pushes
                // the single pending search back by a full second.
                mHandler.removeCallbacks(mLoadAddressRunnable);
                mHandler.postDelayed(mLoadAddressRunnable, TIMEOUT_MS);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mPorch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The porch is not part of the search query. Each change is written into the
                // chosen address and reported at once, with no delay.
                saveAddress();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The chosen address may be null, and then initAddress leaves the fields empty.
        mAddress = getProviderListener().getAddressChosen();
        initAddress();
    }

    /**
     * setText on street and house fires their watchers, so filling the fields also schedules a
     * search for this address one second later. setText on the porch calls saveAddress, which
     * reports the same address again. Each cursor is moved to the end of its text.
     */
    private void initAddress() {
        if (mAddress != null) {
            mStreet.setText(AddressHelper.getStreetOrGeneralNameFromSchema(mAddress));
            mStreet.setSelection(mStreet.getText().length());
            mHouse.setText(AddressHelper.getHouseNumberFromSchema(mAddress));
            mHouse.setSelection(mHouse.getText().length());
            mPorch.setText(mAddress.getPorch());
            mPorch.setSelection(mPorch.getText().length());
        }
    }

    /**
     * Does nothing while no address is chosen. A porch typed before a pick stays only in the
     * field, and the row click copies it into a result that has no porch.
     */
    private void saveAddress() {
        if (mAddress != null) {
            mAddress.setPorch(mPorch.getText().toString());
            getProviderListener().onAddressChosen(mAddress, null);
        }
    }

    private void hideKeyboard() {
        View view = getView();

        if (mActivity != null && view != null) {
            // The keyboard is hidden using the window token of the fragment's root view.
            InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(mActivity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * The fields are read when the runnable runs, not when it is posted, so the query matches the
     * latest text. For example, "Main" and "12" give "Main 12", and an empty house field leaves a
     * trailing space.
     */
    private Runnable mLoadAddressRunnable = new Runnable() {
        @Override
        public void run() {
            getAddress(mStreet.getText().toString() + " " + mHouse.getText().toString());
        }
    };


    // Get address from core
    private void getAddress(final String query) {
        // Each call builds and performs a fresh request and keeps no reference to earlier ones.
        // With several requests in flight, the list shows whichever reply arrives last.
        GetAddressByQueryMethodRequest request = new GetAddressByQueryMethodRequest();
        request.setSession(ClientSettingsManager.instance().getUserSession());
        request.setQuery(query);

        GetAddressByQueryMethod getAddressMethod = new GetAddressByQueryMethod(request,
                new Method.ResultListener<GetAddressByQueryMethod, GetAddressByQueryMethodResponse>() {
                    @Override
                    public void onResult(GetAddressByQueryMethod method, GetAddressByQueryMethodResponse response, CoreException exception) {
                        // The view and listener are touched only while the fragment is attached
                        // and added, and only while its page is active.
                        if (mActivity != null && isAdded()) {
                            if (mActive) {
                                // A usable reply needs a response, a status and a result, with no
                                // exception. Every other case becomes error text built from the
                                // response and the exception.
                                if (response != null && response.status != null && response.result != null && exception == null) {
                                    // An answered search makes the error of an earlier one, and
                                    // its retry, out of date.
                                    dismissSnackbar();
                                    // The list is reset first. A status that is neither
                                    // GEO_NOT_FOUND nor OK therefore shows the list with zero rows
                                    // instead of the previous results.
                                    mAddresses = new ArrayList<>();

                                    // GEO_NOT_FOUND replaces the list with the not-found text. Any
                                    // other status shows the list.
                                    if (response.status.getResponseStatus() != ServerResponseSchema.Status.ResponseStatus.RESPONSE_STATUS_GEO_NOT_FOUND) {
                                        showContent(true);

                                        if (response.status.isOk()) {
                                            mAddresses = Arrays.asList(response.result.getAddresses());
                                        }
                                    } else {
                                        showContent(false);
                                    }

                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), response, exception);
                                    // The query is passed on so the retry repeats this exact
                                    // search, even if the fields have changed since.
                                    showSnackbar(errorText, query);
                                }
                            }
                        }
                    }
                });

        getAddressMethod.perform(T7Application.getInstance().getCore());
    }

    private void showContent(boolean show) {
        // Exactly one of the not-found text and the list is visible at a time.
        mNotFoundTextView.setVisibility(show ? View.GONE : View.VISIBLE);
        mAddressesRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // Show snack bar
    private void showSnackbar(String error, final String query) {
        // Any earlier error bar is dismissed first, so at most one is shown. LENGTH_INDEFINITE
        // keeps it up until an answered search, a new error or its action dismisses it.
        dismissSnackbar();

        if (mActivity != null && getView() != null) {
            mSnackbar = Snackbar.make(getView(), error, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAddress(query);
                }
            });
            mSnackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.application_main_color));
            mSnackbar.show();
        }
    }

    // Dismiss snack bar
    private void dismissSnackbar() {
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    private final class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_address_item, parent, false);

            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes the same list that getItemCount measured.
            Address address = mAddresses.get(position);

            if (address != null) {
                holder.mAddressTextView.setText(AddressHelper.getGeneralAddressStringFromSchema(address));

                // Both branches set the checkbox, so a recycled row never keeps a check from its
                // earlier binding.
                if (AddressHelper.equalsAddresses(address, mAddress)) {
                    holder.mSelectAddress.setChecked(true);
                } else {
                    holder.mSelectAddress.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mAddresses == null ? 0 : mAddresses.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mAddressTextView;
            public CheckBox mSelectAddress;

            public ViewHolder(View itemView) {
                super(itemView);

                mAddressTextView = itemView.findViewById(R.id.recycler_view_address);
                mSelectAddress = itemView.findViewById(R.id.recycler_view_address_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // mAddress now refers to the list element itself, so later porch edits
                        // through saveAddress change that result object.
                        mAddress = mAddresses.get(getAdapterPosition());
                        // A result without a porch takes the porch typed here.
                        if (mAddress.getPorch() == null || mAddress.getPorch().isEmpty()) {
                            mAddress.setPorch(mPorch.getText().toString());
                        }
                        // Set address and notify the adapter
                        getProviderListener().onAddressChosen(mAddress, null);
                        // Rewrites street and house from the picked result. Through the text
                        // watchers, this also schedules another search one second later.
                        initAddress();
                        // Hide keyboard
                        hideKeyboard();

                        // Rebinds every row so the check moves to the picked address.
                        AddressesAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }


    @Override
    public void onResumeFragment() {
        // Another page may have chosen an address while this one was paused, so the provider's
        // choice is read again and refilled into the fields.
        mActive = true;
        mAddress = getProviderListener().getAddressChosen();
        initAddress();
    }

    @Override
    public void onPauseFragment() {
        mActive = false;
    }

}
