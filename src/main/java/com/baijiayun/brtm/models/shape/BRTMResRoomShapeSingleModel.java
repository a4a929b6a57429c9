package com.baijiayun.brtm.models.shape;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.baijiayun.brtm.ppt.shape.Shape;
import com.google.gson.annotations.SerializedName;

/**
 * One shape of a page (shape_add, shape_append, shape_laser).
 */
public class BRTMResRoomShapeSingleModel extends BRTMResRoomModel {
    @SerializedName("doc_id")
    public String docId;
    public int page;
    /**
     * Null when the frame carries no shape.
     */
    public Shape shape;
}
