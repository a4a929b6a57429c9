/*
 * Lets the same frame-listening logic feed a Flowable. subscribe registers for the message types
 * through listen, and the returned cancellable unregisters the listener when the subscriber
 * cancels or the stream ends.
 */
package com.baijiayun.brtm.network;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

/** BRTMWSResponseEmitter as a FlowableOnSubscribe. */
public class BRTMWSResponseEmitterFlowable<T> extends BRTMWSResponseEmitter<T> implements FlowableOnSubscribe<T> {

    public BRTMWSResponseEmitterFlowable(BRTMWSServer server, Class<T> type, String messageType) {
        super(server, type, messageType);
    }

    /**
     * When alsoUpgrade is true, it also listens to the "s_" form of the message type.
     */
    public BRTMWSResponseEmitterFlowable(BRTMWSServer server, Class<T> type, String messageType, boolean alsoUpgrade) {
        super(server, type, messageType, alsoUpgrade);
    }

    @Override
    public void subscribe(FlowableEmitter<T> emitter) {
        emitter.setCancellable(listen(emitter));
    }
}
