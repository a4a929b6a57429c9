package com.baijiayun.brtm.network;

import com.baijiayun.brtm.util.BRTMJsonUtils;

import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

/** BRTMWSResponseEmitter as a FlowableOnSubscribe. */
public class BRTMWSResponseEmitterFlowable<T> implements FlowableOnSubscribe<T> {
    private final BRTMWSServer server;
    private final Class<T> type;
    private final String[] messageTypes;

    public BRTMWSResponseEmitterFlowable(BRTMWSServer server, Class<T> type, String messageType) {
        this(server, type, messageType, false);
    }

    public BRTMWSResponseEmitterFlowable(BRTMWSServer server, Class<T> type, String messageType, boolean alsoUpgrade) {
        this.server = server;
        this.type = type;
        messageTypes = alsoUpgrade ? new String[]{messageType, "s_" + messageType} : new String[]{messageType};
    }

    @Override
    public void subscribe(FlowableEmitter<T> emitter) {
        BRTMWSServer.FrameListener listener = text -> {
            T model = BRTMJsonUtils.parseString(text, type);
            if (model != null) emitter.onNext(model);
        };
        for (String messageType : messageTypes) server.register(messageType, listener);
        emitter.setCancellable(() -> {
            for (String messageType : messageTypes) server.unregister(messageType, listener);
        });
    }
}
