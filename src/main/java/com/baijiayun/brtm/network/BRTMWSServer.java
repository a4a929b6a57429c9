/*
 * Shared socket base. It maps each message_type to its listeners, and onMessage parses each
 * incoming text, reads its message_type and passes the raw text to every listener registered under
 * that type. connect uses the main address unless reconnectCount is above zero and backups exist,
 * in which case it takes the backup at backupIndex; a Connected state resets reconnectCount to 0.
 * destroy disconnects, clears queued requests and drops all listeners.
 */
package com.baijiayun.brtm.network;

import com.baijiahulian.common.networkv2_ws.BJWebSocketClient;
import com.baijiayun.brtm.BRTMLogger;
import com.baijiayun.brtm.models.BRTMIpAddress;
import com.baijiayun.brtm.util.BRTMJsonUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the room, master and chat servers: one socket, each frame handed to the listeners of its message_type. */
public class BRTMWSServer implements BJWebSocketClient.BJWebSocketListener {

    interface FrameListener {
        void onFrame(String text);
    }

    protected BJWebSocketClient wsClient;
    protected int reconnectCount, backupIndex;
    protected List<BRTMIpAddress> backupIpAddrs = new ArrayList<>();
    private String address;
    /**
     * ConcurrentHashMap plus CopyOnWriteArrayList let register and unregister run while onMessage
     * iterates a list.
     */
    private final Map<String, List<FrameListener>> listeners = new ConcurrentHashMap<>();

    public BRTMWSServer() {
        wsClient = new BJWebSocketClient(this);
    }

    void register(String messageType, FrameListener listener) {
        List<FrameListener> fresh = new CopyOnWriteArrayList<>();
        // putIfAbsent keeps a list another thread registered first and discards fresh, so two
        // registrations never overwrite each other's list.
        List<FrameListener> list = listeners.putIfAbsent(messageType, fresh);
        (list == null ? fresh : list).add(listener);
    }

    void unregister(String messageType, FrameListener listener) {
        List<FrameListener> list = listeners.get(messageType);
        // Emptied lists stay in the map; only destroy removes them.
        if (list != null) list.remove(listener);
    }

    public void setAddress(String url) {
        address = url;
    }

    /** A new list starts again at the address and the first backup. */
    public void setBackupIpAddrs(List<BRTMIpAddress> backups) {
        // null becomes an empty list so connect's isEmpty check needs no null test.
        backupIpAddrs = backups == null ? new ArrayList<>() : backups;
        reconnectCount = 0;
        backupIndex = 0;
    }

    public void connect() {
        boolean backup = reconnectCount > 0 && !backupIpAddrs.isEmpty();
        // When reconnectCount is positive, backupIndex must be a valid index into backupIpAddrs.
        wsClient.connect(backup ? backupIpAddrs.get(backupIndex).url : address);
    }

    public void disconnect() {
        wsClient.disconnect();
    }

    public void destroy() {
        disconnect();
        wsClient.getRequestQueue().clear();
        listeners.clear();
    }

    public BJWebSocketClient.State getWSConnectionState() {
        return wsClient.getState();
    }

    public void sendRequest(JsonObject jsonObject) {
        wsClient.sendMessage(BRTMJsonUtils.toString(jsonObject));
    }

    @Override
    public void onMessage(BJWebSocketClient websocket, String text) {
        JsonElement type = BRTMJsonUtils.toJsonObject(text).get("message_type");
        // A missing message_type, or one that is an object or array, drops the frame.
        List<FrameListener> list = type == null || !type.isJsonPrimitive() ? null : listeners.get(type.getAsString());
        if (list == null) return;
        for (FrameListener listener : list) {
            try {
                listener.onFrame(text);
            } catch (RuntimeException e) {
                BRTMLogger.e("frame not handled: " + e);
            }
        }
    }

    @Override
    public void onStateChanged(BJWebSocketClient websocket, BJWebSocketClient.State state) {
        // A successful connection makes the next connect use the main address again.
        if (state == BJWebSocketClient.State.Connected) reconnectCount = 0;
    }

    @Override
    public void onFailure(BJWebSocketClient websocket, Throwable cause) {
    }
}
