/*
 * Observer list that calls onEvent on each observer, on the calling thread, while holding the
 * list's lock.
 */
package com.obnoren.player;

import android.database.Observable;

public class TtsObservable extends Observable<TtsObserver> {

    public void notifyListeners() {
        synchronized (mObservers) {
            for (TtsObserver observer : mObservers) {
                observer.onEvent();
            }
        }
    }
}
