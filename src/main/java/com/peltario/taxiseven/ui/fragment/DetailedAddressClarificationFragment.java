/*
 * Shows a single text field for an address comment and sends its text back to the caller. The
 * caller presets text with setComment and a receiver with setListener before the view is built;
 * Add passes the field's text to the CommentListener and asks the navigation listener to pop this
 * screen.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.peltario.taxiseven.R;

public class DetailedAddressClarificationFragment extends NavigableFragment {

    private EditText mCommentEditText;
    private Button mAddButton;

    private FragmentActivity mActivity;
    /**
     * Copied into the field each time the view is created; text typed by the user is never written
     * back here, so only the setComment value survives a view rebuild.
     */
    private String mComment = "";
    private CommentListener mListener;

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
        return inflater.inflate(R.layout.fragment_detailed_address_clarification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCommentEditText = view.findViewById(R.id.fragment_detailed_address_clarification_comment);
        mAddButton = view.findViewById(R.id.fragment_detailed_address_clarification_add);
        mAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment();
            }
        });

        mCommentEditText.setText(mComment);

        // Replaces the home icon with a back arrow through the navigation listener, when one is
        // present.
        if (getNavigationListener() != null)
            getNavigationListener().onHomeIconChangeRequested(ContextCompat.getDrawable(getContext(), R.drawable.ic_back));

        if (mActivity != null) {
            mActivity.setTitle(R.string.fragment_detailed_address_clarification_title);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard as the view is torn down, e.g. after Add pops this screen.
        hideKeyboard();
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setListener(CommentListener listener) {
        mListener = listener;
    }

    private void addComment() {
        // Both listeners are required: if either is missing, Add neither delivers the text nor
        // leaves the screen. The text is passed as is, empty included.
        if (mListener != null && getNavigationListener() != null) {
            mListener.onComment(mCommentEditText.getText().toString());
            getNavigationListener().onNavigationPopRequested();
        }
    }

    private void hideKeyboard() {
        View view = getView();
        if (mActivity != null && view != null) {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Implemented by the caller that opens this screen; it receives the field's text when Add is
     * pressed.
     */
    public interface CommentListener {
        /** callback on comment getting */
        void onComment(String comment);
    }
}
