/*
 * Keeps a time picker dialog from showing a time earlier than the one given to setMin, by setting
 * any change below it back to that minimum.
 */
package com.peltario.taxiseven.ui.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A TimePickerDialog with a lowest time: a time turned below the minimum is set back to it.
 */
public class RangeTimePickerDialog extends TimePickerDialog {

    /**
     * Minus one means no minimum: no hour or minute from the picker is lower, so nothing is reset
     * until setMin is called.
     */
    private int mMinHour = -1;
    private int mMinMinute = -1;

    public RangeTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        super(context, callBack, hourOfDay, minute, is24HourView);
    }

    public void setMin(int hour, int minute) {
        mMinHour = hour;
        mMinMinute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (hourOfDay < mMinHour || (hourOfDay == mMinHour && minute < mMinMinute)) {
            updateTime(mMinHour, mMinMinute);
        }
    }
}
