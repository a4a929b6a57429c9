/*
 * Gson-mapped full document list with the current document, page, page id and step.
 */
package com.baijiayun.brtm.models.response;

import com.baijiayun.brtm.models.doc.BRTMDocumentModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** All documents of the room and the current page. */
public class BRTMResRoomDocAllModel extends BRTMResRoomModel {
    /**
     * Defaults to an empty list, and docId to an empty string, so both stay non-null when their
     * keys are absent.
     */
    @SerializedName("doc_list")
    public List<BRTMDocumentModel> docList = new ArrayList<>();
    @SerializedName("doc_id")
    public String docId = "";
    public int page;
    @SerializedName("page_id")
    public int pageId;
    public int step;
}
