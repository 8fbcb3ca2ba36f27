/*
 * Maps the numbers 1 to 9 to bundled number images, either as loaded drawables in plain or white
 * style or as resource ids of white marker images. Numbers outside 1 to 9 get no image: null from
 * the drawable lookup and -1 from the id lookup.
 */
package com.peltario.taxiseven.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;

import com.peltario.taxiseven.R;

public abstract class AssetsHelper {

    /**
     * white picks the _white variant, loaded through ContextCompat.getDrawable with the given
     * context.
     */
    public static Drawable getNumberDrawable(int number, boolean white, Context context){
        switch (number){
            case 1: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_1_white) : ContextCompat.getDrawable(context, R.drawable.ic_1);
            }
            case 2: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_2_white) : ContextCompat.getDrawable(context, R.drawable.ic_2);
            }
            case 3: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_3_white) : ContextCompat.getDrawable(context, R.drawable.ic_3);
            }
            case 4: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_4_white) : ContextCompat.getDrawable(context, R.drawable.ic_4);
            }
            case 5: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_5_white) : ContextCompat.getDrawable(context, R.drawable.ic_5);
            }
            case 6: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_6_white) : ContextCompat.getDrawable(context, R.drawable.ic_6);
            }
            case 7: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_7_white) : ContextCompat.getDrawable(context, R.drawable.ic_7);
            }
            case 8: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_8_white) : ContextCompat.getDrawable(context, R.drawable.ic_8);
            }
            case 9: {
                return white ?
                        ContextCompat.getDrawable(context, R.drawable.ic_9_white) : ContextCompat.getDrawable(context, R.drawable.ic_9);
            }
        }
        // Reached for 0, negatives and anything above 9, since every case returns.
        return null;
    }

    /**
     * Returns an id only, leaving loading to the caller; -1 is not a valid resource id and has to
     * be checked before use.
     */
    public static int getAddressMarkerNumberDrawableResId(int number, Context context){
        switch (number){
            case 1: return R.drawable.ic_1_white_marker;
            case 2: return R.drawable.ic_2_white_marker;
            case 3: return R.drawable.ic_3_white_marker;
            case 4: return R.drawable.ic_4_white_marker;
            case 5: return R.drawable.ic_5_white_marker;
            case 6: return R.drawable.ic_6_white_marker;
            case 7: return R.drawable.ic_7_white_marker;
            case 8: return R.drawable.ic_8_white_marker;
            case 9: return R.drawable.ic_9_white_marker;
        }
        // Same fallback as the drawable lookup: any number outside 1 to 9.
        return -1;
    }
}
