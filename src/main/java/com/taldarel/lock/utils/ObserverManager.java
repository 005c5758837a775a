/*
 * Keeps two static, duplicate-free lists of Observer callbacks, one for screen-on and one for a
 * restored connection, and calls update on each in the order they were added. Adding and removing
 * take the class lock. Notifying copies the list under that same lock, then calls the observers
 * outside it, so an update may also add observers without blocking or disturbing the loop.
 */
package com.taldarel.lock.utils;

import com.taldarel.lock.entity.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the observers of screen-on and of a connection coming back; ScreenBroadCastReciever
 * notifies them.
 */
public class ObserverManager {

    private static final List<Observer> sScreenOnObservers = new ArrayList<Observer>();
    private static final List<Observer> sNetworkObservers = new ArrayList<Observer>();

    public static synchronized void addScreenOnObserver(Observer observer) {
        // contains uses equals, so an observer equal to one already listed is not added again and
        // is notified only once.
        if (!sScreenOnObservers.contains(observer)) {
            sScreenOnObservers.add(observer);
        }
    }

    public static synchronized void addNetworkObserver(Observer observer) {
        if (!sNetworkObservers.contains(observer)) {
            sNetworkObservers.add(observer);
        }
    }

    public static synchronized void removeScreenOnObserver(Observer observer) {
        sScreenOnObservers.remove(observer);
    }

    public static synchronized void removeNetworkObserver(Observer observer) {
        sNetworkObservers.remove(observer);
    }

    public static void notifyScreenOn() {
        notify(sScreenOnObservers);
    }

    public static void notifyNetworkConnected() {
        notify(sNetworkObservers);
    }

    /**
     * Iterates over a copy, since an observer may remove itself while it updates.
     */
    private static void notify(List<Observer> observers) {
        List<Observer> copy;
        synchronized (ObserverManager.class) {
            copy = new ArrayList<Observer>(observers);
        }
        for (Observer observer : copy) {
            observer.update();
        }
    }
}
