/*
 * Shows the help layout with a button that opens the dialer prefilled with the dispatcher's
 * number, and sets the activity title to the help caption. The host activity is held from onAttach
 * to onDetach, so the title is set only while the fragment is attached.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltario.taxiseven.R;

/**
 * How to order a taxi and how to reach the dispatcher, whose number the call button dials.
 */
public class HelpFragment extends NavigableFragment {
    private FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to the activity outlives the attachment; onViewCreated checks it
        // before setting the title.
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.fragment_help_call_dispatcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host shows an error dialog when no application can dial.
                if (getNavigationListener() != null) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call, so no call permission is needed.
                    getNavigationListener().startActivityWithException(
                            new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.phone_number_dispatcher))));
                }
            }
        });

        if (null != mActivity) {
            mActivity.setTitle(R.string.viewgroup_menu_help_text);
        }
    }
}
