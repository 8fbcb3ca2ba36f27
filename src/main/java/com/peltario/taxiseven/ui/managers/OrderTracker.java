/*
 * Polls the server for the user's order on a Handler and passes each result to registered
 * listeners. While no order is known it requests the current order; once one is known it requests
 * that order by id. Each response schedules the next run only while tracking is active, so the
 * loop is driven by responses: startTracking posts the first run, and stopTracking clears the flag
 * and removes any pending run. setUserSession must be called first, because without a session
 * startTracking and stopTracking do nothing. The no-argument Handler binds to the looper of the
 * thread that first calls instance(), and runs are posted there.
 */
package com.peltario.taxiseven.ui.managers;

import android.os.Handler;
import android.util.Log;

import com.dalvelia.core.Method;
import com.dalvelia.core.exceptions.CoreException;
import com.peltario.taxiseven.T7ClientApplication;
import com.peltario.taxiseven.core.methods.GetCurrentOrderInfoMethod;
import com.peltario.taxiseven.core.methods.GetOrderInfoMethod;
import com.peltario.taxiseven.core.schemas.OrderOutput;
import com.peltario.taxiseven.core.schemas.requests.GetCurrentOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.requests.GetOrderInfoMethodRequest;
import com.peltario.taxiseven.core.schemas.responses.GetCurrentOrderInfoMethodResponse;
import com.peltario.taxiseven.core.schemas.responses.GetOrderInfoMethodResponse;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class OrderTracker {

    private final String LOG_TAG = "OrderTracker";

    private static OrderTracker sInstance;

    /**
     * The delay counts from each response to the next request, so the period is 10 s plus the
     * request time.
     */
    private final long TRACK_PERIOD_MS = 10000;
    private Handler mHandler;
    private boolean mActive;
    private Set<OrderTrackerListener> mListenersSet;
    private OrderOutput mCurrentOrder;
    private String mSession;
    /**
     * Holds the last request started, so the next run can cancel it if it is still performing.
     */
    private Method.Base<?, ?, ?> mPollMethod;

    private Runnable mOrderTrackerRunnable = new Runnable() {
        @Override
        public void run() {
            // A poll still out, as when forceUpdate runs this early, is cancelled, so its response
            // cannot schedule a second poll loop beside this one.
            if (mPollMethod != null && mPollMethod.isPerforming()) {
                mPollMethod.cancel();
            }
            if (mCurrentOrder == null) {
                getCurrentOrderInfo();
            } else {
                getOrderInfo(mCurrentOrder.getId());
            }
        }
    };

    public interface OrderTrackerListener {
        void onOrderStateUpdated(OrderOutput order);
    }

    private OrderTracker() {
        mHandler = new Handler();
        // Weak keys let a listener be collected without removeOrderTrackerListener; a listener kept
        // only by this set, such as an anonymous instance, may stop getting updates.
        mListenersSet = Collections.newSetFromMap(new WeakHashMap<OrderTrackerListener, Boolean>());
    }

    public static synchronized OrderTracker instance() {
        if (sInstance == null) {
            sInstance = new OrderTracker();
        }
        return sInstance;
    }

    public void setUserSession(String session) {
        mSession = session;
    }

    public void startTracking() {
        if (mSession == null) {
            return;
        }
        mActive = true;
        // Posting with no delay starts the first poll on the next turn of the looper.
        mHandler.post(mOrderTrackerRunnable);
    }

    public void stopTracking() {
        if (mSession == null) {
            return;
        }
        mActive = false;
        // Only a pending run is removed; a request already in flight still completes, but its
        // response does not reschedule because mActive is false.
        mHandler.removeCallbacks(mOrderTrackerRunnable);
    }

    public boolean isActive() {
        return mActive;
    }

    public void forceUpdate() {
        if (isActive()) {
            // The pending delayed run is removed first, so only one run stays queued.
            mHandler.removeCallbacks(mOrderTrackerRunnable);
            mHandler.post(mOrderTrackerRunnable);
        }
    }

    public void addOrderTrackerListener(OrderTrackerListener orderTrackerListener) {
        mListenersSet.add(orderTrackerListener);
    }

    public void removeOrderTrackerListener(OrderTrackerListener orderTrackerListener) {
        mListenersSet.remove(orderTrackerListener);
    }

    public void setCurrentOrderExplicitly(OrderOutput order) {
        // Listeners are told even when order is null; a null order sends the next run to
        // getCurrentOrderInfo.
        mCurrentOrder = order;
        for (OrderTrackerListener listener : mListenersSet) {
            listener.onOrderStateUpdated(mCurrentOrder);
        }
        if (isActive()) {
            mHandler.removeCallbacks(mOrderTrackerRunnable);
            // While active, the next poll is pushed back to a full period from now.
            mHandler.postDelayed(mOrderTrackerRunnable, TRACK_PERIOD_MS);
        }
    }

    public OrderOutput getCurrentOrder() {
        return mCurrentOrder;
    }

    private void getOrderInfo(int orderId) {
        GetOrderInfoMethodRequest request = new GetOrderInfoMethodRequest();
        request.setSession(mSession);
        request.setOrderId(orderId);

        GetOrderInfoMethod method = new GetOrderInfoMethod(request, new Method.ResultListener<GetOrderInfoMethod, GetOrderInfoMethodResponse>() {
            @Override
            public void onResult(GetOrderInfoMethod method, GetOrderInfoMethodResponse response, CoreException ex) {
                // On an error or empty response, the order and listeners are left as they were,
                // but the loop still reschedules.
                if (ex == null && response != null && response.result != null) {
                    if (response.result.getOrder() != null) {
                        Log.d(LOG_TAG, "Order with id: " + response.result.getOrder().getId() + " has status: " + response.result.getOrder().getStatus().getIdentifier());
                        mCurrentOrder = response.result.getOrder();
                        for (OrderTrackerListener listener: mListenersSet) {
                            listener.onOrderStateUpdated(mCurrentOrder);
                        }
                    } else {
                        // A successful response with no order clears the current order without
                        // notifying listeners; the next run then switches to getCurrentOrderInfo.
                        mCurrentOrder = null;
                    }
                }
                if (mActive) {
                    mHandler.postDelayed(mOrderTrackerRunnable, TRACK_PERIOD_MS);
                }
            }
        });
        // The value returned by perform is kept so a later run can cancel this request.
        mPollMethod = method.perform(T7ClientApplication.getInstance().getCore());
    }

    private void getCurrentOrderInfo() {
        GetCurrentOrderInfoMethodRequest request = new GetCurrentOrderInfoMethodRequest();
        request.setSession(mSession);

        GetCurrentOrderInfoMethod method = new GetCurrentOrderInfoMethod(request, new Method.ResultListener<GetCurrentOrderInfoMethod, GetCurrentOrderInfoMethodResponse>() {
            @Override
            public void onResult(GetCurrentOrderInfoMethod method, GetCurrentOrderInfoMethodResponse response, CoreException ex) {
                // Unlike getOrderInfo, a missing order keeps the previous value, and listeners are
                // told after every response, failures included. For example, with no order on the
                // server they receive null on every poll.
                if (ex == null && response != null && response.result != null && response.result.getOrder() != null) {
                    mCurrentOrder = response.result.getOrder();
                }
                for (OrderTrackerListener listener: mListenersSet) {
                    listener.onOrderStateUpdated(mCurrentOrder);
                }
                if (mActive) {
                    mHandler.postDelayed(mOrderTrackerRunnable, TRACK_PERIOD_MS);
                }
            }
        });
        mPollMethod = method.perform(T7ClientApplication.getInstance().getCore());
    }
}
