/*
 * Holds the settings a caller fills in before entering a room. Gson maps each field to the
 * snake_case key in its annotation, for example roomId to room_id.
 */
package com.baijiayun.brtm.models;

import com.baijiayun.brtm.context.BRTMConstants;
import com.google.gson.annotations.SerializedName;

/** Settings for entering a room. */
public class BRTMConfig {
    @SerializedName("web_server_url")
    public String webServerUrl;
    @SerializedName("room_id")
    public String roomId;
    @SerializedName("user_number")
    public String userNumber;
    @SerializedName("user_name")
    public String userName;
    @SerializedName("user_avatar")
    public String userAvatar;
    @SerializedName("user_role")
    public BRTMConstants.BRTMUserRole userRole;
    /**
     * A primitive int, so it is 0 when not set or absent from the JSON.
     */
    @SerializedName("group_id")
    public int groupId;
}
