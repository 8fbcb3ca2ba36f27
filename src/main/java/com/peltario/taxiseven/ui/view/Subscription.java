/*
 * Holds a deduplicated list of subscribers of any type for subclasses to notify. subscribe ignores
 * null and anything equal to an entry already present, and unsubscribe removes every equal entry.
 */
package com.peltario.taxiseven.ui.view;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subscription<Subscriber> {
    /**
     * Copy-on-write lets unsubscribe remove entries while iterating, because the loop walks a
     * snapshot.
     */
    protected List<Subscriber> mListeners = new CopyOnWriteArrayList<>();

    public void subscribe(Subscriber subscriber) {
        if (mListeners == null || subscriber == null) {
            return;
        }

        synchronized (mListeners) {
            if (mListeners.indexOf(subscriber) == -1) {
                mListeners.add(subscriber);
            }
        }
    }

    public void unsubscribe(Subscriber subscriber) {
        if (mListeners == null || subscriber == null) {
            return;
        }

        synchronized (mListeners) {
            for (Subscriber subscriberCandidate : mListeners) {
                if (subscriberCandidate.equals(subscriber)) {
                    mListeners.remove(subscriberCandidate);
                }
            }
        }
    }

    public boolean hasSubscribers() {
        // Reports false for both a null and an empty list.
        return !(mListeners == null || mListeners.size() == 0);
    }
}
