/*
 * Gson-mapped master server login reply giving the user id, WebRTC data, and the room and chat
 * servers with their proxy lists.
 */
package com.baijiayun.brtm.models.room;

import com.baijiayun.brtm.models.BRTMIpAddress;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Master server login reply. */
public class BRTMLoginModel {
    @SerializedName("user_id")
    public String userId;
    @SerializedName("webrtc_info")
    public JsonObject webRTCInfo;
    @SerializedName("room_server")
    public BRTMIpAddress roomServer;
    @SerializedName("chat_server")
    public BRTMIpAddress chatServer;
    /**
     * A list like this can be passed to BRTMWSServer.setBackupIpAddrs, which treats null as an
     * empty list.
     */
    @SerializedName("room_server_proxy_list")
    public List<BRTMIpAddress> roomServerProxyList;
    @SerializedName("chat_server_proxy_list")
    public List<BRTMIpAddress> chatServerProxyList;
}
