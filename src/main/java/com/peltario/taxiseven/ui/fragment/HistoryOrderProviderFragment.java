package com.peltario.taxiseven.ui.fragment;

import com.peltario.taxiseven.core.schemas.OrderOutput;

/**
 * Base for screens that hand a past order back to a shared listener; the listener is set through
 * setHistoryOrderProvider before the screen is used.
 */
public abstract class HistoryOrderProviderFragment extends NavigableFragment
{
	/**
	 * Null until setHistoryOrderProvider is called; subclasses check for null before using it.
	 */
	private HistoryOrderProviderListener mListener;

    /**
     * Package-private, so only classes in this package can set the listener.
     */
    void setHistoryOrderProvider(final HistoryOrderProviderListener listener)
    {
        this.mListener = listener;
    }

    protected HistoryOrderProviderListener getProviderListener()
    {
        return this.mListener;
    }

    public interface HistoryOrderProviderListener
    {
		/**
		 * Called with each order the screen loads, possibly more than once for the same order.
		 */
		void onHistoryOrderChosen(final OrderOutput order);
	}
}
