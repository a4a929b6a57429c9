package com.baijiayun.brtm.models;

import com.google.gson.annotations.SerializedName;

/**
 * The document and page key of the whiteboard view a shape was drawn on.
 */
public class BRTMWhiteboardViewInfo {
    @SerializedName("doc_id")
    public String docId;
    /**
     * Together with docId, this identifies one whiteboard view.
     */
    public int page;
}
