package com.peltario.taxiseven.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.fragment.NavigableFragment;

/**
 * Base of the activities that host navigable fragments. It answers the navigation requests a
 * subclass does not handle itself: popping the back stack, returning to the root, starting an
 * activity with an error dialog when none can handle the intent, and the home icon.
 */
public abstract class ParentActivity extends AppCompatActivity implements NavigableFragment.NavigableFragmentListener {

    @Override
    public void onNavigationPopRequested() {
        // This pop runs asynchronously; with an empty back stack it does nothing.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Pops every pushed screen, so the root fragment of the container is shown again.
     */
    @Override
    public void onNavigationRootRequested() {
        // The count is read once. Each immediate pop removes one entry before the next iteration,
        // so the loop empties the stack, and with no entries it pops nothing.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < entryCount; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Starts the activity, or shows an error dialog when no installed app handles the intent.
     */
    @Override
    public void startActivityWithException(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught; any other exception from startActivity reaches the
            // caller.
            AlertDialogFragment.showPositive(getSupportFragmentManager(),
                    getString(R.string.error),
                    getString(R.string.activity_parent_intent_error),
                    getString(R.string.ok_button));
        }
    }

    @Override
    public void onHomeIconResetRequested() {
        ActionBar actionBar = getSupportActionBar();
        // An activity without an action bar ignores both home-icon requests.
        if (actionBar != null) {
            // null restores the theme's up indicator.
            actionBar.setHomeAsUpIndicator(null);
        }
    }

    @Override
    public void onHomeIconChangeRequested(Drawable drawable) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(drawable);
        }
    }
}
