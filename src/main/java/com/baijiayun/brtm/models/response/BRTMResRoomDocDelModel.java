package com.baijiayun.brtm.models.response;

import com.google.gson.annotations.SerializedName;

/** A document deleted from the room. */
public class BRTMResRoomDocDelModel extends BRTMResRoomModel {
    /**
     * Only the id of the removed document is carried.
     */
    @SerializedName("doc_id")
    public String docId;
}
