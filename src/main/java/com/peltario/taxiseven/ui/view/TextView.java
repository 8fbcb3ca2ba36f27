package com.peltario.taxiseven.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's own TextView, used in layouts by its full name (history rows).
 */
public class TextView extends AppCompatTextView {

    /**
     * Inside this package the simple name TextView means this class, unless
     * android.widget.TextView is imported by name.
     */
    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
