package com.baijiayun.brtm.network;

import com.baijiayun.brtm.util.BRTMJsonUtils;

import io.reactivex.Emitter;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/** Emits each frame of one message type (and its "s_" form when asked) of a BRTMWSServer, parsed into T. */
public class BRTMWSResponseEmitter<T> implements ObservableOnSubscribe<T> {
    private final BRTMWSServer server;
    private final Class<T> type;
    private final String[] messageTypes;

    public BRTMWSResponseEmitter(BRTMWSServer server, Class<T> type, String messageType) {
        this(server, type, messageType, false);
    }

    public BRTMWSResponseEmitter(BRTMWSServer server, Class<T> type, String messageType, boolean alsoUpgrade) {
        this.server = server;
        this.type = type;
        // alsoUpgrade adds the "s_" form, so "login_res" listens to both "login_res" and
        // "s_login_res".
        messageTypes = alsoUpgrade ? new String[]{messageType, "s_" + messageType} : new String[]{messageType};
    }

    @Override
    public void subscribe(ObservableEmitter<T> emitter) {
        // Unregisters when the subscriber disposes, so no frame listener outlives its
        // subscription.
        emitter.setCancellable(listen(emitter));
    }

    /** Registers for the message types, emitting each parsed frame; the result unregisters. */
    Cancellable listen(Emitter<T> emitter) {
        // One listener instance serves every type, so the same object can be removed from each
        // list.
        BRTMWSServer.FrameListener listener = text -> {
            T model = BRTMJsonUtils.parseString(text, type);
            // A null parse result is skipped, so the stream never receives null.
            if (model != null) emitter.onNext(model);
        };
        for (String messageType : messageTypes) server.register(messageType, listener);
        return () -> {
            for (String messageType : messageTypes) server.unregister(messageType, listener);
        };
    }
}
