package com.baijiayun.brtm.models;

import com.baijiayun.brtm.context.BRTMConstants;
import com.google.gson.annotations.SerializedName;

/** The sender identity sent with every room server signal. */
public class BRTMRoomServerAdditionUserModel {
    @SerializedName("user_id")
    public String userId;
    /**
     * This is an int, so it is 0 when a frame carries no group_id.
     */
    @SerializedName("group_id")
    public int groupId;
    public String number;
    public BRTMConstants.BRTMUserRole type;
}
