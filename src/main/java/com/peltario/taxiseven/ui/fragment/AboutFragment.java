/*
 * Shows the installed version name on the about layout and sets the activity title. The host
 * activity is kept from attach to detach, and the version is read from the package manager each
 * time the view is created.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltario.taxiseven.R;

/**
 * The application's name and the version it was installed with.
 */
public class AboutFragment extends NavigableFragment {
    private FragmentActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView version = view.findViewById(R.id.fragment_about_version);
        try {
            // Flags 0 ask for no extra package details; only versionName is read.
            String versionName = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            version.setText(getString(R.string.fragment_about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // The running package is always installed, so this is not expected.
            version.setVisibility(View.GONE);
        }

        // mActivity is null after onDetach, so the title is set only while attached.
        if (null != mActivity) {
            mActivity.setTitle(R.string.viewgroup_menu_about_text);
        }
    }
}
