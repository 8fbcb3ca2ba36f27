/*
 * Lists places of one GeoType near the device and lets the user pick one as the detailed address.
 * On resume, onResumeFragment reads the current choice from the provider listener. getPlaces then
 * waits for a location, sends it with the type in a GetAddressByTypeMethod request, and fills
 * mAddresses for the adapter. A reply is applied only while the fragment is attached and active,
 * so one that arrives after onPauseFragment is dropped. A failed reply leaves an empty list and
 * shows a snackbar whose action repeats the request, and tapping a row checks it and hands that
 * address to the provider listener.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvelia.core.Method;
import com.dalvelia.core.T7Application;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.enumerations.GeoType;
import com.peltario.taxiseven.core.methods.GetAddressByTypeMethod;
import com.peltario.taxiseven.core.schemas.Address;
import com.peltario.taxiseven.core.schemas.Point;
import com.peltario.taxiseven.core.schemas.requests.GetAddressByTypeMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetAddressByTypeMethodResponse;
import com.peltario.taxiseven.services.TaxiServices;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.AddressHelper;
import com.peltario.taxiseven.utils.ErrorTextConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailedAddressPlacesFragment extends DetailedAddressProviderFragment implements ExtendedLifecycleFragmentInterface
{
	/**
	 * Set in onAttach and cleared in onDetach; a non-null value is one of the checks that a late
	 * server reply may still touch the views.
	 */
	private FragmentActivity mActivity;

	private ProgressBar mProgressBar;
	private TextView mNotFoundTextView;

	private LinearLayoutManager mLayoutManager;
	private RecyclerView mAddressesRecyclerView;
	private AddressesAdapter mAdapter;

	/**
	 * True between onResumeFragment and onPauseFragment; replies that arrive while it is false are
	 * ignored.
	 */
	private boolean mActive = false;

	/**
	 * Null until the first reply. After that it is an empty list on failure, or the fixed-size
	 * list that wraps the response array.
	 */
	private List<Address> mAddresses;

	private Snackbar mSnackbar;

	/**
	 * Address to show as checked; read from the provider listener on resume and replaced by each
	 * tap.
	 */
	private Address mSelectedAddress; //selected

	/**
	 * Read when the location arrives, not when getPlaces starts, so setTypePlace must be called
	 * before that point.
	 */
	private GeoType mTypePlace;

	public DetailedAddressPlacesFragment()
	{
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host context is not a FragmentActivity.
		this.mActivity = (FragmentActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.mActivity = null;
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_detailed_address_stations, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.mProgressBar = view.findViewById(R.id.fragment_detailed_addresses_progress_bar);
		this.mNotFoundTextView = view.findViewById(R.id.fragment_detailed_addresses_not_found);
		this.mAddressesRecyclerView = view.findViewById(R.id.fragment_detailed_addresses_recycler_view);

		// The RecyclerView's own size does not depend on its contents, so adapter changes need not
		// re-measure it.
		this.mAddressesRecyclerView.setHasFixedSize(true);

		this.mLayoutManager = new LinearLayoutManager(getActivity());
		this.mAddressesRecyclerView.setLayoutManager(this.mLayoutManager);

		this.mAddressesRecyclerView.setItemAnimator(null);

		this.mAdapter = new AddressesAdapter();
		this.mAddressesRecyclerView.setAdapter(mAdapter);
	}

	public void setTypePlace(GeoType typePlace)
	{
		this.mTypePlace = typePlace;
	}

	/**
	 * Hides any old error, shows the progress bar and asks TaxiServices for a location. The
	 * request is sent only from the location callback, so if no location is available the bar is
	 * just hidden and no snackbar appears.
	 */
	private void getPlaces()
	{
		this.dismissSnackbar();

		mProgressBar.setVisibility(View.VISIBLE);
		TaxiServices services = T7ClientApplication.getInstance().getServices();
		services.requestLocationUpdate(new TaxiServices.TaxiServicesLocationListener()
		{
			@Override
			public void onLocationUpdate(Location location)
			{
				final GetAddressByTypeMethodRequest request = new GetAddressByTypeMethodRequest();
				request.setSession(ClientSettingsManager.instance().getUserSession());
				Point point = new Point();

				// With no fix the point keeps its coordinates unset and the request is still sent.
				if (location != null)
				{
					point.setLatitude(location.getLatitude());
					point.setLongitude(location.getLongitude());
				}

				request.setPoint(point);
				request.setType(mTypePlace);

				new GetAddressByTypeMethod(request, new Method.ResultListener<GetAddressByTypeMethod, GetAddressByTypeMethodResponse>()
				{
					@Override
					public void onResult(GetAddressByTypeMethod method, GetAddressByTypeMethodResponse result, CoreException exception)
					{
						// The reply may arrive after the user left the page or the fragment was
						// detached; all three checks keep it from touching stale views.
						if (DetailedAddressPlacesFragment.this.mActivity != null && DetailedAddressPlacesFragment.this.isAdded() && DetailedAddressPlacesFragment.this.mActive)
						{
							mProgressBar.setVisibility(View.INVISIBLE);
							boolean isComplete = false;

							// Reset first so that any failure below leaves an empty list rather
							// than the previous results.
							mAddresses = new ArrayList<>();

							// Success needs an OK status, a non-null address array and no
							// exception; anything else counts as failure, even when some parts are
							// present.
							if (result != null && result.status != null && result.result != null && exception == null && result.result.getAddresses() != null && result.status.isOk())
							{
								isComplete = true;

								mAddresses = Arrays.asList(result.result.getAddresses());
							}

							// An empty list, whether from a failure or from a successful reply
							// with no places, shows the not-found text instead of the list.
							showContent(mAddresses.size() > 0);
							// A new list may hold the selection at another index, so the checked
							// row is fixed again from the first match.
							mAdapter.mPosition = ListView.INVALID_POSITION;
							mAdapter.notifyDataSetChanged();

							if (!isComplete)
							{
								final String errorText = ErrorTextConstructor.constructErrorTextFromResponse(getContext(), result, exception);
								showSnackbar(errorText);
							}
						}
					}
				}).perform(T7Application.getInstance().getCore());
			}

			@Override
			public void onLocationUnavailable()
			{
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		// The snackbar is indefinite and attached to this view, so it is dismissed before the view
		// goes away.
		this.dismissSnackbar();
		super.onDestroyView();
	}

	private void showContent(final Boolean show)
	{
		this.mNotFoundTextView.setVisibility(show ? View.GONE : View.VISIBLE);
		this.mAddressesRecyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps at most one snackbar by dismissing the previous one first. It stays until dismissed,
	 * its repeat action runs getPlaces again, and nothing is shown without an attached activity
	 * and a view.
	 */
	private void showSnackbar(final String message)
	{
		this.dismissSnackbar();

		if (this.mActivity != null && this.getView() != null)
		{
			mSnackbar = Snackbar.make(this.getView(), message, Snackbar.LENGTH_INDEFINITE);
			mSnackbar.setAction(R.string.repeat, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					getPlaces();
				}
			});
			mSnackbar.setActionTextColor(ContextCompat.getColor(this.getContext(), R.color.application_main_color));
			mSnackbar.show();
		}
	}

	private void dismissSnackbar()
	{
		if (this.mSnackbar != null)
			this.mSnackbar.dismiss();
	}

	@Override
	public void onResumeFragment()
	{
		// Set before fetching so that the reply to this request passes the active check.
		this.mActive = true;

		if (this.isAdded())
		{
			this.mSelectedAddress = this.getProviderListener().getAddressChosen();
			getPlaces();
		}
	}

	@Override
	public void onPauseFragment()
	{
		this.mActive = false;
	}

	/**
	 * mPosition holds the index of the checked row and breaks ties when several rows equal the
	 * selected address, so only one of them is checked.
	 */
	private final class AddressesAdapter extends RecyclerView.Adapter<AddressesAdapter.ViewHolder>
	{
		private Integer mPosition = ListView.INVALID_POSITION;

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView mAddressName;
			public TextView mAddress;
			public CheckBox mSelectAddress;

			public ViewHolder(View itemView) {
				super(itemView);

				this.mAddressName = itemView.findViewById(R.id.recycler_view_detailed_address_name);
				this.mAddress = itemView.findViewById(R.id.recycler_view_detailed_address);
				this.mSelectAddress = itemView.findViewById(R.id.recycler_view_detailed_address_selected);

				itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// getAdapterPosition returns NO_POSITION (-1) while the list is refreshed
						// and not yet laid out again; such a tap is ignored.
						if (ViewHolder.this.getAdapterPosition() == RecyclerView.NO_POSITION)
							return;
						// Example: tapping row 3 sets mPosition to 3 and mSelectedAddress to that
						// entry. The full rebind then checks row 3 and unchecks every other row,
						// including other rows equal to it.
						mPosition = ViewHolder.this.getAdapterPosition();
						mSelectedAddress = mAddresses.get(mPosition);
						notifyDataSetChanged();
						// A place carries no comment of its own, so null is passed.
						getProviderListener().onAddressChosen(mSelectedAddress, null);
					}
				});
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_detailed_address_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			final Address address = mAddresses.get(position);

			if (address != null)
			{
				holder.mAddressName.setText(AddressHelper.getGeneralAddressStringHousePorchFromSchema(address));
				holder.mAddress.setText(AddressHelper.getStreetHousePorchOrGeneralNameFromSchema(address));

				// Example: after a refresh, rows 2 and 5 both equal the selection. Whichever is
				// bound first claims mPosition and is checked, and the other is then bound
				// unchecked.
				if (AddressHelper.equalsAddresses(address, DetailedAddressPlacesFragment.this.mSelectedAddress))
				{
					if (mPosition == ListView.INVALID_POSITION || mPosition == position)
					{
						holder.mSelectAddress.setChecked(true);
						mPosition = position;
					}
					else
					{
						holder.mSelectAddress.setChecked(false);
					}
				}
				else
				{
					holder.mSelectAddress.setChecked(false);
				}
			}
		}

		@Override
		public int getItemCount()
		{
			// Zero before the first reply, while mAddresses is still null.
			return mAddresses == null ? 0 : mAddresses.size();
		}
	}
}
