/*
 * Builds an address selection screen as a ViewPager of eight tabbed child fragments, each given
 * this fragment as its address provider, so a choice in any tab updates the shared current address
 * and comment. The caller supplies the starting address, comment and result listener through
 * setters. The options menu either opens a clarification screen that edits the comment or, once an
 * address exists, hands address and comment to the listener and pops this screen. Page changes
 * pause the tab being left and resume the tab being entered when they implement
 * ExtendedLifecycleFragmentInterface.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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
import android.view.inputmethod.InputMethodManager;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.GeoType;
import com.peltario.taxiseven.core.schemas.Address;

import java.util.ArrayList;
import java.util.List;

public class DetailedAddressFragment extends NavigableFragment implements DetailedAddressProviderFragment.DetailedAddressProviderListener
{
	private ViewPagerAdapter mAdapter;
	private TabLayout mTabLayout;
	private ViewPager mViewPager;
	private FragmentActivity mActivity;
	private DetailedAddressFragmentListener mListener;
	private String mCurrentAddressComment = "";
	private Address mCurrentAddress;
	/**
	 * Icons are matched to tabs by position, so their order must follow the order tabs are added
	 * in setupViewPager; adding a ninth tab without a ninth icon would overflow this array in
	 * onViewCreated.
	 */
	private Integer[] mIcons = new Integer[]{
		R.drawable.address_enter,
		R.drawable.address_recent,
		R.drawable.address_favorities,
		R.drawable.address_near,
		R.drawable.address_metro,
		R.drawable.address_stations,
		R.drawable.address_airports,
		R.drawable.address_map,
	};
	/**
	 * -1 marks that no page has been selected through the listener yet, so the first selection has
	 * no previous tab to pause.
	 */
	private int mCurrentPosition = -1;

	public interface DetailedAddressFragmentListener
	{
		void onAddressSelected(final Address address, final String comment);
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// The host must be a FragmentActivity, otherwise this cast throws ClassCastException.
		mActivity = (FragmentActivity) context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the title and keyboard code below skip their work once the fragment is
		// detached.
		mActivity = null;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_detailed_address_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if(item.getItemId() == R.id.fragment_detailed_address_clarification)
		{
			if(getNavigationListener() != null)
			{
				final DetailedAddressClarificationFragment fragment = new DetailedAddressClarificationFragment();
				// The clarification screen starts from the current comment and writes its result
				// back through the callback, so a later done press sends the edited text.
				fragment.setComment(mCurrentAddressComment);
				fragment.setListener(new DetailedAddressClarificationFragment.CommentListener()
				{
					@Override
					public void onComment(final String comment)
					{
						mCurrentAddressComment = comment;
					}
				});
				getNavigationListener().onNavigationPushRequested(fragment);
			}
			// The click is consumed even when no navigation listener is present and nothing
			// happens.
			return true;
		}
		else if(item.getItemId() == R.id.fragment_detailed_address_done)
		{
			// With no address chosen, done does nothing and the screen stays open.
			if(mCurrentAddress != null && getNavigationListener() != null)
			{
				if(mListener != null)
					mListener.onAddressSelected(mCurrentAddress, mCurrentAddressComment);
				// Popping comes after notifying, so the listener receives the values while this
				// fragment is still attached.
				getNavigationListener().onNavigationPopRequested();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_detailed_address, container, false);
	}

	@Override
	public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mTabLayout = view.findViewById(R.id.fragment_detailed_address_tabs);
		mViewPager = view.findViewById(R.id.fragment_detailed_address_viewpager);
		// The adapter must be set before setupWithViewPager, which creates one tab per adapter
		// page using getPageTitle.
		setupViewPager();
		mTabLayout.setupWithViewPager(mViewPager);
		// Icons can only be assigned after the tabs exist; getTabAt returns a tab for every index
		// below getTabCount.
		for(int indexIcon = 0; indexIcon < mTabLayout.getTabCount(); indexIcon += 1)
			mTabLayout.getTabAt(indexIcon).setIcon(mIcons[indexIcon]);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected(final int position)
			{
				if(mCurrentPosition != -1)
				{
					// getItem returns the stored instance from the adapter list rather than a new
					// fragment, so pause and resume reach the same object the user saw.
					final Fragment currentFragment = mAdapter.getItem(mCurrentPosition);
					if(currentFragment instanceof ExtendedLifecycleFragmentInterface)
					{
						final ExtendedLifecycleFragmentInterface extendedFragment = (ExtendedLifecycleFragmentInterface) currentFragment;
						extendedFragment.onPauseFragment();
					}
				}
				final Fragment fragment = mAdapter.getItem(position);
				if(fragment instanceof ExtendedLifecycleFragmentInterface)
				{
					final ExtendedLifecycleFragmentInterface extendedFragment = (ExtendedLifecycleFragmentInterface) fragment;
					extendedFragment.onResumeFragment();
				}
				mCurrentPosition = position;
			}

			@Override
			public void onPageScrollStateChanged(final int state)
			{

			}
		});
		if(mActivity != null)
			mActivity.setTitle(R.string.fragment_detailed_address_title);
		if(getNavigationListener() != null)
			getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
	}

	@Override
	public void onDestroyView()
	{
		// Called before super so getView still returns the view whose window token the keyboard is
		// hidden from.
		hideKeyboard();
		super.onDestroyView();
	}

	public void setAddress(final Address address)
	{
		mCurrentAddress = address;
	}

	public void setComment(final String comment)
	{
		// Null is stored as an empty string, so mCurrentAddressComment is never null when passed
		// on.
		mCurrentAddressComment = comment == null ? "" : comment;
	}

	public void setListener(final DetailedAddressFragmentListener listener)
	{
		mListener = listener;
	}

	private void setupViewPager()
	{
		// The adapter and its child fragments are built once and reused when the view is
		// recreated, keeping the same tab instances and their provider links; only the new
		// ViewPager is rebound.
		if(mAdapter == null)
		{
			mAdapter = new ViewPagerAdapter(getChildFragmentManager());
			addToAdapter(mAdapter, getDetailedAddressEnterFragment(), getString(R.string.fragment_detailed_address_enter));
			addToAdapter(mAdapter, getDetailedAddressRecentFragment(), getString(R.string.fragment_detailed_address_recent));
			addToAdapter(mAdapter, getDetailedAddressFavoriteFragment(), getString(R.string.fragment_detailed_address_favorite));
			addToAdapter(mAdapter, getDetailedAddressBesideFragment(), getString(R.string.fragment_detailed_address_beside));
			addToAdapter(mAdapter, getDetailedAddressMetroFragment(), getString(R.string.fragment_detailed_address_metro));
			addToAdapter(mAdapter, getDetailedAddressStationsFragment(), getString(R.string.fragment_detailed_address_stations));
			addToAdapter(mAdapter, getDetailedAddressAirportFragment(), getString(R.string.fragment_detailed_address_airport));
			addToAdapter(mAdapter, getDetailedAddressMapFragment(), getString(R.string.fragment_detailed_address_on_map));
		}
		mViewPager.setAdapter(mAdapter);
	}

	@Override
	public void onAddressChosen(final Address address, final String comment)
	{
		mCurrentAddress = address;
		// A null comment keeps the existing comment rather than clearing it.
		if(comment != null)
			mCurrentAddressComment = comment;
	}

	@Override
	public Address getAddressChosen()
	{
		return mCurrentAddress;
	}

	private void addToAdapter(final ViewPagerAdapter adapter, final DetailedAddressProviderFragment fragment, final String title)
	{
		// Linking each tab to this fragment lets it report a choice through onAddressChosen and
		// read the current one through getAddressChosen.
		fragment.setAddressProvider(this);
		adapter.addFragment(fragment, title);
	}

	private DetailedAddressEnterFragment getDetailedAddressEnterFragment()
	{
		return new DetailedAddressEnterFragment();
	}

	/**
	 * Recent, beside, metro, stations and airport tabs share one fragment class and differ only in
	 * the GeoType passed to setTypePlace.
	 */
	private DetailedAddressPlacesFragment getDetailedAddressRecentFragment()
	{
		final DetailedAddressPlacesFragment fragment = new DetailedAddressPlacesFragment();
		fragment.setTypePlace(GeoType.RECENT);
		return fragment;
	}

	private DetailedAddressFavoriteFragment getDetailedAddressFavoriteFragment()
	{
		return new DetailedAddressFavoriteFragment();
	}

	private DetailedAddressPlacesFragment getDetailedAddressBesideFragment()
	{
		final DetailedAddressPlacesFragment fragment = new DetailedAddressPlacesFragment();
		fragment.setTypePlace(GeoType.PLACE);
		return fragment;
	}

	private DetailedAddressPlacesFragment getDetailedAddressMetroFragment()
	{
		final DetailedAddressPlacesFragment fragment = new DetailedAddressPlacesFragment();
		fragment.setTypePlace(GeoType.METRO);
		return fragment;
	}

	private DetailedAddressPlacesFragment getDetailedAddressStationsFragment()
	{
		final DetailedAddressPlacesFragment fragment = new DetailedAddressPlacesFragment();
		fragment.setTypePlace(GeoType.STATION);
		return fragment;
	}

	private DetailedAddressPlacesFragment getDetailedAddressAirportFragment()
	{
		final DetailedAddressPlacesFragment fragment = new DetailedAddressPlacesFragment();
		fragment.setTypePlace(GeoType.AIRPORT);
		return fragment;
	}

	private DetailedAddressMapFragment getDetailedAddressMapFragment()
	{
		final DetailedAddressMapFragment fragment = new DetailedAddressMapFragment();
		// The map tab is put in its DetailedAddress mode before being added.
		fragment.setTypeFragment(DetailedAddressMapFragment.DetailedAddressMap.DetailedAddress);
		return fragment;
	}

	private void hideKeyboard()
	{
		final View view = getView();
		if(mActivity != null && view != null)
		{
			final InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 requests no special hide behaviour.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Keeps two parallel lists that addFragment always grows together, so a position indexes both
	 * a page and its title.
	 */
	private final class ViewPagerAdapter extends FragmentStatePagerAdapter
	{
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<String> mFragmentTitleList = new ArrayList<>();

		public ViewPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(final int position)
		{
			// Throws IndexOutOfBoundsException for a position outside the list; the pager only
			// asks for positions below getCount.
			return mFragmentList.get(position);
		}

		@Override
		public int getCount()
		{
			return mFragmentList.size();
		}

		public void addFragment(final Fragment fragment, final String title)
		{
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public CharSequence getPageTitle(final int position)
		{
			return mFragmentTitleList.get(position);
		}
	}
}
