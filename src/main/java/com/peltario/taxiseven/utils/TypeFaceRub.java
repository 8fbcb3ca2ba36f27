/*
 * Builds a spannable copy of a price string in which each occurrence of the rouble string resource
 * gets a span that swaps the paint's typeface for one font loaded from assets.
 */
package com.peltario.taxiseven.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.peltario.taxiseven.R;

/**
 * Draws the rouble sign of price strings in a font that has it; the other text keeps the view's
 * font.
 */
public class TypeFaceRub {

    private static final String ROUBLE_FONT = "fonts/rouble.ttf";

    /**
     * Loaded once: prices are spanned per list row.
     */
    private static Typeface sRoubleTypeface;

    public static CharSequence spanWithRoubleTypeface(Context context, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        String rouble = context.getString(R.string.rub_price_hint);
        // The font is read from assets only on the first call; later calls reuse it, whatever
        // context they pass.
        if (sRoubleTypeface == null) {
            sRoubleTypeface = Typeface.createFromAsset(context.getAssets(), ROUBLE_FONT);
        }
        // Each search resumes after the end of the last match, so two adjacent signs get two spans
        // and no match overlaps another.
        for (int start = text.indexOf(rouble); start >= 0; start = text.indexOf(rouble, start + rouble.length())) {
            builder.setSpan(new RoubleSpan(sRoubleTypeface), start, start + rouble.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private static class RoubleSpan extends MetricAffectingSpan {

        private final Typeface mTypeface;

        RoubleSpan(Typeface typeface) {
            mTypeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(mTypeface);
        }

        /**
         * Setting the font for measuring as well as drawing keeps the sign's width right;
         * otherwise it would be laid out in the view's font.
         */
        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(mTypeface);
        }
    }

    private TypeFaceRub() {}
}
