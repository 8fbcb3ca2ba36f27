/*
 * Shows a non-cancelable alert built from a custom layout, with a title, a message and one or two
 * buttons whose texts arrive through the fragment's argument Bundle. Each static factory creates a
 * new fragment, stores the strings under the key constants, calls show and returns the instance so
 * the caller can chain setPositiveButtonClick and setNegativeButtonClick. Listeners are read only
 * at click time, so setting them after show still takes effect. onCreateDialog later reads the
 * arguments back, and a button click dismisses the dialog before invoking its listener with this
 * fragment.
 */
package com.peltario.taxiseven.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.peltario.taxiseven.R;

public class AlertDialogFragment extends DialogFragment {

    public static final String TITLE_KEY = "title";
    public static final String MESSAGE_KEY = "message";
    public static final String POSITIVE_BTN_KEY = "positive_btn_title";
    public static final String NEGATIVE_BTN_KEY = "negative_btn_title";

    /**
     * Holds only the most recently shown fragment until it is destroyed; each show call replaces
     * it.
     */
    private static AlertDialogFragment sFragment;
    private IPositiveButtonClick mPositiveListener;
    private INegativeButtonClick mNegativeListener;

    public static final AlertDialogFragment showPositive(FragmentManager fragmentManager,
                                                         String title, String message,
                                                         String positiveButtonTitle) {
        sFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BTN_KEY, positiveButtonTitle);
        sFragment.setArguments(args);
        // show commits the fragment transaction asynchronously, so onCreateDialog has not run yet
        // when this returns.
        sFragment.show(fragmentManager, "");
        return sFragment;
    }

    public static final AlertDialogFragment showPositiveNegative(FragmentManager fragmentManager,
                                                                 String title, String message,
                                                                 String positiveButtonTitle,
                                                                 String negativeButtonTitle) {
        // Same as showPositive, but it also stores the negative button title, which makes
        // onCreateDialog attach the second button.
        sFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(MESSAGE_KEY, message);
        args.putString(POSITIVE_BTN_KEY, positiveButtonTitle);
        args.putString(NEGATIVE_BTN_KEY, negativeButtonTitle);
        sFragment.setArguments(args);
        sFragment.show(fragmentManager, "");
        return sFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires arguments set by one of the factories; a fragment built with the bare
        // constructor has none, and the reads below would fail.
        Bundle arguments = getArguments();

        String title = arguments.getString(TITLE_KEY);
        String message = arguments.getString(MESSAGE_KEY);
        String posTitle = arguments.getString(POSITIVE_BTN_KEY);
        // This key is absent from showPositive's Bundle, so getString returns null here and the
        // negative button gets no listener.
        String negTitle = arguments.getString(NEGATIVE_BTN_KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container when setView
        // is applied.
        View viewRoot = inflater.inflate(R.layout.fragment_alert_dialog, null);
        builder.setView(viewRoot);
        // Together with setCanceledOnTouchOutside below, the dialog can only be closed by its
        // buttons. The fragment's own flag is cleared too, since DialogFragment applies it to the
        // dialog after this method.
        builder.setCancelable(false);
        setCancelable(false);

        TextView titleText = viewRoot.findViewById(R.id.alert_dialog_title);
        titleText.setText(title);
        TextView messageText = viewRoot.findViewById(R.id.alert_dialog_message);
        messageText.setText(message);

        TextView positiveBtn = viewRoot.findViewById(R.id.alert_dialog_ok);
        TextView negativeBtn = viewRoot.findViewById(R.id.alert_dialog_cancel);
        positiveBtn.setText(posTitle);
        negativeBtn.setText(negTitle);

        // A null title leaves the button's visibility as the layout defines it and attaches no
        // click handler.
        if (posTitle != null) {
            positiveBtn.setVisibility(View.VISIBLE);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the listener runs against a fragment that has already
                    // been asked to close.
                    dismiss();

                    if (mPositiveListener != null) {
                        mPositiveListener.onPositiveButtonClick(AlertDialogFragment.this);
                    }
                }
            });
        }
        if (negTitle != null) {
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    if (mNegativeListener != null) {
                        mNegativeListener.onNegativeButtonClick(AlertDialogFragment.this);
                    }
                }
            });
        }

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // Setting transparent background, (remove fuckung white background).
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer fragment's reference: if A is shown, then B, and A is
        // destroyed afterwards, sFragment still points to B.
        if (sFragment == this) {
            sFragment = null;
        }
    }

    /**
     * Listeners live only in fields, not in the arguments, so a fragment that the system recreates
     * starts with none until they are set again.
     */
    public AlertDialogFragment setPositiveButtonClick(IPositiveButtonClick listener) {
        mPositiveListener = listener;
        return this;
    }

    public AlertDialogFragment setNegativeButtonClick(INegativeButtonClick listener) {
        mNegativeListener = listener;
        return this;
    }

    public interface IPositiveButtonClick {
        void onPositiveButtonClick(AlertDialogFragment dialog);
    }

    public interface INegativeButtonClick {
        void onNegativeButtonClick(AlertDialogFragment dialog);
    }
}
