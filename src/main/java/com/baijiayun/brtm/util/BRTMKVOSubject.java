package com.baijiayun.brtm.util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Publishes each value set to the subscribers of that moment. */
public class BRTMKVOSubject<T> {
    /**
     * Serialized so that setParameter may be called from several threads.
     */
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();
    public void setParameter(T parameter) {
        // Null is dropped because Rx streams cannot carry null items.
        if (parameter != null) subject.onNext(parameter);
    }

    /** The values set after subscribing. */
    public Flowable<T> newObservableOfParameterChanged() {
        // Each subscriber buffers without bound when it consumes more slowly than values are set.
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }
}
