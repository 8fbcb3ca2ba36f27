package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.PricingType;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.TypePricingHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Screen for picking the pricing type from every PricingType. A tap stores the choice in
 * ClientSettingsManager, or hands it to the listener when one is set, and pops back.
 */
public class PricingTypeFragment extends NavigableFragment {

    private FragmentActivity mActivity;
    /**
     * Built from values() in declaration order, so row positions match enum order.
     */
    private List<PricingType> mPricingTypes = Arrays.asList(PricingType.values());
    /**
     * Null until set or read from settings. While it is null no row is checked.
     */
    private PricingType mPricingType;
    private PricingTypeListener mListener;
    private RecyclerView mPricingTypeRecyclerView;

    public interface PricingTypeListener {
        void onPricingTypeSelected(PricingType pricingType);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pricing_type, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a type from the caller the stored one is checked; an unset or unknown stored
        // value checks no row.
        if (mPricingType == null) {
            // fromIdentifier maps the stored identifier back to a PricingType.
            mPricingType = PricingType.fromIdentifier(ClientSettingsManager.instance().getPricingType());
        }

        mPricingTypeRecyclerView = view.findViewById(R.id.fragment_pricing_type_recycler);
        // The list is fixed for the life of the screen, so the row count never changes.
        mPricingTypeRecyclerView.setHasFixedSize(true);
        mPricingTypeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mPricingTypeRecyclerView.setItemAnimator(null);
        mPricingTypeRecyclerView.setAdapter(new PricingTypeAdapter());

        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_settings_pricing_type_caption);
        }
    }

    /**
     * Call before the view is created; the stored type is used otherwise.
     */
    public void setPricingType(PricingType pricingType) {
        mPricingType = pricingType;
    }

    /**
     * With a listener the choice is only handed over, so the stored default stays as it is.
     */
    public void setListener(PricingTypeListener listener) {
        mListener = listener;
    }

    private final class PricingTypeAdapter extends RecyclerView.Adapter<PricingTypeAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mTypeName;
            public CheckBox mSelectedType;

            public ViewHolder(View itemView) {
                super(itemView);

                mTypeName = itemView.findViewById(R.id.recycler_view_pricing_type_item_name);
                mSelectedType = itemView.findViewById(R.id.recycler_view_pricing_type_item_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A position outside the list (NO_POSITION during a layout pass) is
                        // ignored, as is a tap without a navigation listener.
                        if (getNavigationListener() != null && getAdapterPosition() >= 0
                                && getAdapterPosition() < mPricingTypes.size()) {
                            // The position indexes mPricingTypes, which is in enum declaration
                            // order.
                            mPricingType = mPricingTypes.get(getAdapterPosition());
                            if (mListener != null) {
                                mListener.onPricingTypeSelected(mPricingType);
                            } else {
                                // The identifier is stored, not the enum, and read back through
                                // fromIdentifier.
                                ClientSettingsManager.instance().setPricingType(mPricingType.getIdentifier());
                            }
                            // Rebinds the rows so the check moves to the tapped type.
                            notifyDataSetChanged();
                            // Pops in both cases, whether the choice was handed over or stored.
                            getNavigationListener().onNavigationPopRequested();
                        }
                    }
                });
            }
        }

        @Override
        public PricingTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_pricing_type_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(PricingTypeAdapter.ViewHolder holder, int position) {
            PricingType pricingType = mPricingTypes.get(position);
            // Only types with an entry in the resource map get a name set.
            Integer res = TypePricingHelper.getPricingTypeResources().get(pricingType.getIdentifier());
            if (res != null) {
                holder.mTypeName.setText(res);
            }
            // Compared by identity, so at most one row is checked.
            holder.mSelectedType.setChecked(pricingType == mPricingType);
        }

        @Override
        public int getItemCount() {
            return (mPricingTypes == null) ? 0 : mPricingTypes.size();
        }
    }
}
