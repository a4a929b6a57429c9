package com.baijiayun.brtm.listener;

import com.baijiayun.brtm.context.BRTMError;

/** Result of an asynchronous request. */
public interface IBRTMResponseCallback<T> {
    void onResponse(T result);

    /**
     * Called instead of onResponse when the request fails.
     */
    void onFailure(BRTMError error);
}
