/*
 * Subscribes once, in the constructor, to the room server's login-conflict stream and turns each
 * event into an error callback on the main thread. The subscription sits in the base class's
 * composite, so destroy() stops it.
 */
package com.baijiayun.brtm.viewmodels;

import com.baijiayun.brtm.context.BRTMError;
import com.baijiayun.brtm.context.IBRTMSDKContext;
import com.baijiayun.brtm.listener.BRTMRoomListener;

import io.reactivex.android.schedulers.AndroidSchedulers;

/** Reports room-wide events to the room listener: a login conflict becomes error 1005. */
public class BRTMGlobalViewModel extends BRTMBaseViewModel {

    public BRTMGlobalViewModel(IBRTMSDKContext sdkContext, BRTMRoomListener listener) {
        super(sdkContext);
        compositeDisposable.add(sdkContext.getRoomServer().getObservableOfLoginConflict()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(model -> {
                    // The listener may be null; events are then dropped while the subscription
                    // stays active.
                    if (listener != null) listener.onError(new BRTMError(1005, "login conflict"));
                }));
    }
}
