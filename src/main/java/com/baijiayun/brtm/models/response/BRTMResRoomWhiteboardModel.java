/*
 * Gson-mapped whiteboard page add or delete, naming the document, the page id and the user id from
 * the frame.
 */
package com.baijiayun.brtm.models.response;

import com.google.gson.annotations.SerializedName;

/** A whiteboard page added or deleted. */
public class BRTMResRoomWhiteboardModel extends BRTMResRoomModel {
    @SerializedName("doc_id")
    public String docId;
    @SerializedName("page_id")
    public int pageId;
    @SerializedName("user_id")
    public String userId;
}
