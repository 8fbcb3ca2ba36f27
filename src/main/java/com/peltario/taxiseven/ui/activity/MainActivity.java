/*
 * Runs the signed-in app shell: a navigation drawer whose menu picks a root screen, and a content
 * container where that screen sits and can push further screens onto the back stack. Menu
 * selections go through MenuListener to navigateTo, which builds the fragment for the chosen state
 * and installs it as root after emptying the back stack. The toolbar icon opens the drawer at a
 * root screen and acts as back when screens are stacked. While resumed, it keeps the order tracker
 * running and listens for an info-updated broadcast. It also watches server responses for an
 * invalid session and sends the user back to LoginActivity.
 */
package com.peltario.taxiseven.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mobileapptracker.MobileAppTracker;
import com.dalvelia.core.Core;
import com.dalvelia.core.ServerResponseSchema;
import com.peltario.taxiseven.R;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.PaymasterTokenOutput;
import com.peltario.taxiseven.ui.dialogs.AlertDialogFragment;
import com.peltario.taxiseven.ui.fragment.AboutFragment;
import com.peltario.taxiseven.ui.fragment.AddCardFragment;
import com.peltario.taxiseven.ui.fragment.FavoriteAddressesFragment;
import com.peltario.taxiseven.ui.fragment.ForgetThingsAndQualityControlFragment;
import com.peltario.taxiseven.ui.fragment.HelpFragment;
import com.peltario.taxiseven.ui.fragment.HistoryOrdersFragment;
import com.peltario.taxiseven.ui.fragment.NavigableFragment;
import com.peltario.taxiseven.ui.fragment.OrderFlowFragment;
import com.peltario.taxiseven.ui.fragment.ProfileFragment;
import com.peltario.taxiseven.ui.fragment.PromoPointsFragment;
import com.peltario.taxiseven.ui.fragment.PromotionalCodesFragment;
import com.peltario.taxiseven.ui.fragment.ReviewCardFragment;
import com.peltario.taxiseven.ui.fragment.SettingsFragment;
import com.peltario.taxiseven.ui.managers.CardManager;
import com.peltario.taxiseven.ui.managers.ClientSettingsManager;
import com.peltario.taxiseven.ui.managers.OrderTracker;
import com.peltario.taxiseven.ui.view.MenuViewGroup;
import com.peltario.taxiseven.ui.view.MenuViewGroup.MenuState;
import com.peltario.taxiseven.utils.ScreenUtils;
import com.peltario.taxiseven.utils.SravniTaxiOrder;

public class MainActivity extends ParentActivity implements OrderTracker.OrderTrackerListener, Core.GenericResponseListener {

