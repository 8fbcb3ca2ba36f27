/*
 * Loads all tariffs from the server each time the screen resumes and lists them with one marked as
 * selected. A tap either stores the tapped tariff as the default in TariffsManager or passes it to
 * a SettingTariffListener, depending on the mode from setTariffType, and then pops the screen.
 * getAllTariffs drives the loading state: it shows the progress bar and cancels any request still
 * performing. Its result callback replaces mTariffs, saves successful results to TariffsManager,
 * and toggles the list, the not-found text and a retry snackbar. Swipe refresh and the snackbar's
 * repeat action both reload without hiding the current list.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.methods.GetAllTariffsMethod;
import com.peltario.taxiseven.core.schemas.Tariff;
import com.peltario.taxiseven.core.schemas.requests.GetAllTariffsMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAllTariffsMethodResponse;
import com.peltario.taxiseven.ui.managers.TariffsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TariffsFragment extends NavigableFragment {

    private FragmentActivity mActivity;
    private TariffsAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private List<Tariff> mTariffs;
    private SwipeRefreshLayout mRefreshLayout;
    private Snackbar mSnackbar;
    /**
     * The tariff to mark in detail-order mode. Settings mode marks TariffsManager's default
     * instead.
     */
    private Tariff mTariff;

    private TariffType mTariffType;
    /**
     * The request in flight, kept so that a new load can cancel it first.
     */
    private GetAllTariffsMethod mGetAllTariffsMethod;

    private SettingTariffListener mListener;

    private ProgressBar mProgressBar;
    private TextView mNotFoundTextView;

    public enum TariffType {
        TariffSettings, TariffDetailOrder
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity. The result callback and
        // showSnackbar treat a null reference as detached.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tariffs, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_tariffs_loading_progressbar);
        mRecyclerView = view.findViewById(R.id.fragment_tariffs_recycler_view);
        mNotFoundTextView = view.findViewById(R.id.fragment_tariffs_not_found);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);

        mAdapter = new TariffsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mRefreshLayout = view.findViewById(R.id.fragment_tariffs_refresh_layout);
        mRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.activity_main_action_bar_color));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh keeps the current list visible while it reloads.
                getAllTariffs(false);
            }
        });

        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_tariffs_title);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The snackbar is shown with indefinite length, so it is dismissed here together with the
        // view.
        dismissSnackbar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter is only set in onViewCreated, so this runs once the views exist. Each resume
        // starts a new load with the list hidden.
        if (mAdapter != null)
            getAllTariffs(true);
    }

    private final class TariffsAdapter extends RecyclerView.Adapter<TariffsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mNameTariff;
            public CheckBox mSelectedTariff;

            public ViewHolder(View itemView) {
                super(itemView);

                mNameTariff = itemView.findViewById(R.id.recycler_view_tariff_name);
                mSelectedTariff = itemView.findViewById(R.id.recycler_view_tariff_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a stale position after the list was replaced by a reload,
                        // and against no position while the reload waits for the next layout.
                        if ((getAdapterPosition() != RecyclerView.NO_POSITION) && (mTariffs.size() > getAdapterPosition())
                                && (getNavigationListener() != null)) {

                            if ((mTariffType != null) && (mTariffType.equals(TariffType.TariffSettings))) {
                                TariffsManager.instance().setDefaultTariff(mTariffs.get(getAdapterPosition()));
                            } else if ((mTariffType != null) && (mListener != null)
                                    && (mTariffType.equals(TariffType.TariffDetailOrder))) {
                                mListener.onSaveTariff(mTariffs.get(getAdapterPosition()));
                            }

                            getNavigationListener().onNavigationPopRequested();
                        }
                    }
                });
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_tariff_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            final Tariff tariff = mTariffs.get(position);
            if (tariff != null) {
                holder.mNameTariff.setText(tariff.getName());
                // Reset first because holders are reused; at most one of the conditions below
                // checks it again.
                holder.mSelectedTariff.setChecked(false);
                if ((mTariffType != null) && (mTariffType.equals(TariffType.TariffSettings))) {
                    // Settings mode compares against TariffsManager's default tariff. Any other
                    // mode, including a null mode, compares against mTariff.
                    if (tariff.getId().equals(TariffsManager.instance().getDefaultTariff().getId())) {
                        holder.mSelectedTariff.setChecked(true);
                    }
                } else if ((mTariff != null) && (tariff.getId().equals(mTariff.getId()))) {
                    holder.mSelectedTariff.setChecked(true);
                }
            }

        }

        @Override
        public int getItemCount() {
            return (mTariffs == null) ? 0 : mTariffs.size();
        }
    }

    public void setListener(SettingTariffListener listener) {
        mListener = listener;
    }

    public void setTariff(Tariff tariff) {
        mTariff = tariff;
    }

    public void setTariffType(TariffType tariffType) {
        mTariffType = tariffType;
    }

    /**
     * With hideContent true (on resume), the list is hidden and refresh is disabled while the
     * progress bar shows. With false (swipe or retry), the list stays visible and the swipe
     * spinner is stopped at once, leaving the progress bar as the only loading indicator.
     */
    private void getAllTariffs(boolean hideContent) {

        mProgressBar.setVisibility(View.VISIBLE);

        if (hideContent) {
            showContent(false);
        } else {
            mRefreshLayout.setRefreshing(false);
        }

        dismissSnackbar();

        GetAllTariffsMethodRequest request = new GetAllTariffsMethodRequest();
        // Only one request is kept. One that is still performing is cancelled before the field is
        // replaced by the new request.
        if ((mGetAllTariffsMethod != null) && (mGetAllTariffsMethod.isPerforming())) {
            mGetAllTariffsMethod.cancel();
        }
        mGetAllTariffsMethod = new GetAllTariffsMethod(request, new Method.ResultListener<GetAllTariffsMethod, GetAllTariffsMethodResponse>() {
            @Override
            public void onResult(GetAllTariffsMethod method, GetAllTariffsMethodResponse result, CoreException exception) {
                // Results that arrive after the fragment is detached or removed are dropped,
                // because the views and getString below need an attached fragment.
                if ((mActivity != null) && isAdded()) {

                    mProgressBar.setVisibility(View.GONE);

                    // Starting from an empty list means any failure leaves zero rows. That hides
                    // the list and disables refresh below, so the snackbar's repeat action is the
                    // way to retry.
                    mTariffs = new ArrayList<>();
                    // A missing body, missing tariffs or an exception all count as failure. The
                    // exception's message is preferred over the generic invalid-data text.
                    if ((result == null) || (result.result == null) || (result.result.getTariffs() == null) || (exception != null)) {
                        showSnackbar((exception != null) ? exception.getLocalizedMessage() : getString(R.string.invalid_data));
                    } else {
                        // A status that is not ok shows the server's error message followed by a
                        // space and the no-load text, and the list stays empty.
                        if (result.status.isOk()) {
                            mTariffs = new ArrayList<>(Arrays.asList(result.result.getTariffs()));
                            TariffsManager.instance().setTariffs(mTariffs);
                            // The not-found text is only updated on a successful response. An
                            // empty successful list shows it.
                            showNotFound(mTariffs.size() <= 0);
                        } else {
                            showSnackbar(result.status.getErrorMessage() + " " + getString(R.string.fragment_tariffs_no_load));
                        }
                    }
                    mRefreshLayout.setRefreshing(false);
                    // The list is visible only when at least one tariff loaded. For example, 3
                    // tariffs show the list, while 0 tariffs hide it and disable swipe refresh.
                    showContent(!(mTariffs.size() <= 0));
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mGetAllTariffsMethod.perform(T7Application.getInstance().getCore());
    }

    private void showContent(boolean isVisible) {
        mRecyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // Swipe refresh is only available while the list is visible.
        mRefreshLayout.setEnabled(isVisible);
    }

    private void showNotFound(boolean isVisible) {
        mNotFoundTextView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void showSnackbar(String message) {
        dismissSnackbar();
        if ((mActivity != null) && (getView() != null)) {
            // The snackbar stays until it is dismissed. Its repeat action reloads without hiding
            // the list.
            mSnackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.repeat, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAllTariffs(false);
                }
            });
            mSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.application_main_color));
            mSnackbar.show();
        }
    }

    private void dismissSnackbar() {
        // Does nothing before the first snackbar has been made.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }
    }

    /**
     * Receives the tapped tariff in detail-order mode.
     */
    public interface SettingTariffListener {
        public void onSaveTariff(Tariff tariff);
    }
}
