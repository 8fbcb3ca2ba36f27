/*
 * Base class for screens that ask a listener to navigate rather than doing it themselves. The
 * listener is handed in by whoever creates the screen and read back through getNavigationListener,
 * alongside a flag about changing the home icon.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;

public abstract class NavigableFragment extends Fragment {
    public interface NavigableFragmentListener {
        void onNavigationPushRequested(NavigableFragment fragment);

        void onNavigationPopRequested();

        void onNavigationRootRequested();

        void startActivityWithException(Intent intent);

        void onHomeIconResetRequested();

        void onHomeIconChangeRequested(Drawable drawable);
    }

    private NavigableFragmentListener mNavigationListener;
    /**
     * Defaults to true; kept here for callers to read through isAllowedHomeIconChange.
     */
    private boolean mAllowHomeIconChange = true;

    /**
     * A screen that blocks touches while its request runs, and leaves before the answer, would
     * never clear the block, so the window takes touches again here.
     */
    @Override
    public void onDetach() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        super.onDetach();
    }

    public void setNavigationListener(NavigableFragmentListener navigationListener) {
        mNavigationListener = navigationListener;
    }

    public NavigableFragmentListener getNavigationListener() {
        return mNavigationListener;
    }

    public void setAllowHomeIconChange(boolean allow) {
        mAllowHomeIconChange = allow;
    }

    public boolean isAllowedHomeIconChange() {
        return mAllowHomeIconChange;
    }

    /**
     * Subclasses may override this; the base always returns false.
     */
    public boolean popBackStackIfNeeded() {
        return false;
    }
}
