/*
 * Shows the user's promo code from ClientSettingsManager and lets the user share a message
 * containing it through the system share chooser.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;

public class PromoPointsFragment extends NavigableFragment {
    private FragmentActivity mActivity;
    private TextView mPromoCode, mSocialShare;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo_points, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPromoCode = view.findViewById(R.id.fragment_free_travels_promocode);
        // Filled once when the view is created; it shows whatever code the last profile reply
        // stored.
        mPromoCode.setText(ClientSettingsManager.instance().getUserPromoCode());
        mSocialShare = view.findViewById(R.id.fragment_free_travels_social_share);
        mSocialShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped while detached, as the chooser is started from the host activity.
                if (null != mActivity) {
                    // A plain-text ACTION_SEND intent wrapped in a chooser; the message is a
                    // format string filled with the promo code, read again at click time.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.fragment_promo_points_text_message, ClientSettingsManager.instance().getUserPromoCode()));
                    mActivity.startActivity(Intent.createChooser(sharingIntent, getString(R.string.fragment_promo_points_share)));
                }
            }
        });

        if(null != mActivity) {
            mActivity.setTitle(R.string.fragment_promo_points_title);
        }
    }
}
