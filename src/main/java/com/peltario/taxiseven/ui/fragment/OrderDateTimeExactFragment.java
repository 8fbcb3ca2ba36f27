/*
 * Lets the user pick an exact order date and time and hands it back to the host screen through the
 * provider callbacks. The host calls availableMinutesSetRequested and orderDateSetRequested before
 * the view exists. onViewCreated then fills a missing date with the earliest order time and
 * snapshots the date in mOldCurrentOrderDate. The date and time pickers both edit
 * mCurrentOrderDate and use that snapshot as a floor, and updateTimeUI redraws the two labels
 * after each accepted change. orderDateRequested returns whatever mCurrentOrderDate holds when the
 * host asks.
 */
package com.peltario.taxiseven.ui.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.view.RangeTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OrderDateTimeExactFragment extends OrderDateTimeFragment.OrderDateTimeProviderFragment {
    private TextView mExactDateTextView;
    private TextView mExactTimeTextView;
    /**
     * The selection the host reads back; it stays null until orderDateSetRequested or
     * onViewCreated sets it.
     */
    private Date mCurrentOrderDate;
    /**
     * Snapshot of mCurrentOrderDate taken in onViewCreated; it is the lower bound for time choices
     * on its own day, and later picks don't move it.
     */
    private Date mOldCurrentOrderDate;
    /**
     * Minimum lead time in minutes pushed by the host; null is handled by earliestOrderTime the
     * same way as any value of 10 or less.
     */
    private Integer mAvailableMinutes;

    public OrderDateTimeExactFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_date_time_exact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mExactDateTextView = view.findViewById(R.id.fragment_order_date_time_exact_date_text_view);
        mExactTimeTextView = view.findViewById(R.id.fragment_order_date_time_exact_time_text_view);
        View exactDateContainer = view.findViewById(R.id.fragment_order_date_time_exact_date_container);
        View exactTimeContainer = view.findViewById(R.id.fragment_order_date_time_exact_time_container);

        exactDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the day chosen so far; old is final so the listener below
                // can compare against the snapshot.
                Calendar current = Calendar.getInstance();
                current.setTime(mCurrentOrderDate);

                final Calendar old = Calendar.getInstance();
                old.setTime(mOldCurrentOrderDate);

                // The lower bound is midnight of the day of the earliest order time. With a value
                // of 90 at 23:00, or none at 23:55, the earliest selectable date becomes tomorrow.
                Calendar min = earliestOrderTime();
                min.set(Calendar.HOUR_OF_DAY, min.getMinimum(Calendar.HOUR_OF_DAY));
                min.set(Calendar.MINUTE, min.getMinimum(Calendar.MINUTE));
                min.set(Calendar.SECOND, min.getMinimum(Calendar.SECOND));
                min.set(Calendar.MILLISECOND, min.getMinimum(Calendar.MILLISECOND));

                DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(mCurrentOrderDate);
                        // Only year, month and day change here, so the hour and minute chosen
                        // earlier carry over to the new day.
                        calendar.set(year, month, dayOfMonth);

                        // Going back to the snapshot's day resets the hour and minute to the
                        // snapshot's, so a time carried over from a later day can't land before
                        // the floor. Example: snapshot 14:30 on the 5th, current 09:00 on the 7th,
                        // picking the 5th gives 14:30 on the 5th.
                        if ((old.get(Calendar.YEAR) == calendar.get(Calendar.YEAR))
                                && (old.get(Calendar.MONTH) == calendar.get(Calendar.MONTH))
                                && (old.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH))) {

                            calendar.set(Calendar.HOUR_OF_DAY, old.get(Calendar.HOUR_OF_DAY));
                            calendar.set(Calendar.MINUTE, old.get(Calendar.MINUTE));
                        }

                        mCurrentOrderDate = calendar.getTime();
                        updateTimeUI();
                    }
                }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));

                // setMinDate takes epoch milliseconds; because min was moved back to midnight, the
                // earliest allowed day can itself be chosen.
                dialog.getDatePicker().setMinDate(min.getTimeInMillis());
                dialog.show();
            }
        });
        exactTimeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        // A date supplied through orderDateSetRequested is kept. Otherwise the default is the
        // earliest order time.
        if (mCurrentOrderDate == null) {
            mCurrentOrderDate = earliestOrderTime().getTime();
        }

        // The snapshot is retaken each time the view is created, so recreating the view moves the
        // floor to the date chosen so far.
        mOldCurrentOrderDate = mCurrentOrderDate;
        updateTimeUI();
    }

    /**
     * Now plus mAvailableMinutes, with a floor of 10 minutes. For example, null or 5 gives now+10,
     * and 25 gives now+25.
     */
    private Calendar earliestOrderTime() {
        Calendar calendar = Calendar.getInstance();
        if ((mAvailableMinutes != null) && (mAvailableMinutes > 10)) {
            calendar.add(Calendar.MINUTE, mAvailableMinutes);
        } else {
            calendar.add(Calendar.MINUTE, 10);
        }
        return calendar;
    }

    /**
     * Builds the picker from the fields on every call, which lets the warning dialog below reopen
     * it with the same state after a rejected time.
     */
    private void showTimePicker() {
        Calendar current = Calendar.getInstance();
        current.setTime(mCurrentOrderDate);

        final Calendar old = Calendar.getInstance();
        old.setTime(mOldCurrentOrderDate);

        RangeTimePickerDialog dialog = new RangeTimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(mCurrentOrderDate);
                // Only hour and minute change; the chosen day stays as it is.
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);

                // Compares full timestamps, so on any day after the snapshot every time passes,
                // while on the snapshot day earlier times are refused. Example: snapshot 14:30
                // today, picking 14:00 today shows the warning, leaves mCurrentOrderDate unchanged
                // and reopens the picker on OK.
                if (old.getTimeInMillis() > calendar.getTimeInMillis()) {
                    AlertDialogFragment.showPositive(getFragmentManager(),
                            getString(R.string.warning)
                            , getString(R.string.fragment_order_date_time_exact_time_cant_set_time_text)
                            , getString(R.string.ok_button))
                            .setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                                @Override
                                public void onPositiveButtonClick(AlertDialogFragment alertFragment) {
                                    showTimePicker();
                                }
                            });
                } else {
                    mCurrentOrderDate = calendar.getTime();
                    updateTimeUI();
                }

            }
        }, current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), true);

        // The picker's minimum is set only when the chosen day is the snapshot day; on later days
        // every hour and minute is offered.
        if ((old.get(Calendar.YEAR) == current.get(Calendar.YEAR))
                && (old.get(Calendar.MONTH) == current.get(Calendar.MONTH))
                && (old.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH))) {
            dialog.setMin(old.get(Calendar.HOUR_OF_DAY), old.get(Calendar.MINUTE));
        }

        dialog.show();
    }

    /**
     * Redraws both labels from mCurrentOrderDate; it needs the text views found in onViewCreated,
     * so it is only called from there or after.
     */
    private void updateTimeUI() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        mExactDateTextView.setText(dateFormat.format(mCurrentOrderDate));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        mExactTimeTextView.setText(timeFormat.format(mCurrentOrderDate));
    }

    @Override
    public Date orderDateRequested() {
        return mCurrentOrderDate;
    }

    @Override
    public void orderDateSetRequested(Date orderDate) {
        // Stores the date as given; the snapshot and labels take it up only at the next
        // onViewCreated.
        mCurrentOrderDate = orderDate;
    }

    @Override
    public OrderDateTimeFragment.OrderDateTimeType orderDateTypeRequested() {
        // Reports the exact type whatever date is held.
        return OrderDateTimeFragment.OrderDateTimeType.ORDER_DATE_TIME_TYPE_EXACT;
    }

    @Override
    public void availableMinutesSetRequested(Integer availableMinutes) {
        mAvailableMinutes = availableMinutes;
    }
}
