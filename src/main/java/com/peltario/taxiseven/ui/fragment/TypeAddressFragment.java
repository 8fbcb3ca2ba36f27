/*
 * Shows one row for every favorite-address type, ticks the checkbox on the row equal to the type
 * given through setType, and hands a tapped type to the listener given through setListener before
 * asking navigation to pop the fragment. Each row takes its label and image from a map in
 * TypeAddressesHelper keyed by the enum constant's name. The host activity is held from onAttach
 * to onDetach so the title can be set once the view exists.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.UserFavoriteAddressType;
import com.peltario.taxiseven.utils.TypeAddressesHelper;

import java.util.Arrays;
import java.util.List;

public class TypeAddressFragment extends NavigableFragment {

	private FragmentActivity mActivity;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;

	private UserFavoriteAddressType mType;
	private TypeAddressSelectionListener mListener;
	
	/**
	 * Rows follow enum declaration order, so position n always shows values()[n]; the list from
	 * Arrays.asList has a fixed size.
	 */
	private List<UserFavoriteAddressType> mTypes = Arrays.asList(UserFavoriteAddressType.values());
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the host context is not a FragmentActivity.
		mActivity = (FragmentActivity) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_type_addresses, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = view.findViewById(R.id.fragment_favorite_addresses_type_recycler_view);
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(getContext());
		mRecyclerView.setLayoutManager(mLayoutManager);

		// With no item animator, the full rebind after a tap swaps checkbox states at once instead
		// of animating every row.
		mRecyclerView.setItemAnimator(null);

		TypeAddressesAdapter adapter = new TypeAddressesAdapter();
		mRecyclerView.setAdapter(adapter);

		if (getNavigationListener() != null) {
			getNavigationListener().onHomeIconChangeRequested(ContextCompat.
					getDrawable(getContext(), R.drawable.ic_back));
		}

		// The title is set only while attached, since mActivity is cleared in onDetach.
		if (mActivity != null) {
			mActivity.setTitle(R.string.fragment_type_address_title);
		}
	}

	/**
	 * Compared by identity with each row's type when binding; null leaves every row unchecked.
	 */
	public void setType(UserFavoriteAddressType type){
		mType = type;
	}

	public void setListener(TypeAddressSelectionListener listener){
		mListener = listener;
	}

	public interface TypeAddressSelectionListener {
		void onTypeAddressSelected(UserFavoriteAddressType type);
	}

	private final class TypeAddressesAdapter extends RecyclerView.Adapter<TypeAddressesAdapter.ViewHolder>{

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.recycler_view_type_addresses_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			UserFavoriteAddressType addressType = mTypes.get(position);
			if(addressType != null){
				// Index 0 of the array is the name's string resource and index 1 the image's
				// drawable resource.
				Integer [] typeResources = TypeAddressesHelper.
						getTypeAddressesResources().get(addressType.name());
				if(typeResources != null){
					holder.mTypeName.setText(typeResources[0]);
					holder.mTypeImage.setImageResource(typeResources[1]);
					// Both branches are needed because holders are recycled, so a checked state
					// left from another row would otherwise stay.
					if(mType == addressType) {
						holder.mSelectType.setChecked(true);
					}
					else {
						holder.mSelectType.setChecked(false);
					}
				}
			}
		}

		@Override
		public int getItemCount() {
			return mTypes == null ? 0 : mTypes.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public ImageView mTypeImage;
			public TextView mTypeName;
			public CheckBox mSelectType;

			public ViewHolder(View itemView) {
				super(itemView);

				mTypeImage = itemView.findViewById(R.id.recycler_view_type_addresses_image);
				mTypeName = itemView.findViewById(R.id.recycler_view_type_addresses_name);
				mSelectType = itemView.findViewById(R.id.recycler_view_type_addresses_selected);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With either listener missing, a tap does nothing: no callback, no rebind
						// and no pop.
						if(mListener == null || getNavigationListener() == null){
							return;
						}
						// The tap does not change mType, so the rebind moves the check only if the
						// listener's handler calls setType.
						mListener.onTypeAddressSelected(mTypes.get(getAdapterPosition()));
						notifyDataSetChanged();
						// The pop comes after the callback, so the listener already has the type
						// when the fragment leaves.
						getNavigationListener().onNavigationPopRequested();
					}
				});
			}
		}
	}
}
