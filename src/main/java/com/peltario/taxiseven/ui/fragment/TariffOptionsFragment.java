/*
 * Lets the user tick tariff options and, when the done menu item is tapped, sends the ticked
 * option ids to one of two places: TariffsManager as defaults, or a SettingTariffOptionsListener.
 * The mode set through setTariffOptions decides which, and the screen is popped afterwards. The
 * caller has to supply the options, the id list and the mode through the setters before the view
 * is created. onViewCreated decides only once whether to show the list or the not-found text. Row
 * taps toggle ids in mOptionIds and redraw, and nothing is delivered until done is tapped.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.Option;
import com.peltario.taxiseven.ui.managers.TariffsManager;
import com.peltario.taxiseven.utils.TypeFaceRub;

import java.util.List;

public class TariffOptionsFragment extends NavigableFragment {

    private FragmentActivity mActivity;
    private OptionsAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * The options shown, in display order. The list is taken from setOptions as given.
     */
    private List<Option> mOptions;

    /**
     * The ids of ticked options. This is the very list passed to setOptionIds, so each toggle
     * changes the caller's list in place, and the same list is what the done action delivers.
     */
    private List<Integer> mOptionIds;

    /**
     * Decides where the done action sends the ids. When it is null, done only pops the screen.
     */
    private TariffOptions mTariffOptions;

    private SettingTariffOptionsListener mListener;

    private TextView mNotFoundTextView;

    public enum TariffOptions {
        TariffOptionsSettings, TariffOptionsDetailOrder
    }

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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is required for onCreateOptionsMenu to be called, and that call adds the done item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tariff_options, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.fragment_tariff_options_recycler_view);
        mNotFoundTextView = view.findViewById(R.id.fragment_tariff_options_not_found);

        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);

        // Checked once per view creation. With a null or empty options list the adapter is never
        // attached and the not-found text shows instead, so options set after this point are not
        // displayed.
        if ((mOptions != null) && (mOptions.size() > 0)) {
            mAdapter = new OptionsAdapter();
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mRecyclerView.setVisibility(View.GONE);
            mNotFoundTextView.setVisibility(View.VISIBLE);
        }

        if (getNavigationListener() != null) {
            // Swaps the home icon for a close icon while this screen is shown.
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_tariff_options_title);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than done falls through to the default handling.
        if (item.getItemId() != R.id.fragment_tariff_options_done) {
            return super.onOptionsItemSelected(item);
        } else {
            // Settings mode stores the ids as default tariff options. Detail-order mode hands them
            // to the listener, and that branch is skipped when no listener was set.
            if ((mTariffOptions != null) && mTariffOptions.equals(TariffOptions.TariffOptionsSettings)) {
                TariffsManager.instance().setDefaultTariffOptions(mOptionIds);
            } else if ((mTariffOptions != null) && (mListener != null) && mTariffOptions.equals(TariffOptions.TariffOptionsDetailOrder)) {
                mListener.onSaveTariffOptions(mOptionIds);
            }
            if (getNavigationListener() != null) {
                getNavigationListener().onNavigationPopRequested();
            }
            // The done item is reported as consumed even when no mode or listener matched.
            return true;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_tariff_options_menu, menu);
    }

    private final class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mNameOption;
            public CheckBox mCheckOption;

            public ViewHolder(View itemView) {
                super(itemView);

                mNameOption = itemView.findViewById(R.id.recycler_view_option_name);
                mCheckOption = itemView.findViewById(R.id.recycler_view_option_check);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            Option option = mOptions.get(getAdapterPosition());
                            if (option != null) {
                                if (option.getId() != null) {
                                    Integer optionId = option.getId();
                                    // A second tap on the same row removes the id that the first
                                    // tap added. Passing the Integer object makes Java select
                                    // List.remove(Object), so the id value is removed rather than
                                    // the element at that index. Options with a null id are
                                    // ignored.
                                    if (mOptionIds.contains(optionId)) {
                                        mOptionIds.remove(option.getId());
                                    } else {
                                        mOptionIds.add(option.getId());
                                    }
                                }
                            }
                            // A full redraw, so the tapped row's checkbox reflects the new
                            // contents of mOptionIds.
                            notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public OptionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_option_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(OptionsAdapter.ViewHolder holder, int position) {

            final Option option = mOptions.get(position);
            if (option != null) {
                // The label is built as name, " - ", price, a space and the rouble hint string.
                // For example, an option named Baggage priced 50 gives "Baggage - 50 " plus the
                // hint, which is then passed through TypeFaceRub.spanWithRoubleTypeface.
                String optionWithPrice = option.getName() + " - " + option.getPrice();
                holder.mNameOption.setText(TypeFaceRub.spanWithRoubleTypeface(getContext(), optionWithPrice + " " + getString(R.string.rub_price_hint)));
                // The checked state comes only from mOptionIds and is set in both directions
                // because holders are reused.
                if (mOptionIds.contains(option.getId())) {
                    holder.mCheckOption.setChecked(true);
                } else {
                    holder.mCheckOption.setChecked(false);
                }
            }

        }

        @Override
        public int getItemCount() {
            return (mOptions == null) ? 0 : mOptions.size();
        }
    }

    /**
     * Must be called before the view is created, because onViewCreated decides on empty versus
     * list only once.
     */
    public void setOptions(List<Option> options) {
        mOptions = options;
    }

    public void setListener(SettingTariffOptionsListener listener) {
        mListener = listener;
    }

    public void setTariffOptions(TariffOptions tariffOptions) {
        mTariffOptions = tariffOptions;
    }

    /**
     * The given list is toggled in place by row taps and is the one delivered on done.
     */
    public void setOptionIds(List<Integer> optionIds) {
        mOptionIds = optionIds;
    }

    /**
     * Receives the ticked ids in detail-order mode when done is tapped.
     */
    public interface SettingTariffOptionsListener {
        public void onSaveTariffOptions(List<Integer> optionIds);
    }
}
