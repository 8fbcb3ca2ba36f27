/*
 * Displays a breakdown of the current order's taximeter charges (landing, time, distance and their
 * prices), plus the order total, in a dialog with a close button. onCreateDialog finds the text
 * views, fills them from OrderTracker's current order when one exists, and registers the fragment
 * as a tracker listener; onDestroyView unregisters it. Each later onOrderStateUpdated call
 * rewrites every field through updateUI, so the view fields must be assigned before the listener
 * is added.
 */
package com.peltario.taxiseven.ui.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.OrderTaximeterOutput;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.utils.TypeFaceRub;

public class TaximeterInfoDialog extends DialogFragment implements OrderTracker.OrderTrackerListener {

    private TextView mDistanceTextView;
    private TextView mTimeTextView;
    private TextView mTimePriceTextView;
    private TextView mDistancePriceTextView;
    private TextView mTotalTextView;
    private TextView mLandingTextView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_taximeter_info, null);
        // Close button listener
        view.findViewById(R.id.dialog_taximeter_info_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling closes the dialog through its cancel path, which also ends with the
                // dialog being dismissed.
                getDialog().cancel();
            }
        });
        // init text views
        mLandingTextView = view.findViewById(R.id.dialog_taximeter_info_landing_text_view);
        mTimeTextView = view.findViewById(R.id.dialog_taximeter_info_time_text_view);
        mTimePriceTextView = view.findViewById(R.id.dialog_taximeter_info_time_price_text_view);
        mDistanceTextView = view.findViewById(R.id.dialog_taximeter_info_distance_text_view);
        mDistancePriceTextView = view.findViewById(R.id.dialog_taximeter_info_distance_price_text_view);
        mTotalTextView = view.findViewById(R.id.dialog_taximeter_info_total_text_view);
        // Show the current order's values, if there is one
        if (OrderTracker.instance().getCurrentOrder() != null) {
            // The total is the order price converted with intValue(), the same conversion that
            // onOrderStateUpdated uses.
            updateUI(OrderTracker.instance().getCurrentOrder().getTaximeterInfo(),
                    OrderTracker.instance().getCurrentOrder().getPrice().intValue());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        // Setting transparent background, (remove fuckung white background).
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Registered only after the text views are bound, since a callback calls updateUI, which
        // writes to all of them.
        OrderTracker.instance().addOrderTrackerListener(this);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateDialog, so the tracker stops calling into a
        // fragment whose views are gone.
        OrderTracker.instance().removeOrderTrackerListener(this);
    }

    /**
     * Order Tracking updates
     */
    @Override
    public void onOrderStateUpdated(OrderOutput output) {
        // Expects both the taximeter info and the price to be present on every update.
        updateUI(output.getTaximeterInfo(), output.getPrice().intValue());
    }

    /**
     * Each money field is the amount, a space and the rub_price_hint string, passed through
     * TypeFaceRub.spanWithRoubleTypeface with the activity.
     */
    private void updateUI(OrderTaximeterOutput taximeterInfo, Integer price) {
        // Set taximeter new values
        mLandingTextView.setText(TypeFaceRub.spanWithRoubleTypeface(getActivity(),
                taximeterInfo.getPriceByLanding() + " " + getString(R.string.rub_price_hint)));

        // %d accepts only integral values, so the minutes and kilometres getters must return an
        // integer type or String.format throws; formatting uses the default locale.
        mTimeTextView.setText(String.format("%d %s", taximeterInfo.getTravelledTimeMinutes(),
                getString(R.string.minutes_short_name)));

        mTimePriceTextView.setText(TypeFaceRub.spanWithRoubleTypeface(getActivity(),
                taximeterInfo.getPriceByTime() + " " + getString(R.string.rub_price_hint)));

        mDistanceTextView.setText(String.format("%d %s", taximeterInfo.getTravelledDistanceKM(),
                getString(R.string.kilometers_short_name)));

        mDistancePriceTextView.setText(TypeFaceRub.spanWithRoubleTypeface(getActivity(),
                taximeterInfo.getPriceByDistance() + " " + getString(R.string.rub_price_hint)));

        mTotalTextView.setText(TypeFaceRub.spanWithRoubleTypeface(getActivity(),
                price + " " + getString(R.string.rub_price_hint)));
    }
}