    /**
     * Last state handled by navigateTo; a request for the same state is ignored, so reselecting
     * the current item neither rebuilds its screen nor closes the drawer.
     */
    private MenuViewGroup.MenuState mCurrentMenuState;
    private DrawerLayout mDrawer;
    private MenuViewGroup mMenuView;
    private Toolbar mToolbar;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Registered in onResume and unregistered in onPause, so updates are forced only while this
     * activity is in the foreground.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderTracker.instance().forceUpdate(); // Received on ACTION_INFO_UPDATED
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets content draw under the status bar; the drawer layout then paints the status bar
            // background set below.
            getWindow().getDecorView().setSystemUiVisibility (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        mToolbar = findViewById(R.id.activity_main_toolbar);

        setSupportActionBar(mToolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mDrawer = findViewById(R.id.activity_main_drawer_layout);
        mDrawer.setStatusBarBackgroundColor(
                ContextCompat.getColor(this, R.color.activity_main_action_bar_color));

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar,
                R.string.opened_drawer_action_content_desc, R.string.closed_drawer_action_content_desc);

        // Starts in drawer mode; when disabled, the toolbar icon acts as back, and clicks go to
        // the listener below instead of opening the drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expects the fragment in the content container to be a NavigableFragment. It
                // first gets a chance to step back inside itself; only when it reports nothing
                // popped does the activity pop its own back stack and restore the drawer icon.
                NavigableFragment navigableFragment = (NavigableFragment) getCurrentFragment();
                boolean isFragmentPopped = navigableFragment.popBackStackIfNeeded();
                if (!isFragmentPopped) {
                    getSupportFragmentManager().popBackStack();
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                }
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The drawer icon shows only at a root screen; one or more pushed entries switch
                // it to back.
                boolean isDrawerIndicatorEnabled = getSupportFragmentManager().getBackStackEntryCount() == 0;
                if (isDrawerIndicatorEnabled) {
                    mDrawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    mDrawerToggle.setDrawerIndicatorEnabled(false);
                }
            }
        });

        mDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mDrawerToggle.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mDrawerToggle.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                mDrawerToggle.onDrawerStateChanged(newState);

                // Any drawer movement hides the soft keyboard, so it does not stay over the drawer
                // or the content.
                if (getWindow().getDecorView() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
            }
        });

        this.mMenuView = findViewById(R.id.drawer_menu);
        mMenuView.setMenuStateChangeListener(new MenuListener());

        // Stays false when the activity was started without the extra.
        boolean fromLogin = false;
        Intent intent = getIntent();
        if (intent != null) {
            fromLogin = intent.getBooleanExtra(LoginActivity.FROM_LOGIN, false);
        }

        // A pending order wins and installs its own screen. Otherwise a user who just signed in
        // with no saved cards lands on the card-adding screen, and everyone else lands on the
        // taxi-ordering screen.
        if (!showSravniTaxiOrder()) {
            if (CardManager.instance().getCardCount() == 0 && fromLogin) {
                mMenuView.selectMenuItem(MenuViewGroup.MenuState.MENU_STATE_TIE_CARD);
            } else {
                mMenuView.selectMenuItem(MenuState.MENU_STATE_CALL_TAXI);
            }
        }

        // Paired with unregisterGenericListener in onDestroy, so onResponse receives responses
        // only between these two calls.
        T7ClientApplication.getInstance().getCore().registerGenericListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        ScreenUtils.pushOpenScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The extra only signals that a pending order may exist; showSravniTaxiOrder reads the
        // order itself from the stored settings.
        if (hasSravniTaxiIntent(intent)) {
            showSravniTaxiOrder();
        }
    }

    private boolean hasSravniTaxiIntent(Intent intent) {
        return (intent != null && intent.hasExtra("key_sravni_taxi_order")
                && intent.getBooleanExtra("key_sravni_taxi_order", false));
    }

    private boolean showSravniTaxiOrder() {
        SravniTaxiOrder order = ClientSettingsManager.instance().getSravniTaxiOrder();
        // Clearing isActive and saving it back means each stored order opens its screen once, even
        // if both onCreate and onNewIntent reach this method.
        if (order != null && order.isActive) {
            // Marks the call-taxi item through the two-argument overload; the screen is then
            // installed here directly rather than through navigateTo.
            mMenuView.selectMenuItem(MenuState.MENU_STATE_CALL_TAXI, false);
            order.isActive = false;
            ClientSettingsManager.instance().setSravniTaxiOrder(order);
            OrderFlowFragment fragment = new OrderFlowFragment();
            fragment.setNavigationListener(this);
            Bundle bundle = new Bundle();
            // Tells the OrderFlowFragment it was opened for the pending order.
            bundle.putBoolean("key_sravni_taxi_order", true);
            fragment.setArguments(bundle);
            replaceFragmentRoot(fragment);
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        ScreenUtils.pushCloseScreenEvent(this, getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any stored order so a later start does not reopen it.
        ClientSettingsManager.instance().setSravniTaxiOrder(null);
        T7ClientApplication.getInstance().getCore().unregisterGenericListener();
    }

    @Override
    public boolean onResponse(ServerResponseSchema response, Core.Exception coreException) {
        if (coreException == null && response != null) {
            if (response.status.getResponseStatus() == ServerResponseSchema.Status.ResponseStatus.RESPONSE_STATUS_INVALID_SESSION) {
                AlertDialogFragment fragment = AlertDialogFragment.showPositive(getSupportFragmentManager(),
                        getString(R.string.error),
                        getString(R.string.invalid_session),
                        getString(R.string.ok_button));
                // Not cancelable, so the only way out is the positive button, which signs the user
                // out.
                fragment.setCancelable(false);
                fragment.setPositiveButtonClick(new AlertDialogFragment.IPositiveButtonClick() {
                    @Override
                    public void onPositiveButtonClick(AlertDialogFragment fragment) {
                        // Settings are cleared before LoginActivity starts, and finish removes
                        // this activity so back cannot return to the signed-out shell.
                        ClientSettingsManager.instance().clearSettings();
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                return true;
            }
        }
        return false;
    }

    private class MenuListener implements MenuViewGroup.MenuStateChangeListener {

        @Override
        public void onStateChangeRequested(MenuState newState) {
            // The drawer closes only when navigateTo reports a move; reselecting the current state
            // leaves it open.
            boolean itemSelected = navigateTo(newState);
            if (itemSelected) {
                mDrawer.closeDrawers();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restoration so the toggle's icon matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onNavigationPushRequested(final NavigableFragment fragment) {
        // The pushed screen gets this activity as listener before the commit; the back-stack
        // listener then switches the icon to back.
        fragment.setNavigationListener(this);
        replaceFragmentWithBackStack(fragment);
    }

    @Override
    public void onHomeIconChangeRequested(Drawable drawable) {
        // The drawer indicator must be off for the custom drawable to show in its place.
        this.mDrawerToggle.setDrawerIndicatorEnabled(false);
        this.mDrawerToggle.setHomeAsUpIndicator(drawable);
    }

    @Override
    public void onHomeIconResetRequested() {
        this.mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onNavigationRootRequested() {
        // Returns to the taxi-ordering screen through the menu, the same path a user selection
        // takes.
        mMenuView.selectMenuItem(MenuState.MENU_STATE_CALL_TAXI);
    }

    @Override
    protected void onResume() {
        // The session is set before tracking starts so tracking begins with the current user's
        // session.
        OrderTracker.instance().setUserSession(ClientSettingsManager.instance().getUserSession());
        OrderTracker.instance().addOrderTrackerListener(this);
        // Tracking and the listener run only until onPause, which removes both again.
        OrderTracker.instance().startTracking();

        IntentFilter intentFilter = new IntentFilter("com.peltario.taxiseven.ACTION_INFO_UPDATED");
        registerReceiver(mBroadcastReceiver, intentFilter);

        MobileAppTracker.getInstance().setReferralSources(this);
        MobileAppTracker.getInstance().measureSession();

        super.onResume();
    }

    @Override
    protected void onPause() {
        OrderTracker.instance().removeOrderTrackerListener(this);
        OrderTracker.instance().stopTracking();
        unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing before delegating leaves the toolbar without option items.
        menu.clear(); // Disable the attempt to create a menu
        return super.onCreateOptionsMenu(menu);
    }

    private Fragment getCurrentFragment() {
        // Yields null when no fragment is in the container.
        return getSupportFragmentManager().findFragmentById(R.id.activity_main_content_container);
    }

    private void replaceFragmentWithBackStack(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_content_container, fragment)
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
    }

    private void replaceFragmentRoot(Fragment fragment) {
        // Emptying the stack first makes each menu screen a true root, so the back-stack listener
        // restores the drawer icon.
        popAllFromBackStack();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_main_content_container,fragment).commit();
    }

    private void popAllFromBackStack() {
        // The count is read once because each immediate pop shrinks it; with two entries, two pops
        // empty the stack before the replace commits.
        int entryCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < entryCount; i++) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private boolean navigateTo(MenuState newState) {
        boolean movedTo = false;

        if (mCurrentMenuState != newState) {
            // The state is recorded before the switch, so even a state with no case here is
            // remembered, and a repeat of it is ignored.
            mCurrentMenuState = newState;
            switch (newState) {
                case MENU_STATE_CALL_TAXI:
                    navigateFragment(new OrderFlowFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_QUALITY_CONTROL: {
                    ForgetThingsAndQualityControlFragment fragment = new ForgetThingsAndQualityControlFragment();
                    fragment.setTypeFragment(ForgetThingsAndQualityControlFragment.ForgetAndQuality.QualityControl);
                    fragment.setTitle(getString(R.string.activity_main_drawer_menu_quality_control_text));
                    navigateFragment(fragment);
                    movedTo = true;
                    break;
                }
                case MENU_STATE_CARD: {
                    // Looks up the card by its stored id. With no matching card, no screen is
                    // shown, yet movedTo is still set, so the drawer closes over the current
                    // screen.
                    Integer cardToken = ClientSettingsManager.instance().getCard();
                    PaymasterTokenOutput card = CardManager.instance().getCardById(cardToken);
                    if (card != null) {
                        ReviewCardFragment fragment = new ReviewCardFragment();
                        // Passed false for this menu-opened root screen, where the drawer icon is
                        // expected.
                        fragment.setAllowHomeIconChange(false);
                        fragment.setPaymasterTokenOutput(card);
                        navigateFragment(fragment);
                    }
                    movedTo = true;
                    break;
                }
                case MENU_STATE_TIE_CARD: {
                    NavigableFragment fragment = new AddCardFragment();
                    fragment.setAllowHomeIconChange(false);
                    navigateFragment(fragment);
                    movedTo = true;
                    break;
                }
                case MENU_STATE_HISTORY:
                    navigateFragment(new HistoryOrdersFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_PROMO_CODES:
                    navigateFragment(new PromotionalCodesFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_FREE_RIDES:
                    navigateFragment(new PromoPointsFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_FAVORITE_ADDRESSES:
                    navigateFragment(new FavoriteAddressesFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_FORGET_THINGS: {
                    ForgetThingsAndQualityControlFragment fragment = new ForgetThingsAndQualityControlFragment();
                    fragment.setTypeFragment(ForgetThingsAndQualityControlFragment.ForgetAndQuality.ForgetThings);
                    fragment.setTitle(getString(R.string.activity_main_drawer_menu_forget_things_text));
                    navigateFragment(fragment);
                    movedTo = true;
                    break;
                }
                case MENU_STATE_PROFILE:
                    navigateFragment(new ProfileFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_HELP:
                    navigateFragment(new HelpFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_ABOUT_APP:
                    navigateFragment(new AboutFragment());
                    movedTo = true;
                    break;
                case MENU_STATE_SETTINGS:
                    navigateFragment(new SettingsFragment());
                    movedTo = true;
                    break;
            }
        }

        if (movedTo) {
            // Only reached with movedTo true, so this always re-enables the drawer icon after a
            // menu move.
            mDrawerToggle.setDrawerIndicatorEnabled(movedTo);
        }

        return movedTo;
    }

    private void navigateFragment(NavigableFragment fragment) {
        if (fragment != null) {
            // Each menu screen gets this activity as navigation listener before becoming the root,
            // so it can push further screens.
            fragment.setNavigationListener(MainActivity.this);
            replaceFragmentRoot(fragment);
        }
    }

    @Override
    public void onOrderStateUpdated(OrderOutput output) {

    }
}
