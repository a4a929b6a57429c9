/*
 * Gson-mapped room member record. The getters return the raw fields as stored.
 */
package com.baijiayun.brtm.models;

import com.baijiayun.brtm.context.BRTMConstants;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/** A room member. */
public class BRTMUserModel {
    @SerializedName("end_type")
    public BRTMConstants.BRTMClientType endType;
    public BRTMConstants.BRTMUserState status;
    public String avatar;
    public String name;
    @SerializedName("group_id")
    public int groupId;
    /**
     * Read from the JSON key type, not role, so JSON with a role key leaves this null.
     */
    @SerializedName("type")
    public BRTMConstants.BRTMUserRole role;
    public String number;
    /**
     * The JSON key auth fills authOrigin.
     */
    @SerializedName("auth")
    public String authOrigin;
    @SerializedName("user_id")
    public String userId;
    /**
     * Kept as a raw JsonObject and not parsed further.
     */
    @SerializedName("webrtc_info")
    public JsonObject webRTCInfo;

    public BRTMConstants.BRTMUserRole getRole() {
        return role;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
