package com.baijiayun.brtm.util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/** Keeps the last value set and publishes each new one. */
public class BRTMKVOSubject<T> {
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();
    private volatile T parameter;

    public T getParameter() {
        return parameter;
    }

    public void setParameter(T parameter) {
        this.parameter = parameter;
        if (parameter != null) subject.onNext(parameter);
    }

    /** The values set after subscribing. */
    public Flowable<T> newObservableOfParameterChanged() {
        return subject.toFlowable(BackpressureStrategy.BUFFER);
    }
}
