/*
 * Gson-mapped page change. covert can also build one locally from a flat page entry.
 */
package com.baijiayun.brtm.models.doc;

import com.baijiayun.brtm.models.response.BRTMResRoomModel;
import com.google.gson.annotations.SerializedName;

/** A page change. */
public class BRTMResRoomPageChangeModel extends BRTMResRoomModel {
    @SerializedName("doc_id")
    public String docId;
    public int page;
    @SerializedName("page_id")
    public int pageId;
    public int step;
    @SerializedName("user_id")
    public String userId;

    /**
     * Copies docId and pageId and puts the entry's list index into page. step and userId keep
     * their defaults, 0 and null.
     */
    public static BRTMResRoomPageChangeModel covert(BRTMDocModel m) {
        BRTMResRoomPageChangeModel c = new BRTMResRoomPageChangeModel();
        c.docId = m.docId;
        c.page = m.index;
        c.pageId = m.pageId;
        return c;
    }
}
