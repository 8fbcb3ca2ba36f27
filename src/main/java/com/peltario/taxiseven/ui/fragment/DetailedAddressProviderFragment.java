package com.peltario.taxiseven.ui.fragment;

import com.peltario.taxiseven.core.schemas.Address;

/**
 * Base for pages that supply an address to a shared listener; the listener is set through
 * setAddressProvider before the page is used.
 */
public abstract class DetailedAddressProviderFragment extends NavigableFragment
{
	private DetailedAddressProviderListener mListener;

    void setAddressProvider(final DetailedAddressProviderListener listener)
    {
        this.mListener = listener;
    }

    protected DetailedAddressProviderListener getProviderListener()
    {
        return this.mListener;
    }

    public interface DetailedAddressProviderListener
    {
		Address getAddressChosen();

		/**
		 * The favourites page passes the favourite's commentary as comment; the other pages pass
		 * null. A null comment keeps the current comment.
		 */
		void onAddressChosen(final Address address, final String comment);
	}
}
