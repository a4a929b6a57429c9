package com.baijiayun.brtm.util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;

/** A buffered Flowable whose subscribers share one source subscription. */
public class BRTMFlowable {
    public static <T> Flowable<T> create(FlowableOnSubscribe<T> source) {
        // BUFFER keeps every value for a slow subscriber. share() holds one source subscription
        // while any subscriber remains.
        return Flowable.create(source, BackpressureStrategy.BUFFER).share();
    }
}
