/*
 * Hosts the order time screen: a tab pager with a relative-time tab and an exact-time tab, both
 * implementing OrderDateTimeProvider. The caller sets the listener and calls
 * setCurrentOrderDateTime before the view is created, because onViewCreated builds the tabs and
 * pushes those values into each one straight away. When the done menu item is tapped, the tab on
 * screen is asked for its type and date, the listener gets them, and the navigation listener is
 * asked to pop this screen. The enum maps each relative type to its label and its minute offset.
 */
package com.peltario.taxiseven.ui.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.peltario.taxiseven.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderDateTimeFragment extends NavigableFragment {
    private ViewPager mPager;
    private OrderDateTimeViewPagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    /**
     * Receives the result of the done action; when it is null the callback is skipped.
     */
    private OrderDateTimeListener mOrderDateTimeListener;
    private OrderDateTimeType mOrderDateTimeType;
    private Date mOrderDateTime;
    private Integer mAvailableMinutes;

    public void setOrderDateTimeListener(OrderDateTimeListener orderDateTimeListener) {
        mOrderDateTimeListener = orderDateTimeListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the done item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.fragment_order_date_time_done) {
            if (mOrderDateTimeListener != null) {
                // getItem returns the same instances built in initPagerAdapter, so this reads the
                // tab on screen. Position 0, the relative tab, gives its selected type and a null
                // date; position 1 gives the exact type and the picked date.
                OrderDateTimeType currentOrderDateTimeType = mPagerAdapter.getItem(mPager.getCurrentItem()).orderDateTypeRequested();
                Date currentOrderDate = mPagerAdapter.getItem(mPager.getCurrentItem()).orderDateRequested();

                mOrderDateTimeListener.onOrderDateTimeUpdated(currentOrderDateTimeType, currentOrderDate);
            }

            // Popping does not depend on the result listener, so done leaves the screen whenever a
            // navigation listener is set.
            if (getNavigationListener() != null) {
                getNavigationListener().onNavigationPopRequested();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_order_date_time_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_date_time, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds new tab fragments each time the view is created and seeds them from the fields
        // set by setCurrentOrderDateTime.
        initPagerAdapter();

        mPager = view.findViewById(R.id.fragment_order_date_time_view_pager);
        mPager.setAdapter(mPagerAdapter);

        mTabLayout = view.findViewById(R.id.fragment_order_date_time_tab);
        mTabLayout.setupWithViewPager(mPager);

        if (getNavigationListener() != null) {
            // Replaces the home icon with a close icon while this screen is shown.
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }
    }

    /**
     * Only stores the values; they reach the tabs in initPagerAdapter, so a call after the view
     * exists does not change the tabs already built.
     */
    public void setCurrentOrderDateTime(OrderDateTimeType orderDateTimeType, Date orderDateTime, Integer availableMinutes) {
        mAvailableMinutes = availableMinutes;
        mOrderDateTime = orderDateTime;
        mOrderDateTimeType = orderDateTimeType;
    }

    private void initPagerAdapter() {
        mPagerAdapter = new OrderDateTimeViewPagerAdapter(getChildFragmentManager());
        // Insertion order fixes the tab order: the relative tab is position 0 and the exact tab
        // position 1.
        mPagerAdapter.addFragment(new OrderDateTimeSoonFragment(), getString(R.string.fragment_order_date_time_soon_tab_text));
        mPagerAdapter.addFragment(new OrderDateTimeExactFragment(), getString(R.string.fragment_order_date_time_exact_tab_text));

        // Every tab gets all three values; the exact tab keeps the date and ignores the type, the
        // relative tab keeps the type and ignores the date, and both keep the minutes.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            mPagerAdapter.getItem(i).orderDateSetRequested(mOrderDateTime);
            mPagerAdapter.getItem(i).orderDateTypeSet(mOrderDateTimeType);
            mPagerAdapter.getItem(i).availableMinutesSetRequested(mAvailableMinutes);
        }
    }

    /**
     * Serves a fixed list of provider fragments, with titles in a parallel list so getPageTitle
     * uses the same index.
     */
    private class OrderDateTimeViewPagerAdapter extends FragmentStatePagerAdapter {

        private List<OrderDateTimeProviderFragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        public OrderDateTimeViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Returns the stored instance instead of creating one, so repeated calls give the same tab
         * object.
         */
        @Override
        public OrderDateTimeProviderFragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        public void addFragment(OrderDateTimeProviderFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }
    }

    /**
     * Contract between this screen and its tabs: the set methods seed a tab before its view
     * exists, the requested methods read its selection when done is tapped.
     */
    public interface OrderDateTimeProvider {
        OrderDateTimeType orderDateTypeRequested();
        void orderDateTypeSet(OrderDateTimeType orderDateTimeType);
        void orderDateSetRequested(Date orderDate);
        Date orderDateRequested();
        void availableMinutesSetRequested(Integer minutes);

    }

    /**
     * Empty defaults for the two setters, so each tab overrides only the one it stores.
     */
    public abstract static class OrderDateTimeProviderFragment extends Fragment implements OrderDateTimeProvider {
        @Override
        public void orderDateTypeSet(OrderDateTimeType orderDateTimeType) {

        }

        @Override
        public void orderDateSetRequested(Date orderDate) {

        }
    }

    /**
     * The relative types come first, in rising minutes; the relative tab lists them in this
     * declaration order.
     */
    public enum OrderDateTimeType {
        ORDER_DATE_TIME_TYPE_ASAP,
        ORDER_DATE_TIME_TYPE_10_MINUTES,
        ORDER_DATE_TIME_TYPE_15_MINUTES,
        ORDER_DATE_TIME_TYPE_20_MINUTES,
        ORDER_DATE_TIME_TYPE_30_MINUTES,
        ORDER_DATE_TIME_TYPE_40_MINUTES,
        ORDER_DATE_TIME_TYPE_50_MINUTES,
        ORDER_DATE_TIME_TYPE_60_MINUTES,
        ORDER_DATE_TIME_TYPE_EXACT;

        /**
         * The exact type falls to the default and gets -1, which the relative tab checks before
         * calling getString.
         */
        public int nameResourceIdForType() {
            switch (this) {
                case ORDER_DATE_TIME_TYPE_ASAP:
                    return R.string.order_date_time_asap;
                case ORDER_DATE_TIME_TYPE_10_MINUTES:
                    return R.string.order_date_time_10_min;
                case ORDER_DATE_TIME_TYPE_15_MINUTES:
                    return R.string.order_date_time_15_min;
                case ORDER_DATE_TIME_TYPE_20_MINUTES:
                    return R.string.order_date_time_20_min;
                case ORDER_DATE_TIME_TYPE_30_MINUTES:
                    return R.string.order_date_time_30_min;
                case ORDER_DATE_TIME_TYPE_40_MINUTES:
                    return R.string.order_date_time_40_min;
                case ORDER_DATE_TIME_TYPE_50_MINUTES:
                    return R.string.order_date_time_50_min;
                case ORDER_DATE_TIME_TYPE_60_MINUTES:
                    return R.string.order_date_time_60_min;
                default:
                    return -1;
            }
        }

        /**
         * Minutes ahead of now for each relative type; ASAP and the exact type both give 0. The
         * relative tab compares these with the available minutes, e.g. 20 against 15 keeps the
         * 20-minute entry.
         */
        public int minutesForType() {
            switch (this) {
                case ORDER_DATE_TIME_TYPE_ASAP:
                    return 0;
                case ORDER_DATE_TIME_TYPE_10_MINUTES:
                    return 10;
                case ORDER_DATE_TIME_TYPE_15_MINUTES:
                    return 15;
                case ORDER_DATE_TIME_TYPE_20_MINUTES:
                    return 20;
                case ORDER_DATE_TIME_TYPE_30_MINUTES:
                    return 30;
                case ORDER_DATE_TIME_TYPE_40_MINUTES:
                    return 40;
                case ORDER_DATE_TIME_TYPE_50_MINUTES:
                    return 50;
                case ORDER_DATE_TIME_TYPE_60_MINUTES:
                    return 60;
                default:
                    return 0;
            }
        }
    }

    /**
     * date is null when the relative tab was on screen, since that tab returns no date.
     */
    public interface OrderDateTimeListener {
        void onOrderDateTimeUpdated(OrderDateTimeType type, Date date);
    }
}
