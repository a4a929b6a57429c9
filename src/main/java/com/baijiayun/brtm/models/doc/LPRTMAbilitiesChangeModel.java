/*
 * Gson-mapped notice of a new rtm_abilities value, the same int that the room login reply carries.
 */
package com.baijiayun.brtm.models.doc;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.google.gson.annotations.SerializedName;

/** The room's abilities changed. */
public class LPRTMAbilitiesChangeModel extends BRTMResRoomModel {
    @SerializedName("rtm_abilities")
    public int rtmAbilities;
}
