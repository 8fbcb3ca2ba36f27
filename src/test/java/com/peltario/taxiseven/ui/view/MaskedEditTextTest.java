/*
 * Checks how MaskedEditText formats digits typed one at a time behind its "+7" prefix, including
 * an insertion in the middle and deletions at the end.
 */
package com.peltario.taxiseven.ui.view;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.Selection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskedEditTextTest {

    /**
     * Inserts each key at the cursor, as a keyboard would, so the mask reformats after every
     * keystroke.
     */
    private static void type(MaskedEditText editText, String keys) {
        for (char key : keys.toCharArray()) {
            Editable text = editText.getText();
            text.insert(Selection.getSelectionEnd(text), String.valueOf(key));
        }
    }

    @Test
    public void typedDigitsFollowThePrefixAndTheMask() {
        MaskedEditText editText = new MaskedEditText(RuntimeEnvironment.getApplication());
        type(editText, "9");
        assertEquals("+7 (9", editText.getText().toString());

        // Clearing leaves only the prefix, and a cursor at index 2 sits just after it.
        editText.setMaskedText("");
        assertEquals("+7", editText.getText().toString());
        Selection.setSelection(editText.getText(), 2);
        type(editText, "91234567890");
        // Eleven digits go in but the mask holds ten, so the last "0" is dropped: 912, 345, 67,
        // 89.
        assertEquals("+7 (912) 345-67-89", editText.getText().toString());

        // a digit typed in the middle shifts the rest; the cursor stays after it
        Selection.setSelection(editText.getText(), 5);
        type(editText, "5");
        // "5" lands after "(9": the digits become 9512345678 plus a spare 9, and only the first
        // ten are kept. The cursor ends at 6, just after the 5.
        assertEquals("+7 (951) 234-56-78", editText.getText().toString());
        assertEquals(6, editText.getSelectionEnd());

        Editable text = editText.getText();
        // The first delete removes "8", leaving "+7 (951) 234-56-7". The second removes "7", and
        // the result has no trailing "-", so the separator goes with it.
        text.delete(text.length() - 1, text.length());
        text.delete(text.length() - 1, text.length());
        assertEquals("+7 (951) 234-56", editText.getText().toString());
    }
}
