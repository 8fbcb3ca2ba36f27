package com.peltario.taxiseven.ui.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener list without duplicates. Copy-on-write lets callers iterate while others subscribe or
 * unsubscribe; the lock makes check-then-add one step. Null subscribers are ignored.
 */
public class Subscription<Subscriber> {
    protected List<Subscriber> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Subscriber subscriber) {
        if (listeners == null || subscriber == null) {
            return;
        }

        synchronized (listeners) {
            if (listeners.indexOf(subscriber) == -1) {
                listeners.add(subscriber);
            }
        }
    }

    public void unsubscribe(Subscriber subscriber) {
        if (listeners == null || subscriber == null) {
            return;
        }

        synchronized (listeners) {
            // Removing while iterating is allowed here because a CopyOnWriteArrayList iterator
            // works on a snapshot.
            for (Subscriber subscriberCandidate : listeners) {
                if (subscriberCandidate.equals(subscriber)) {
                    listeners.remove(subscriberCandidate);
                }
            }
        }
    }

    public boolean hasSubscribers() {
        return !(listeners == null || listeners.size() == 0);
    }
}
