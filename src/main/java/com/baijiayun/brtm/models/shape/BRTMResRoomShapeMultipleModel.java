/*
 * Gson-mapped list of shapes for one document page.
 */
package com.baijiayun.brtm.models.shape;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.baijiayun.brtm.ppt.shape.Shape;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Several shapes of a page (shape_all_res, shape_update).
 */
public class BRTMResRoomShapeMultipleModel extends BRTMResRoomModel {
    @SerializedName("doc_id")
    public String docId;
    public int page;
    /**
     * Starts as an empty list, so it is non-null when the frame has no shapes key.
     */
    public List<Shape> shapes = new ArrayList<>();
}
