package com.baijiayun.brtm.models.shape;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.google.gson.annotations.SerializedName;

/**
 * Erases one shape of a page, or all of them when shapeId is empty (shape_del).
 */
public class BRTMResRoomShapeDelModel extends BRTMResRoomModel {
    /**
     * docId and page pick the page; shapeId then picks one shape or, when empty, all of them.
     */
    @SerializedName("doc_id")
    public String docId;
    public int page;
    @SerializedName("shape_id")
    public String shapeId;
}
