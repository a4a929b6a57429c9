/*
 * Gson-mapped room data. linkCapability, audioCodec and webRTCType correspond to the int arguments
 * that BRTMMasterServer.login sends.
 */
package com.baijiayun.brtm.models.room;

import com.google.gson.annotations.SerializedName;

/** Room data from the enter-room reply. */
public class BRTMRoomInfo {
    @SerializedName("partner_id")
    public String partnerId;
    @SerializedName("room_token")
    public String roomToken;
    public String jwt;
    @SerializedName("room_id")
    public String roomId;
    public String title;
    @SerializedName("end_timets")
    public long endTimets;
    @SerializedName("link_capability")
    public int linkCapability;
    @SerializedName("audio_codec")
    public int audioCodec;
    @SerializedName("webrtc_type")
    public int webRTCType;
}
