/*
 * Master server socket, built with a main address and backups handed to BRTMWSServer. login sends
 * a login_req frame with the room, user, client type, link and codec settings, proxies and partner
 * id. getObservableOfLogin parses login_res frames into a BRTMLoginModel with the room and chat
 * server addresses. Socket failures are not retried here; they go to the OnWSFailureListener if
 * one is set.
 */
package com.baijiayun.brtm.network;

import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiayun.brtm.context.BRTMConstants;
import com.baijiayun.brtm.models.BRTMIpAddress;
import com.baijiayun.brtm.models.room.BRTMLoginModel;
import com.baijiayun.brtm.util.BRTMObservable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.List;

/** Master server: login gives the user id and the room and chat server addresses. */
public class BRTMMasterServer extends BRTMWSServer {

    public interface OnWSFailureListener {
        void onFailure();
    }

    private OnWSFailureListener wsListener;
    private Observable<BRTMLoginModel> observableOfLogin;

    /**
     * setBackupIpAddrs also resets reconnectCount and backupIndex, so the first connect uses url.
     */
    public BRTMMasterServer(String url, List<BRTMIpAddress> backups) {
        setAddress(url);
        setBackupIpAddrs(backups);
    }

    public void setWSListener(OnWSFailureListener listener) {
        wsListener = listener;
    }

    public void login(String roomId, String s, String userNumber, BRTMConstants.BRTMUserRole role, int endType,
                      int linkCapability, JsonElement udpProxy, JsonElement tcpProxy, int audioCodec, int webRTCType,
                      JsonObject msConfig, String partnerId) {
        JsonObject body = new JsonObject();
        body.addProperty("message_type", "login_req");
        body.addProperty("class_id", roomId);
        body.addProperty("user_number", userNumber);
        // user_type is left out when role is null. The other properties are always added, and a
        // null argument is stored as JSON null.
        if (role != null) body.addProperty("user_type", role.getRole());
        body.addProperty("end_type", endType);
        body.addProperty("link_capability", linkCapability);
        body.add("udp_proxy", udpProxy);
        body.add("tcp_proxy", tcpProxy);
        body.addProperty("audio_codec", audioCodec);
        body.addProperty("webrtc_type", webRTCType);
        body.add("ms_config", msConfig);
        body.addProperty("partner_id", partnerId);
        sendRequest(body);
    }

    public Observable<BRTMLoginModel> getObservableOfLogin() {
        if (observableOfLogin == null) {
            // Cached after the first call, so every caller gets the same Observable.
            observableOfLogin = BRTMObservable.create(new BRTMWSResponseEmitter<>(this, BRTMLoginModel.class, "login_res"));
        }
        return observableOfLogin;
    }

    @Override
    public void onFailure(BJWebSocketClient websocket, Throwable cause) {
        // Without a listener, the failure is dropped.
        if (wsListener != null) wsListener.onFailure();
    }
}
