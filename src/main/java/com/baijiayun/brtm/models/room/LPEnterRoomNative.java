/*
 * Gson-mapped enter-room reply. It holds the room data under class_data, the entering user under
 * user_data, the tokens, and the partner settings kept as a raw JsonObject.
 */
package com.baijiayun.brtm.models.room;

import com.baijiayun.brtm.context.BRTMConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/** The enter-room reply. */
public class LPEnterRoomNative {
    /**
     * Raw JSON. LPPartnerConfig gives a shape to parse it into, covering the master server address
     * and the proxies and ms_config that BRTMMasterServer.login forwards.
     */
    @SerializedName("partner_config")
    public JsonObject partnerConfig;
    @SerializedName("class_data")
    public BRTMRoomInfo roomInfo;
    @SerializedName("user_data")
    public UserData userData;
    public String token;
    public String ut;

    /** The entering user. */
    public static class UserData {
        public String avatar;
        public String name;
        @SerializedName("group_id")
        public int groupId;
        public BRTMConstants.BRTMUserRole type;
        public String number;
        public String auth;
    }

    /** Partner settings. */
    public static class LPPartnerConfig {
        /**
         * The master server's url and wss_ip.
         */
        public MasterServerConfig ms;
        @SerializedName("live_ppt_webview_url")
        public String livePPTWebviewUrl;
        /**
         * Kept as JsonElement so any JSON form can be passed on unchanged as udp_proxy or
         * tcp_proxy.
         */
        @SerializedName("live_udp_foreign_proxy")
        public JsonElement liveUDPForeignProxy;
        @SerializedName("live_tcp_foreign_proxy")
        public JsonElement liveTCPForeignProxy;
        @SerializedName("ms_config")
        public JsonObject msConfig;
    }

    /** Master server address. */
    public static class MasterServerConfig {
        @SerializedName("wss_ip")
        public String wssIp;
        public String url;
    }
}
