/*
 * Disposes a subscription only when one is given and it is still live, so callers may pass null or
 * a handle that is already disposed.
 */
package com.baijiayun.brtm.util;

import io.reactivex.disposables.Disposable;

/** Rx helpers. */
public class BRTMRxUtils {
    public static void dispose(Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) disposable.dispose();
    }
}
