/*
 * Hosts the order flow: a child fragment container whose screen follows the status of the order
 * reported by the OrderTracker singleton. On view creation it registers as a tracker listener and
 * either shows the screen for the known order or asks the tracker for one. Each later update goes
 * through navigateToFragmentWithOrder, which replaces the root child screen only when the status
 * moves into a different group. Child screens call back through NavigableFragmentListener to push
 * screens onto the child back stack, pop them or change the home icon, and the hardware back key
 * pops that stack. mActivity is set only while attached and guards the child fragment manager
 * calls.
 */
package com.peltario.taxiseven.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.peltario.taxiseven.R;
import com.peltario.taxiseven.core.enumerations.OrderStatus;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.ui.managers.OrderTracker;

public class OrderFlowFragment extends NavigableFragment
        implements NavigableFragment.NavigableFragmentListener,
        View.OnKeyListener,
        OrderTracker.OrderTrackerListener {
    private final String LOG_TAG = "OrderFlowFragment";

    /**
     * Set in onAttach and cleared in onDetach, so a non-null value means the fragment is attached
     * and getChildFragmentManager can be used.
     */
    private FragmentActivity mActivity;
    private ProgressBar mProgressBar;
    /**
     * Status handled by the last update. It is null until the first one, and null matches none of
     * the skip checks, so the first update always navigates.
     */
    private OrderStatus mCurrentStatus = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must be a FragmentActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_flow, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = view.findViewById(R.id.fragment_order_flow_content_progress_bar);

        // Перехватываем кнопку «Назад», чтобы обрабатывать её в дочернем стеке фрагментов
        view.setFocusableInTouchMode(true);
        // The view needs focus to receive key events, which is how onKey sees the back key.
        view.requestFocus();
        view.setOnKeyListener(this);

        // вот здесь нужно включить следожку за заказом, и навигироваться к нужному заказу туда-сюда

        OrderTracker.instance().addOrderTrackerListener(this);

        // The listener is registered above, before this check, so an update produced by
        // forceUpdate or startTracking reaches onOrderStateUpdated. With no order yet, an active
        // tracker is asked to refresh and an idle one is started. The progress bar stays visible
        // until the first update arrives.
        if (OrderTracker.instance().getCurrentOrder() == null) {
            if (OrderTracker.instance().isActive()) {
                OrderTracker.instance().forceUpdate();
            } else {
                OrderTracker.instance().startTracking();
            }
        } else {
            // A known order is shown at once, without waiting for the tracker.
            navigateToFragmentWithOrder(OrderTracker.instance().getCurrentOrder());
        }

        if (mActivity != null) {
            // When the child stack empties and the root status screen is showing again, the parent
            // is asked to restore its home icon, undoing any icon a pushed child set through
            // onHomeIconChangeRequested.
            getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                        if (getNavigationListener() != null) {
                            getNavigationListener().onHomeIconResetRequested();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the registration in onViewCreated, so updates stop once
        // the view and its progress bar are gone.
        super.onDestroyView();

        // вот здесь нужно выключить следожку за заказом
        OrderTracker.instance().removeOrderTrackerListener(this);
    }

    /*
     Обработка обновления статуса заказа
      */
    @Override
    public void onOrderStateUpdated(OrderOutput order) {
        // A null order is logged as none and treated as UNKNOWN in navigateToFragmentWithOrder.
        Log.i(LOG_TAG, "Current order status: " + ((order!=null) ? order.getStatus().getIdentifier() : "none"));

        navigateToFragmentWithOrder(order);
    }

    @Override
    public void startActivityWithException(Intent intent) {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (null != mActivity) {
            // Only ACTION_DOWN is handled, so one press pops one entry rather than one for the
            // down event and one for the up event. Returning false when the stack is empty lets
            // the activity handle back itself.
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();

                    return true;
                }

                return false;
            }
        }

        return false;
    }

    @Override
    public void onNavigationPopRequested() {
        if (mActivity != null) {
            getChildFragmentManager().popBackStack();
        }
    }

    @Override
    public void onNavigationPushRequested(NavigableFragment fragment) {
        // The pushed child gets this fragment as its listener, so its own push and pop requests
        // land here too.
        fragment.setNavigationListener(this);
        replaceFragmentWithBackStack(fragment);
    }

    @Override
    public void onNavigationRootRequested() {
    }

    @Override
    public void onHomeIconChangeRequested(Drawable iconDrawable) {
        // Icon changes from children are passed on to this fragment's own listener. Resets are not
        // passed on here; they are issued by the back stack listener and by popBackStackIfNeeded
        // instead.
        if (getNavigationListener() != null) {
            getNavigationListener().onHomeIconChangeRequested(iconDrawable);
        }
    }

    @Override
    public void onHomeIconResetRequested() {
    }

    /**
     * Lets the parent route a back press here. It returns true if a child entry was popped, and
     * false when there is nothing to pop or the fragment is detached.
     */
    @Override
    public boolean popBackStackIfNeeded() {
        if (mActivity != null) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();

                // popBackStack only enqueues the pop, so this count still includes the entry being
                // removed. A count of 1 means the stack is about to be empty: with one pushed
                // screen, popping it returns to the root screen, so the home icon is reset.
                int backstackCnt = getChildFragmentManager().getBackStackEntryCount();
                if (backstackCnt == 1) {
                    if (getNavigationListener() != null) {
                        getNavigationListener().onHomeIconResetRequested();
                    }
                }

                return true;
            }

            return false;
        }

        return false;
    }

    /*
    Обработка полученного статуса заказа
     */
    private void navigateToFragmentWithOrder(OrderOutput order) {
        // A null order maps to UNKNOWN, which leads to the order-creation screen.
        OrderStatus status = OrderStatus.UNKNOWN;

        if (order != null) {
            status = order.getStatus();
        }

        // Each case replaces the root screen only when mCurrentStatus lies outside that case's
        // group, so repeated updates within a group keep the existing screen and its state. For
        // example, SEARCHING_FOR_DRIVER then DRIVER_IS_ON_WAY shows CurrentOrderFragment, a
        // following TRAVELLING keeps it, and COMPLETED then shows OrderCompletedFragment. A status
        // with no case leaves the screen unchanged but is still stored below.
        switch (status) {
            case UNKNOWN:
                // The order-creation screen is already showing for UNKNOWN, SEARCHING_FOR_DRIVER
                // and the canceled statuses, so it is not recreated. The same rule applies to the
                // canceled statuses.
                if (mCurrentStatus != OrderStatus.UNKNOWN &&
                    mCurrentStatus != OrderStatus.SEARCHING_FOR_DRIVER &&
                    mCurrentStatus != OrderStatus.CANCELED &&
                    mCurrentStatus != OrderStatus.CANCELED_BY_CLIENT &&
                    mCurrentStatus != OrderStatus.CANCELED_NO_DRIVER) {

                    CallTaxiFragment call = new CallTaxiFragment();
                    // если флаг равно true, значит приложение было запущено как сравни такси
                    if (getArguments() != null && getArguments().getBoolean("key_sravni_taxi_order", false))
                    {
                        // The arguments are handed to CallTaxiFragment and then cleared, so a
                        // later UNKNOWN update creates a CallTaxiFragment without them.
                        call.setArguments(getArguments());
                        this.setArguments(null); // потребили аргументы
                    }
                    navigateToFragment(call);
                }
                break;
            // Unlike the UNKNOWN case, this also checks the child actually shown. A
            // CallTaxiFragment is recreated if another screen was pushed over it or replaced it
            // while the status stayed SEARCHING_FOR_DRIVER.
            case SEARCHING_FOR_DRIVER:
                // не пересоздаём экран заказа, если он уже показан
                if (mCurrentStatus != OrderStatus.SEARCHING_FOR_DRIVER ||
                    !(getCurrentFragment() instanceof CallTaxiFragment)) {
                    navigateToFragment(new CallTaxiFragment());
                }

                break;
            case POSTPONED:
            case DRIVER_IS_ON_WAY:
            case DRIVER_IS_AWAITING:
            case TRAVELLING:
                if (mCurrentStatus != OrderStatus.DRIVER_IS_ON_WAY &&
                    mCurrentStatus != OrderStatus.DRIVER_IS_AWAITING &&
                    mCurrentStatus != OrderStatus.TRAVELLING &&
                    mCurrentStatus != OrderStatus.POSTPONED) {
                    navigateToFragment(new CurrentOrderFragment());
                }
                break;
            // Cancelled statuses share the group of UNKNOWN and SEARCHING_FOR_DRIVER, so a
            // cancellation during the driver search keeps the order-creation screen that is
            // already shown.
            case CANCELED:
            case CANCELED_BY_CLIENT:
            case CANCELED_NO_DRIVER:
                if (mCurrentStatus != OrderStatus.UNKNOWN &&
                    mCurrentStatus != OrderStatus.SEARCHING_FOR_DRIVER &&
                    mCurrentStatus != OrderStatus.CANCELED &&
                    mCurrentStatus != OrderStatus.CANCELED_BY_CLIENT &&
                    mCurrentStatus != OrderStatus.CANCELED_NO_DRIVER) {
                    navigateToFragment(new CallTaxiFragment());
                }
                break;
            case AWAITING_PAYMENT:
                if (mCurrentStatus != OrderStatus.AWAITING_PAYMENT) {
                    navigateToFragment(new AwaitingPaymentFragment());
                }
                break;
            case COMPLETED:
                if (mCurrentStatus != OrderStatus.COMPLETED) {
                    navigateToFragment(new OrderCompletedFragment());
                }
                break;
        }

        // Hidden after every update that reaches this line, including one that did not navigate.
        mProgressBar.setVisibility(View.GONE);
        mCurrentStatus = status;
    }

    /**
     * Returns the child currently in the content container, or null when the fragment is detached
     * or the container is empty.
     */
    private Fragment getCurrentFragment() {
        if (mActivity != null) {
            return getChildFragmentManager().findFragmentById(R.id.fragment_order_flow_content_container);
        }

        return null;
    }

    /**
     * Status screens become the root of the child stack. The listener is set so the screen can
     * push through this fragment, and any screens pushed earlier are discarded.
     */
    private void navigateToFragment(NavigableFragment fragment) {
        if (fragment != null) {
            fragment.setNavigationListener(this);
            replaceFragmentRoot(fragment);
        }
    }

    /**
     * Used for screens pushed by children. Adding to the back stack lets back or
     * onNavigationPopRequested return to the previous screen.
     */
    private void replaceFragmentWithBackStack(Fragment fragment) {
        if (mActivity != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment_order_flow_content_container, fragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        }
    }

    /**
     * Back stack entries are popped before the replace, and this replace is not added to the
     * stack. Back from the new screen is therefore handled outside this fragment rather than
     * returning to an older status screen.
     */
    private void replaceFragmentRoot(Fragment fragment) {
        if (mActivity != null) {
            popAllFromBackStack();

            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_order_flow_content_container, fragment)
                    .commit();
        }
    }

    private void popAllFromBackStack() {
        if (mActivity != null) {
            // The count is read once because each popBackStack call only enqueues a pop. With 2
            // entries, 2 pops are queued ahead of the replace transaction committed next.
            int backstackCnt = getChildFragmentManager().getBackStackEntryCount();
            for (int i = 0; i < backstackCnt; i++) {
                getChildFragmentManager().popBackStack();
            }
        }
    }
}
