/*
 * Shows the gender values except UNKNOWN as a checkable list, with the value stored in client
 * settings marked. The stored value is read once when the view is created into mGenderType. The
 * adapter draws rows from mGenderTypes and checks the one equal to mGenderType. A row tap writes
 * the chosen identifier back to ClientSettingsManager, redraws the list and asks the navigation
 * listener to pop this screen.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.GenderType;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.utils.TypeSexHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SexFragment extends NavigableFragment {

    private FragmentActivity mActivity;
    /**
     * A mutable copy of all enum values, so UNKNOWN can be removed from the displayed list; the
     * fixed-size list from Arrays.asList alone would throw on remove.
     */
    private List<GenderType> mGenderTypes = new ArrayList<>(Arrays.asList(GenderType.values()));
    /**
     * The value currently shown as checked. It starts from client settings and is replaced on each
     * row tap.
     */
    private GenderType mGenderType;
    private RecyclerView mSexRecyclerView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity. The reference is only used to set
        // the title and is cleared again in onDetach.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sex, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Removing an element that is already absent changes nothing, so if the view is created
        // again on the same instance the list stays as it was after the first removal.
        mGenderTypes.remove(GenderType.UNKNOWN);

        String userSex = ClientSettingsManager.instance().getUserSex();
        // An empty or null stored value is replaced by UNKNOWN's identifier before the lookup, so
        // fromIdentifier never receives the empty value.
        if (TextUtils.isEmpty(userSex)) userSex = GenderType.UNKNOWN.getIdentifier();
        mGenderType = GenderType.fromIdentifier(userSex);

        mSexRecyclerView = view.findViewById(R.id.fragment_sex_recycler);
        mSexRecyclerView.setHasFixedSize(true);
        mSexRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, the checkbox changes pushed through notifyDataSetChanged are
        // applied without change animations.
        mSexRecyclerView.setItemAnimator(null);
        mSexRecyclerView.setAdapter(new SexAdapter());

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_sex_title);
        }
    }

    private final class SexAdapter extends RecyclerView.Adapter<SexAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView mTypeName;
            public CheckBox mSelectedSex;

            public ViewHolder(View itemView) {
                super(itemView);

                mTypeName = itemView.findViewById(R.id.recycler_view_sex_item_name);
                mSelectedSex = itemView.findViewById(R.id.recycler_view_sex_item_selected);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a navigation listener the tap does nothing. Otherwise the choice
                        // goes to mGenderType, for the redraw, and to client settings, for later
                        // reads, and then the screen is popped.
                        if (getNavigationListener() != null) {
                            mGenderType = mGenderTypes.get(getAdapterPosition());
                            ClientSettingsManager.instance().setUserSex(mGenderType.getIdentifier());
                            notifyDataSetChanged();
                            getNavigationListener().onNavigationPopRequested();
                        }
                    }
                });
            }
        }

        @Override
        public SexAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_view_sex_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(SexAdapter.ViewHolder holder, int position) {
            GenderType genderType = mGenderTypes.get(position);
            if (genderType != null) {
                // Row labels come from TypeSexHelper's map, keyed by identifier. When the map has
                // no entry for a value, that row's text and checkbox are not touched.
                Integer res = TypeSexHelper.getSexTypeResources().get(genderType.getIdentifier());
                if (res != null) {
                    holder.mTypeName.setText(res);
                    // Only the row equal to mGenderType is checked. The other rows are explicitly
                    // unchecked because holders are reused across positions.
                    if (genderType.equals(mGenderType))
                        holder.mSelectedSex.setChecked(true);
                    else
                        holder.mSelectedSex.setChecked(false);
                }
            }
        }

        @Override
        public int getItemCount() {
            return (mGenderTypes == null) ? 0 : mGenderTypes.size();
        }
    }
}
