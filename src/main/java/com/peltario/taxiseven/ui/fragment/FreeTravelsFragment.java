package com.peltario.taxiseven.ui.fragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.PromoFreeRide;

/**
 * The user's free rides, opened from the profile, above the promo code and its share action that
 * PromoPointsFragment binds. The rides carry no fields of their own, so their number is shown.
 */
public class FreeTravelsFragment extends PromoPointsFragment {
    /**
     * Stays null until setPromoFreeRide is called; null and an empty array both count as no rides.
     */
    private PromoFreeRide[] mPromoFreeRide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_travels, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView count = view.findViewById(R.id.fragment_free_travels_count);
        // Shows the count of rides, for example 3 rides formats the count string with 3. Otherwise
        // the no-rides text is shown.
        if (mPromoFreeRide != null && mPromoFreeRide.length > 0) {
            count.setText(getString(R.string.fragment_free_travels_count, mPromoFreeRide.length));
        } else {
            count.setText(R.string.fragment_free_travels_no_rides);
        }

        // The host swaps its home icon for a close icon while this screen is shown.
        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_close));
        }
    }

    /**
     * Call before the view is created; the rides come from the profile.
     */
    public void setPromoFreeRide(PromoFreeRide[] promoFreeRide) {
        mPromoFreeRide = promoFreeRide;
    }
}
