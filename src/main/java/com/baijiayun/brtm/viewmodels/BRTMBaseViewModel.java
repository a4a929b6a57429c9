package com.baijiayun.brtm.viewmodels;

import com.baijiayun.brtm.context.IBRTMSDKContext;

import io.reactivex.disposables.CompositeDisposable;

/** Base of the view models: the context and the subscriptions that destroy() drops. */
public class BRTMBaseViewModel {
    /**
     * Subclasses add their subscriptions here so that destroy() ends them all together.
     */
    protected final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final IBRTMSDKContext sdkContext;

    public BRTMBaseViewModel(IBRTMSDKContext sdkContext) {
        this.sdkContext = sdkContext;
    }

    public IBRTMSDKContext getLPSDKContext() {
        return sdkContext;
    }

    public void destroy() {
        // After disposal the composite disposes anything added later at once, so a destroyed model
        // cannot resubscribe.
        compositeDisposable.dispose();
    }
}
