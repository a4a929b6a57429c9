/*
 * Gson-mapped room server notice that a document's paging state changed. The extra object carries
 * the new page, step, visibility and scroll offset.
 */
package com.baijiayun.brtm.models.doc;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.google.gson.annotations.SerializedName;

/** A document's paging state changed. */
public class BRTMResRoomDocUpdateModel extends BRTMResRoomModel {
    @SerializedName("doc_id")
    public String docId;
    @SerializedName("extra")
    public BRTMDocExtraModel docUpdateExtraModel;
}
