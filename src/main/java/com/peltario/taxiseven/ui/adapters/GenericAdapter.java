package com.peltario.taxiseven.ui.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This adapter mainly helps to free from boilerplate code while creating adapter delegates.
 * Usually the custom adapter extends from this one and passes it's {@link ViewHolder}
 * to the parent as generic param.
 * @param <T> Type of the items in the dataset.
 * @param <VH> Implementation of the viewholder with which it can populate data from T.
 */
public class GenericAdapter<T,
        VH extends GenericAdapter.ViewHolder<T>>
        extends RecyclerView.Adapter<VH> {

    /**
     * Always a private copy of what callers pass, never their collection, so later changes to
     * theirs do not reach the adapter unnoticed.
     */
    private ArrayList<T> mDataset;
    private ViewHolderCreator<VH> mHolderCreator;

    public GenericAdapter() {
        this(null, null);
    }

    public GenericAdapter(ViewHolderCreator<VH> creator) {
        this(null, creator);
    }

    public GenericAdapter(Collection<T> collection) {
        this(collection, null);
    }

    /**
     * Constructor
     * @param dataset initial dataset, can be null or empty if you want to set dataset later.
     * @param holderCreator interface, that responsible for actual ViewHolder creation.
     *                      Pass implementation of {@link ViewHolderCreator} or use one of the other
     *                      constructors.
     */
    public GenericAdapter(Collection<T> dataset,
                          ViewHolderCreator<VH> holderCreator) {
        // create mutable list to be able modify it in the future
        this.mDataset = dataset == null ?
                new ArrayList<>() : new ArrayList<T>(dataset);
        this.mHolderCreator = holderCreator;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {

        // With no creator this returns null, which RecyclerView does not accept; a subclass
        // without a creator must override this method.
        return mHolderCreator != null ?
                mHolderCreator.onCreateViewHolder(parent, viewType) : null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

        updateViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {

        return mDataset.size();
    }

    /**
     * @param position it's position of the item in overall list
     *                 it acts the same way as {@link java.util.List#get(int)}
     * @return an item from mDataset at specified index
     */
    public T getDataItem(int position) {

        return mDataset.get(position);
    }

    /**
     * Update your ViewHolder here.
     */
    protected void updateViewHolder(VH holder, int position) {

        // Position must be within 0..getItemCount()-1, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        holder.update(mDataset.get(position));
    }

    /**
     * Call this to set new mDataset.
     * Old one will be completely replaced or cleared.
     * Adapter will call {@link #notifyDataSetChanged()} inside.
     * @param collection New dataset or null if you want clear old one.
     */
    public void setData(Collection<T> collection) {

        // Copies the collection; a null argument clears the list instead of failing.
        mDataset = collection == null ? new ArrayList<>() : new ArrayList<>(collection);
        notifyDataSetChanged();
    }

    /**
     * @return New list with the same items. It's mutable and considered to be safe to modify.
     */
    public Collection<T> getData() {
        // Returns a copy, so changing it never changes what the adapter shows.
        return new ArrayList<>(mDataset);
    }

    /**
     * Call it if you want to update one item on specified position.
     * Call it on UI thread to prevent any issues with threading.
     * @param item is a new T item.
     * It will be replaced by currently existing at specified position.
     * @param position the index of the old item.
     */
    public void setDataItem(T item, int position) {

        // Only replaces an existing item; position equal to the size throws rather than appending.
        mDataset.set(position, item);
        notifyItemChanged(position);
    }

    /**
     * Call this if you want to add new data set to the end of current data set.
     * @param collection list you wanna add
     */
    public void appendData(Collection<T> collection) {

        // A null collection is ignored; an empty one adds nothing and reports a zero-length
        // insert.
        if (collection == null) {

            return; // Do nothing
        }

        // Read before addAll so the inserted range starts at the old end, e.g. 5 items plus 3
        // gives inserted range 5..7.
        int oldSize = mDataset.size();
        int newSize = collection.size();

        mDataset.addAll(collection); // append new data to the end of old one

        notifyItemRangeInserted(oldSize, newSize);
    }

    public interface ViewHolderCreator<VH> {
        /**
         * Called by the adapter when a new holder is needed.
         * @param parent view group you wanna inflate your view to
         * @param viewType which holder you wanna create depending on.
         *                 Similar to {@link RecyclerView.Adapter#getItemViewType(int)}
         * @return new instance or possible reused one.
         */
        VH onCreateViewHolder(ViewGroup parent, int viewType);
    }

    /**
     * Subclasses bind one T item per holder through update.
     */
    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Update your viewhoder's items with specified data model.
         * @param data is an item at position you expected.
         *             You need to pass implementation of the type you use
         *             as type argument for class.
         */
        protected abstract void update(T data);
    }
}
