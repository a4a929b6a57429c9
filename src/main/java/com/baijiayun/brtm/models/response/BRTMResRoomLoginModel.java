/*
 * Gson-mapped room server login reply carrying a result code, an auth string and the rtm_abilities
 * value.
 */
package com.baijiayun.brtm.models.response;

import com.google.gson.annotations.SerializedName;

/** Room server login reply. */
public class BRTMResRoomLoginModel extends BRTMResRoomModel {
    public int code;
    public String auth;
    @SerializedName("rtm_abilities")
    public int rtmAbilities;
}
