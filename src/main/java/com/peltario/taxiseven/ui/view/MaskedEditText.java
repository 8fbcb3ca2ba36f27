package com.peltario.taxiseven.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Phone field that keeps its text in the form "+7 (912) 345-67-89" while typing: the "+7" prefix,
 * then up to ten digits placed into the mask. Mask characters after the last digit are not shown,
 * so an empty number reads "+7" and the cursor after the prefix is at index 2.
 */
public class MaskedEditText extends AppCompatEditText {

    private static final String PREFIX = "+7";
    /**
     * Holds ten '*'. unmask counts them to get the digit limit, so editing this mask also changes
     * how many digits are kept.
     */
    private static final String MASK = " (***) ***-**-**";
    private static final char MASK_DIGIT = '*';

    private boolean mFormatting;
    private boolean mHadPrefix;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Text without the prefix is masked, not left alone: typing "9" into an empty
                // field gives "+7 (9".
                mHadPrefix = s.toString().startsWith(PREFIX);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {   /* Empty */  }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // An edit that breaks the prefix of a masked text is left as it is: the owner
                // resets the field with setMaskedText.
                if (mFormatting || text.isEmpty() || (mHadPrefix && !text.startsWith(PREFIX))) {
                    // An emptied field also stays empty instead of showing "+7".
                    return;
                }
                String digits = unmask(text);
                String masked = mask(digits);
                if (!masked.equals(text)) {
                    int cursor = Selection.getSelectionEnd(s);
                    // Counts the digits left of the cursor and puts the cursor after that many
                    // digits in the new text. Typing "3" after "+7 (912" gives cursor 8, which
                    // holds 4 digits, so the cursor moves to 10 in "+7 (912) 3". With no selection
                    // it goes after all digits. The min keeps the count within the ten kept
                    // digits.
                    int digitsBeforeCursor = cursor < 0 ? digits.length()
                            : Math.min(unmask(text.substring(0, cursor)).length(), digits.length());
                    // s.replace runs this watcher again, and the flag makes that nested call
                    // return at once.
                    mFormatting = true;
                    s.replace(0, s.length(), masked);
                    mFormatting = false;
                    Selection.setSelection(s, mask(digits.substring(0, digitsBeforeCursor)).length());
                }
            }
        });
    }

    /**
     * Shows the given number in the mask; "" leaves only the prefix.
     */
    public void setMaskedText(String text) {
        setText(mask(unmask(text)));
        setSelection(length());
    }

    /**
     * The digits typed after the prefix, at most as many as the mask holds.
     */
    private static String unmask(String text) {
        // Stripped first so the 7 of the prefix is not taken as a digit. "89123456789" has no
        // prefix, so it keeps its first ten digits, "8912345678".
        if (text.startsWith(PREFIX)) {
            text = text.substring(PREFIX.length());
        }
        String digits = text.replaceAll("\\D+", "");
        int maxDigits = MASK.replaceAll("[^" + MASK_DIGIT + "]", "").length();
        return digits.length() > maxDigits ? digits.substring(0, maxDigits) : digits;
    }

    private static String mask(String digits) {
        StringBuilder masked = new StringBuilder(PREFIX);
        int next = 0;
        // Stops when the digits run out, so no mask characters trail. mask("") is "+7".
        for (int i = 0; i < MASK.length() && next < digits.length(); i++) {
            char c = MASK.charAt(i);
            masked.append(c == MASK_DIGIT ? digits.charAt(next++) : c);
        }
        return masked.toString();
    }
}
