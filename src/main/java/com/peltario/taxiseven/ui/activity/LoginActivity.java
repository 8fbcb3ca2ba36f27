/*
 * Hosts the login flow as fragments swapped in one content container under a toolbar. A
 * LoginFragment is placed first as the root with an empty back stack. Later screens arrive through
 * onNavigationPushRequested and stack on top of it, and the toolbar's navigation button pops them
 * one at a time. Every screen gets this activity as its navigation listener.
 */
package com.peltario.taxiseven.ui.activity;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.view.View;

import com.mobileapptracker.MobileAppTracker;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.ui.fragment.LoginFragment;
import com.peltario.taxiseven.ui.fragment.NavigableFragment;
import com.peltario.taxiseven.utils.ScreenUtils;

public class LoginActivity extends ParentActivity {

    /**
     * Intent extra key that MainActivity reads as a boolean to learn the user arrived from this
     * activity.
     */
    public static final String FROM_LOGIN = "from_login";

    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mToolbar = findViewById(R.id.activity_login_toolbar);
        setSupportActionBar(mToolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(this, R.color.application_main_color));
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops only the topmost pushed screen; with an empty back stack nothing changes.
                getSupportFragmentManager().popBackStack();
            }
        });

        // A recreated activity keeps the screens restored with its back stack.
        if (savedInstanceState == null) {
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setNavigationListener(this);
            replaceFragmentRoot(loginFragment);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Screens restored with the back stack get the navigation listener back.
        if (fragment instanceof NavigableFragment) {
            ((NavigableFragment) fragment).setNavigationListener(this);
        }
    }

    private void replaceFragmentRoot(Fragment fragment) {
        // Clears pushed screens first, so the new fragment becomes the root and back cannot return
        // to them.
        popAllFromBackStack();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_login_content_container, fragment).commit();
    }

    private void popAllFromBackStack() {
        // The count is read once because each immediate pop shrinks it; e.g. three entries give
        // three pops, leaving zero.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < entryCount; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void replaceFragmentWithBackStack(Fragment fragment) {
        // Recording the transaction lets the toolbar button's popBackStack return to the previous
        // screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_login_content_container, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    @Override
    public void onNavigationPushRequested(NavigableFragment fragment) {
        // Set before the commit so the pushed screen can itself request further pushes.
        fragment.setNavigationListener(this);
        replaceFragmentWithBackStack(fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported under the runtime class name, matched by the close event in onStop.
        ScreenUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        ScreenUtils.pushCloseScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobileAppTracker.getInstance().setReferralSources(this);
        MobileAppTracker.getInstance().measureSession();
    }
}
