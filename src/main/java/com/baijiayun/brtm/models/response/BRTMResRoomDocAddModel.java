package com.baijiayun.brtm.models.response;

import com.baijiayun.brtm.models.doc.BRTMDocumentModel;

/** A document added to the room. */
public class BRTMResRoomDocAddModel extends BRTMResRoomModel {
    /**
     * The full document, in the same form as the entries of doc_list.
     */
    public BRTMDocumentModel doc;
}
