package com.baijiayun.brtm.util;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

/** An Observable whose subscribers share one source subscription. */
public class BRTMObservable {
    public static <T> Observable<T> create(ObservableOnSubscribe<T> source) {
        // All current subscribers share one source subscription, which is started again after all
        // of them have left.
        return Observable.create(source).share();
    }
}
