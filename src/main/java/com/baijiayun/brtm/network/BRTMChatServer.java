/*
 * Chat server socket. login sends a login_req frame with the room, the user serialized to JSON and
 * the partner id; getObservableOfChatLogin parses login_res frames into a reply. Each socket
 * failure starts a reconnect timer that replaces any earlier one. connect and disconnect cancel a
 * pending timer first, so it does not fire after a manual call.
 */
package com.baijiayun.brtm.network;

import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiayun.brtm.models.BRTMUserModel;
import com.baijiayun.brtm.models.chatresponse.BRTMResChatLoginModel;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.baijiayun.brtm.util.BRTMObservable;
import com.baijiayun.brtm.util.BRTMRxUtils;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/** Chat server: login, and after a failure a reconnect whose delay doubles from 1 s up to 32 s. */
public class BRTMChatServer extends BRTMWSServer {
    private static final long MAX_RECONNECT_DELAY = 32;

    /**
     * The next wait in seconds, doubling up to MAX_RECONNECT_DELAY; only resetReconnectDelay
     * brings it back to 1.
     */
    private long reconnectDelay = 1;
    private Disposable disposableOfReconnect;
    private Observable<BRTMResChatLoginModel> observableOfChatLogin;

    public void login(String roomId, BRTMUserModel user, String partnerId) {
        JsonObject body = new JsonObject();
        body.addProperty("message_type", "login_req");
        body.addProperty("class_id", roomId);
        body.add("user", BRTMJsonUtils.toJsonObject(user));
        body.addProperty("partner_id", partnerId);
        sendRequest(body);
    }

    public Observable<BRTMResChatLoginModel> getObservableOfChatLogin() {
        if (observableOfChatLogin == null) {
            // Created once and cached, so repeated calls share one Observable.
            observableOfChatLogin = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMResChatLoginModel.class, "login_res"));
        }
        return observableOfChatLogin;
    }

    public synchronized void resetReconnectDelay() {
        reconnectDelay = 1;
    }

    @Override
    public synchronized void onFailure(BJWebSocketClient websocket, Throwable cause) {
        // Drops any pending timer so only one reconnect is ever scheduled.
        BRTMRxUtils.dispose(disposableOfReconnect);
        long delay = reconnectDelay;
        // Consecutive failures wait 1, 2, 4, 8 and 16 s, then 32 s for each one after that.
        reconnectDelay = Math.min(reconnectDelay * 2, MAX_RECONNECT_DELAY);
        // The timer calls connect, which cancels this same disposable before reconnecting.
        disposableOfReconnect = Observable.timer(delay, TimeUnit.SECONDS).subscribe(t -> connect());
    }

    @Override
    public void connect() {
        cancelReconnect();
        super.connect();
    }

    @Override
    public void disconnect() {
        cancelReconnect();
        super.disconnect();
    }

    /**
     * Synchronized with onFailure so a timer is not replaced and cancelled at the same moment.
     */
    private synchronized void cancelReconnect() {
        BRTMRxUtils.dispose(disposableOfReconnect);
        disposableOfReconnect = null;
    }
}
