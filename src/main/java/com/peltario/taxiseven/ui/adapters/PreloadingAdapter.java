/*
 * Wraps another RecyclerView adapter and, when a positive maximum count is set, reports one extra
 * trailing position while the wrapped adapter holds fewer items than that maximum. Positions below
 * the wrapped count, and their view types, ids and bindings, pass straight through, so indices
 * match the wrapped adapter one to one. Lifecycle callbacks are forwarded only for holders that
 * are not the private preloader holder class. Data observers are registered on both adapters, so
 * change events raised by the wrapped adapter reach the RecyclerView directly. Changing the
 * maximum triggers a full refresh because it can add or remove the trailing row.
 */
package com.peltario.taxiseven.ui.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltario.taxiseven.R;

import java.util.List;

/**
 * Адаптер-обёртка для пагинации.
 *
 * Пока в обёрнутом адаптере элементов меньше, чем mMaximumItemsCount, в конце списка
 * добавляется один элемент-прелоадер (PRELOADER_VIEW_TYPE). Остальные позиции и
 * события передаются обёрнутому адаптеру.
 */
public class PreloadingAdapter<VH extends RecyclerView.ViewHolder, A extends RecyclerView.Adapter<VH>>
        extends RecyclerView.Adapter<VH> {

    /**
     * Any view type the wrapped adapter returns that equals this value would also be inflated as
     * the preloader in onCreateViewHolder.
     */
    public static int PRELOADER_VIEW_TYPE = Integer.MIN_VALUE;

    private final A mWrappedAdapter;
    /**
     * Zero or negative disables the preloader; the field defaults to zero, so nothing is appended
     * until setMaximumItemsCount is called with a positive value.
     */
    private int mMaximumItemsCount;

    public PreloadingAdapter(A wrappedAdapter) {
        if (wrappedAdapter == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }

        mWrappedAdapter = wrappedAdapter;
    }

    public A getWrappedAdapter() {
        return mWrappedAdapter;
    }

    public int getMaximumItemsCount() {
        return mMaximumItemsCount;
    }

    public void setMaximumItemsCount(int maximumItemsCount) {
        mMaximumItemsCount = maximumItemsCount;
        // Needed because the item count and the view type of the last position both depend on this
        // value.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == PRELOADER_VIEW_TYPE) {
            View root = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.recycler_view_generic_preloader, parent, false);
            // The cast is unchecked under erasure; this holder is kept away from the wrapped
            // adapter because the bind calls skip the preloader position and the lifecycle
            // overrides below filter it out with instanceof.
            return (VH)new ViewHolder(root);
        } else {
            return mWrappedAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (shouldProxyPosition(position)) {
            mWrappedAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        if (shouldProxyPosition(position)) {
            mWrappedAdapter.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        int wrappedAdapterItemsCount = mWrappedAdapter.getItemCount();
        // Example: a maximum of 20 with 15 wrapped items gives 16, with position 15 as the
        // preloader; 20 wrapped items give 20 and no preloader.
        if (mMaximumItemsCount > 0 && wrappedAdapterItemsCount < mMaximumItemsCount) {
            return wrappedAdapterItemsCount + 1;
        } else {
            return wrappedAdapterItemsCount;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (shouldProxyPosition(position)) {
            return mWrappedAdapter.getItemViewType(position);
        } else {
            return PRELOADER_VIEW_TYPE;
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
        mWrappedAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public long getItemId(int position) {
        if (shouldProxyPosition(position)) {
            return mWrappedAdapter.getItemId(position);
        } else {
            // The base implementation returns RecyclerView.NO_ID for the preloader row.
            return super.getItemId(position);
        }
    }

    @Override
    public void onViewRecycled(VH holder) {
        if (!(holder instanceof ViewHolder)) {
            mWrappedAdapter.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(VH holder) {
        if (!(holder instanceof ViewHolder)) {
            return mWrappedAdapter.onFailedToRecycleView(holder);
        } else {
            return super.onFailedToRecycleView(holder);
        }
    }

    @Override
    public void onViewAttachedToWindow(VH holder) {
        if (!(holder instanceof ViewHolder)) {
            mWrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(VH holder) {
        if (!(holder instanceof ViewHolder)) {
            mWrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Registering on both lets the wrapped adapter's notify calls reach the RecyclerView;
        // because the preloader sits after every wrapped item, wrapped positions are the same in
        // both adapters.
        super.registerAdapterDataObserver(observer);
        mWrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        mWrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        mWrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    private boolean shouldProxyPosition(int position) {
        // True for every position when no positive maximum is set; otherwise true only for indices
        // below the wrapped count, so position 15 with 15 wrapped items is the preloader.
        return mMaximumItemsCount <= 0 || position < mWrappedAdapter.getItemCount();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
