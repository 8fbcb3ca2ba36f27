/*
 * Shows the relative order times as a single-choice list and reports the chosen one to the host
 * screen. The host pushes the preselected type and the available minutes before the view exists.
 * onViewCreated then builds the filtered list and marks the preselected entry. Tapping a row moves
 * the check mark, and orderDateTypeRequested reads the current selection from the adapter, falling
 * back to ASAP when nothing is selected; no date is returned.
 */
package com.peltario.taxiseven.ui.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.fragment.OrderDateTimeFragment.OrderDateTimeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDateTimeSoonFragment extends OrderDateTimeFragment.OrderDateTimeProviderFragment {
    private RecyclerView mOrderDateTimeTypeRecyclerView;
    /**
     * Initial selection from the host; it is read in setupAdapter, after which the adapter holds
     * the selection.
     */
    private OrderDateTimeType mSelectedDateType = OrderDateTimeType.ORDER_DATE_TIME_TYPE_ASAP;
    private DateTimeTypeAdapter mAdapter;
    /**
     * Lower bound for the listed offsets and the figure shown next to ASAP; null turns the filter
     * off.
     */
    private Integer mAvailableMinutes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter exists from onCreate on, so orderDateTypeRequested relies on onCreate having
        // run; setupAdapter refills this same adapter when the view is recreated.
        mAdapter = new DateTimeTypeAdapter();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_date_time_soon, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mOrderDateTimeTypeRecyclerView = view.findViewById(R.id.fragment_order_date_time_soon_recycler_view);
        mOrderDateTimeTypeRecyclerView.setHasFixedSize(true);
        mOrderDateTimeTypeRecyclerView.setItemAnimator(null);
        mOrderDateTimeTypeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        setupAdapter();
        mOrderDateTimeTypeRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public OrderDateTimeType orderDateTypeRequested() {
        return mAdapter.getSelectedType();
    }

    @Override
    public void orderDateTypeSet(OrderDateTimeType orderDateTimeType) {
        mSelectedDateType = orderDateTimeType;
    }

    @Override
    public void availableMinutesSetRequested(Integer availableMinutes) {
        mAvailableMinutes = availableMinutes;
    }

    @Override
    public Date orderDateRequested() {
        // This tab supplies no date; the host passes the null on to its listener.
        return null;
    }

    /**
     * Keeps ASAP, keeps the other relative types whose minutes reach mAvailableMinutes, and drops
     * the exact type. Example: 25 keeps ASAP, 30, 40, 50 and 60; null keeps every relative type.
     */
    private void setupAdapter() {
        List<OrderDateTimeType> typeList = new ArrayList<>();
        for (OrderDateTimeType type: OrderDateTimeType.values()) {
            if (mAvailableMinutes != null) {
                if (type.minutesForType() >= mAvailableMinutes || type == OrderDateTimeType.ORDER_DATE_TIME_TYPE_ASAP) {
                    // The exact type has 0 minutes, so with a value of 0 or less it would pass the
                    // first test; this check drops it.
                    if (type != OrderDateTimeType.ORDER_DATE_TIME_TYPE_EXACT) {
                        typeList.add(type);
                    }
                }
            } else if (type != OrderDateTimeType.ORDER_DATE_TIME_TYPE_EXACT) {
                typeList.add(type);
            }
        }

        mAdapter.setTypes(typeList);
        // indexOf gives -1 when the preselected type was filtered out or is the exact type,
        // leaving no row checked and making getSelectedType report ASAP.
        mAdapter.setSelectedType(mSelectedDateType);
    }

    private class DateTimeTypeAdapter extends RecyclerView.Adapter<DateTimeTypeAdapter.DateTimeTypeViewHolder> {
        private List<OrderDateTimeType> mOrderDateTimeTypes;
        /**
         * Index into mOrderDateTimeTypes, or -1 for no selection.
         */
        private int mSelectedPosition = -1;

        public DateTimeTypeAdapter() {
            mOrderDateTimeTypes = new ArrayList<>();
        }

        public void setTypes(List<OrderDateTimeType> types) {
            // Copies into the adapter's own list and sends no change notification; setupAdapter is
            // followed by setAdapter, which draws the new contents.
            mOrderDateTimeTypes.clear();
            mOrderDateTimeTypes.addAll(types);
        }

        public void setSelectedType(OrderDateTimeType type) {
            mSelectedPosition = mOrderDateTimeTypes.indexOf(type);
        }

        public OrderDateTimeType getSelectedType() {
            if (mSelectedPosition != -1) {
                return mOrderDateTimeTypes.get(mSelectedPosition);
            } else {
                return OrderDateTimeType.ORDER_DATE_TIME_TYPE_ASAP;
            }
        }

        @Override
        public int getItemCount() {
            return mOrderDateTimeTypes.size();
        }

        @Override
        public DateTimeTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_order_date_time_soon_item, parent, false);

            return new DateTimeTypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DateTimeTypeViewHolder holder, int position) {
            // Set both ways on every bind, because a reused holder may still show the check from
            // an earlier row.
            holder.mCheckImageView.setVisibility(position == mSelectedPosition? View.VISIBLE : View.INVISIBLE);

            String typeName = "";
            int nameResourceId = mOrderDateTimeTypes.get(position).nameResourceIdForType();
            if (nameResourceId != -1) {
                typeName = getString(nameResourceId);
                if (mOrderDateTimeTypes.get(position) == OrderDateTimeType.ORDER_DATE_TIME_TYPE_ASAP) {
                    // Appends the available minutes to the ASAP label, e.g. 25 gives the label,
                    // then " (25 ", the minutes_short_name string and ")". Nothing is added for
                    // null or 0.
                    if (mAvailableMinutes != null && mAvailableMinutes > 0) {
                        typeName += String.format(" (%d %s)", mAvailableMinutes, getString(R.string.minutes_short_name));
                    }
                }
            }
            holder.mTimeTextView.setText(typeName);

        }

        public class DateTimeTypeViewHolder extends RecyclerView.ViewHolder {

            private TextView mTimeTextView;
            private ImageView mCheckImageView;

            private DateTimeTypeViewHolder(View itemView) {
                super(itemView);

                mTimeTextView = itemView.findViewById(R.id.recycler_view_order_date_time_soon_item_type_name_text_view);
                mTimeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition is -1 while the adapter is updating, so the range
                        // check ignores taps that can't be tied to a row.
                        if (getAdapterPosition() >= 0 && getAdapterPosition() < mOrderDateTimeTypes.size()) {
                            mSelectedPosition = getAdapterPosition();
                            // Rebinds every row so the old check mark hides and the new one shows.
                            notifyDataSetChanged();
                        }
                    }
                });
                mCheckImageView = itemView.findViewById(R.id.recycler_view_order_date_time_soon_item_type_name_image_view);
            }
        }
    }
}
